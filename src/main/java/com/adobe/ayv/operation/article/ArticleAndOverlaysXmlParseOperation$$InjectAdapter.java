/*
 * Dagger members-injection binding for ArticleAndOverlaysXmlParseOperation. attach must run first,
 * because it resolves the LoggingService binding and the members binding of the Operation
 * supertype, and both fields stay null until then. getDependencies reports both as
 * member-injection dependencies. injectMembers sets the object's _loggingService field and then
 * hands the object to the supertype binding so inherited fields are filled too.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleAndOverlaysXmlParseOperation$$InjectAdapter extends Binding<ArticleAndOverlaysXmlParseOperation> implements MembersInjector<ArticleAndOverlaysXmlParseOperation> {
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public ArticleAndOverlaysXmlParseOperation$$InjectAdapter() {
    // There is no provides key, only the members key, and the binding is not a singleton.
    super(null, "members/com.adobe.ayv.operation.article.ArticleAndOverlaysXmlParseOperation", false, ArticleAndOverlaysXmlParseOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.adobe.ayv.logging.LoggingService", ArticleAndOverlaysXmlParseOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>) linker.requestBinding("members/com.adobe.ayv.operation.Operation", ArticleAndOverlaysXmlParseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleAndOverlaysXmlParseOperation object) {
    // This works only because the target field is package-private and this adapter is in the same
    // package.
    object._loggingService = _loggingService.get();
    supertype.injectMembers(object);
  }
}
