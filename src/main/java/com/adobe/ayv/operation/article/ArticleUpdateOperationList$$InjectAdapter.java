/*
 * Wires dependencies into an ArticleUpdateOperationList that was built by its own constructor.
 * attach looks up the ArticleViewUtils binding and the OperationList members binding, and
 * getDependencies reports both to Dagger. injectMembers fills the field and then delegates to the
 * supertype. attach must run before injectMembers, or both stored bindings are still null.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.collectionview.controller.ArticleViewUtils;
import com.adobe.ayv.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** 
 * Dagger members-injection binding for {@link ArticleUpdateOperationList}. 
 */  
public final class ArticleUpdateOperationList$$InjectAdapter extends Binding<ArticleUpdateOperationList> implements MembersInjector<ArticleUpdateOperationList> 
{  
  private Binding<ArticleViewUtils> _articleViewUtils;  
  private Binding<OperationList> supertype;  
  public ArticleUpdateOperationList$$InjectAdapter() {  
    // The null provide key makes this a members-only binding, so Dagger never constructs the
    // object itself, and the false flag marks it as not a singleton.
    super(null, "members/com.adobe.ayv.operation.article.ArticleUpdateOperationList", false, ArticleUpdateOperationList.class);  
  }  
  @Override  
  public void attach(Linker linker) {  
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.ayv.collectionview.controller.ArticleViewUtils", ArticleUpdateOperationList.class, getClass().getClassLoader());  
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.adobe.ayv.operation.OperationList", ArticleUpdateOperationList.class, getClass().getClassLoader(), false, true);  
  }  
  @Override  
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {  
    injectMembersBindings.add(_articleViewUtils);  
    injectMembersBindings.add(supertype);  
  }  
  @Override  
  public void injectMembers(ArticleUpdateOperationList object) {  
    object._articleViewUtils = _articleViewUtils.get();  
    // The subclass field is set before the OperationList members are injected.
    supertype.injectMembers(object);  
  }  
}
