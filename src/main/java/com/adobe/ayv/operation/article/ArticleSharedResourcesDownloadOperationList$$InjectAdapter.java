/*
 * Dagger members-injection binding for ArticleSharedResourcesDownloadOperationList. attach asks
 * the linker for the OperationFactory binding and the OperationList members binding, and
 * getDependencies reports both. injectMembers fills the object's package-private _operationFactory
 * field, then lets the superclass binding inject its own members. attach must run before
 * injectMembers, since both binding fields start null.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} of {@code ArticleSharedResourcesDownloadOperationList}.
 *
 * @see ArticleSharedResourcesDownloadOperationList
 */
public final class ArticleSharedResourcesDownloadOperationList$$InjectAdapter extends Binding<ArticleSharedResourcesDownloadOperationList>
        implements MembersInjector<ArticleSharedResourcesDownloadOperationList> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<OperationList> supertype;

    public ArticleSharedResourcesDownloadOperationList$$InjectAdapter() {
        // The null provide key means this binding only injects members into an existing instance
        // and never constructs one.
        super(null,
                "members/com" +
                        ".adobe.ayv.operation.article.ArticleSharedResourcesDownloadOperationList", false, ArticleSharedResourcesDownloadOperationList.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.ayv" +
                ".operation.OperationFactory", ArticleSharedResourcesDownloadOperationList.class,
                getClass().getClassLoader());
        // Requested under OperationList's members key, so only the superclass's injectable fields
        // are handled, not its construction.
        supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.ayv" +
                        ".operation.OperationList", ArticleSharedResourcesDownloadOperationList.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleSharedResourcesDownloadOperationList object) {
        // Sets its own field first, then injects the superclass members through the supertype
        // binding.
        object._operationFactory = _operationFactory.get();
        supertype.injectMembers(object);
    }
}
