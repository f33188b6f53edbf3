/*
 * Dagger members-injection binding for ArticleDownloadAndParseOperationBucket. attach requests the
 * OperationFactory binding and the members binding of OperationBucket. getDependencies lists both
 * as members-injection dependencies. injectMembers sets the factory field and then lets the
 * supertype binding inject the inherited fields. attach has to come first, or the bindings used by
 * injectMembers are still null.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.operation.OperationBucket;
import com.adobe.ayv.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} for ArticleDownloadAndParseOperationBucket with members injection.
 */
public final class ArticleDownloadAndParseOperationBucket$$InjectAdapter
  extends Binding<ArticleDownloadAndParseOperationBucket>
  implements MembersInjector<ArticleDownloadAndParseOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  /**
   * The provide key is null, so this binding only injects an existing bucket and never creates
   * one.
   */
  public ArticleDownloadAndParseOperationBucket$$InjectAdapter() {
    super(null, "members/com.adobe.ayv.operation.article.ArticleDownloadAndParseOperationBucket", 

	false, ArticleDownloadAndParseOperationBucket.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding(
        "com.adobe.ayv.operation.OperationFactory", 
	ArticleDownloadAndParseOperationBucket.class, getClass().getClassLoader());
    // The superclass members binding is requested without requiring injectable members, so linking
    // works even if OperationBucket has none.
    supertype = (Binding<OperationBucket>) linker.requestBinding(
        "members/com.adobe.ayv.operation.OperationBucket", ArticleDownloadAndParseOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> 
	injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleDownloadAndParseOperationBucket object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
