/*
 * Dagger members-injection binding for AbstractArticleDownloadOperation. attach resolves the
 * logging service and FileListDownloadOperation's members binding. injectMembers sets
 * _loggingService, then passes the object up so the parent's injected fields are filled too. The
 * provide key is null, so this binding injects fields but never constructs anything.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.operation.FileListDownloadOperation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AbstractArticleDownloadOperation$$InjectAdapter extends Binding
        <AbstractArticleDownloadOperation> implements MembersInjector<AbstractArticleDownloadOperation> {
    private Binding<LoggingService>         _loggingService;
    private Binding<FileListDownloadOperation> supertype;

    public AbstractArticleDownloadOperation$$InjectAdapter() {
        super(null, "members/com.adobe.ayv.operation.article.AbstractArticleDownloadOperation", false,
                AbstractArticleDownloadOperation.class);
    }

    /**
     * Must run before getDependencies or injectMembers, since both read the two bindings filled
     * here.
     */
    @Override
    public void attach(Linker linker) {
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.ayv.logging.LoggingService",
                AbstractArticleDownloadOperation.class, getClass().getClassLoader());
        supertype = (Binding<FileListDownloadOperation>) linker.requestBinding(
                "members/com.adobe.ayv.operation.FileListDownloadOperation",
                AbstractArticleDownloadOperation.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Both are field-injection dependencies; there is no constructor dependency because this
     * binding never calls a constructor.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }

    /**
     * Own field first, then the parent class's members binding.
     */
    @Override
    public void injectMembers(AbstractArticleDownloadOperation object) {
        object._loggingService = _loggingService.get();
        supertype.injectMembers(object);
    }
}
