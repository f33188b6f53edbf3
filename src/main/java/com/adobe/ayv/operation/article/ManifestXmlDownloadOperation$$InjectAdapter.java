/*
 * Fills the injected field of a ManifestXmlDownloadOperation instance for Dagger, then passes the
 * instance to the binding for its parent class. attach must run before anything else. It asks the
 * Linker for the EntitlementService binding and for the members binding of
 * AbstractArticleDownloadOperation. getDependencies reports both bindings so the graph can check
 * them. injectMembers reads them.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ManifestXmlDownloadOperation>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the dependencies of ManifestXmlDownloadOperation
 * <li>Proxying injections of ManifestXmlDownloadOperation's members
 * </ul>
 */
public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation>
        implements MembersInjector<ManifestXmlDownloadOperation> {
    /**
     * Stays null until attach runs, so injectMembers called before attach fails with a
     * NullPointerException.
     */
    private Binding<EntitlementService> _entitlementService;
    private Binding<AbstractArticleDownloadOperation> supertype;

    public ManifestXmlDownloadOperation$$InjectAdapter() {
        // The null provide key means this binding only has a members key: it injects fields into
        // an instance that already exists and never constructs one.
        super(null, "members/com.adobe.ayv.operation.article.ManifestXmlDownloadOperation", false,
                ManifestXmlDownloadOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
                "com.adobe.ayv.entitlement.EntitlementService", ManifestXmlDownloadOperation.class,
                getClass().getClassLoader());
        // Uses the members key of the parent class, so the parent's own injected fields are filled
        // as well.
        supertype = (Binding<AbstractArticleDownloadOperation>) linker.requestBinding(
                "members/com.adobe.ayv.operation.article.AbstractArticleDownloadOperation",
                ManifestXmlDownloadOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ManifestXmlDownloadOperation object) {
        object._entitlementService = _entitlementService.get();
        // The subclass field is set first, then the parent class's fields are injected through the
        // supertype binding.
        supertype.injectMembers(object);
    }

}
