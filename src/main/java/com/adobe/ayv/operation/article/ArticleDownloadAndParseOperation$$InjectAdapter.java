/*
 * Dagger members-injection binding for ArticleDownloadAndParseOperation. attach looks up bindings
 * for OperationFactory, BackgroundExecutor and the members binding of
 * AbstractArticleDownloadOperation. getDependencies reports all three as members-injection
 * dependencies. injectMembers then fills the two fields and hands the same object to the supertype
 * binding for its inherited fields. attach has to run before injectMembers, because every binding
 * field is null until the Linker has supplied it.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} for ArticleDownloadAndParseOperation with members injection.
 */
public final class ArticleDownloadAndParseOperation$$InjectAdapter
  extends Binding<ArticleDownloadAndParseOperation>
  implements MembersInjector<ArticleDownloadAndParseOperation> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<AbstractArticleDownloadOperation> supertype;

  /**
   * Only a members key is given and the provide key is null, so this binding injects fields into
   * an instance that already exists and never constructs one. The false flag marks it as not a
   * singleton.
   */
  public ArticleDownloadAndParseOperation$$InjectAdapter() {
    super(null, "members/com.adobe.ayv.operation.article.ArticleDownloadAndParseOperation", 

	false, ArticleDownloadAndParseOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding(
        "com.adobe.ayv.operation.OperationFactory", 
	ArticleDownloadAndParseOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "com.adobe.ayv.utils.concurrent.BackgroundExecutor", 
	ArticleDownloadAndParseOperation.class, getClass().getClassLoader());
    // The two trailing flags ask for the superclass members binding without requiring it to have
    // injectable members, so linking still succeeds if AbstractArticleDownloadOperation declares
    // no injected fields.
    supertype = (Binding<AbstractArticleDownloadOperation>) linker.requestBinding(
        "members/com.adobe.ayv.operation.article.AbstractArticleDownloadOperation", ArticleDownloadAndParseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> 
	injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleDownloadAndParseOperation object) {
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    // The subclass fields are set first and the inherited fields after, through the supertype
    // binding.
    supertype.injectMembers(object);
  }

}
