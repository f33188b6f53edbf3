/*
 * Fills the injected PurgeManager field of a ManifestXmlParseOperation instance, then delegates to
 * the members binding of Operation for the parent class fields. attach must run first to obtain
 * both bindings from the Linker. getDependencies reports them to the graph, and injectMembers
 * reads them.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ManifestXmlParseOperation>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the dependencies of ManifestXmlParseOperation
 * <li>Proxying injections of ManifestXmlParseOperation's members
 * </ul>
 */
public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation>
        implements MembersInjector<ManifestXmlParseOperation> {
    /**
     * Null until attach runs.
     */
    private Binding<PurgeManager> _purgeManager;
    private Binding<Operation> supertype;

    public ManifestXmlParseOperation$$InjectAdapter() {
        // The null provide key makes this a members-only binding: it injects into an existing
        // instance and never creates one.
        super(null, "members/com.adobe.ayv.operation.article.ManifestXmlParseOperation", false,
                ManifestXmlParseOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.ayv.operation.purge.PurgeManager",
                ManifestXmlParseOperation.class, getClass().getClassLoader());
        // The members key of Operation lets that class's own injected fields be filled through
        // this adapter.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.ayv.operation.Operation",
                ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestXmlParseOperation object) {
        object._purgeManager = _purgeManager.get();
        // The parent class fields are injected after _purgeManager, through the supertype binding.
        supertype.injectMembers(object);
    }

}
