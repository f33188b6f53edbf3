package com.adobe.ayv.collectionview.controller;

import com.adobe.ayv.content.ContentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<HtmlArticleContentViewController>} implementation which injects dependencies
 * into {@link HtmlArticleContentViewController} implementations.
 */
public final class HtmlArticleContentViewController$$InjectAdapter
      extends Binding<HtmlArticleContentViewController>
      implements MembersInjector<HtmlArticleContentViewController> {
   /**
    * These bindings stay null until attach() resolves them through the Linker.
    */
   private Binding<ContentFactory> _contentFactory;
   private Binding<ArticleViewUtils> _articleViewUtils;
   private Binding<AbstractArticleContentViewController> supertype;

   /**
    * Constructor which initializes a new {@code Binding<HtmlArticleContentViewController>}
    * instance.
    */
   public HtmlArticleContentViewController$$InjectAdapter() {
      // The null provide key makes this a members-only binding. The controller is never built by
      // Dagger, and only its fields are injected. false means not a singleton.
      super(null, "members/com.adobe.ayv.collectionview.controller.HtmlArticleContentViewController", false, HtmlArticleContentViewController.class);
   }

   /**
    * Gets the injection dependencies.
    *
    * @param linker {@code Linker} object used to create dependency {@code Binding} objects
    */
   @SuppressWarnings("unchecked")
   @Override
   public void attach(Linker linker) {
      _contentFactory = (Binding<ContentFactory>) linker.requestBinding(
            "com.adobe.ayv.content.ContentFactory",
            HtmlArticleContentViewController.class,
            getClass().getClassLoader());
      _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding(
            "com.adobe.ayv.collectionview.controller.ArticleViewUtils",
            HtmlArticleContentViewController.class,
            getClass().getClassLoader());
      // The superclass members binding is requested with mustHaveInjections false and library
      // true, so a superclass without injections is allowed.
      supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding(
            "members/com.adobe.ayv.collectionview.controller.AbstractArticleContentViewController",
            HtmlArticleContentViewController.class,
            getClass().getClassLoader(),
            false,
            true);
   }

   /**
    * Collects the injection dependencies.
    *
    * @param injectAnnotationBindings dependency bindings which define {@code Inject}-annotated
    *        constructors
    * @param injectFieldAndMethodBindings dependency bindings which define {@code Inject}-annotated
    *        fields and methods
    */
   @Override
   public void getDependencies(
         Set<Binding<?>> injectAnnotationBindings,
         Set<Binding<?>> injectFieldAndMethodBindings) {
      // All three are field dependencies, because no injectable constructor exists.
      injectFieldAndMethodBindings.add(_contentFactory);
      injectFieldAndMethodBindings.add(_articleViewUtils);
      injectFieldAndMethodBindings.add(supertype);
   }

   /**
    * Injects dependencies into the fields and methods of {@code HtmlArticleContentViewController}.
    *
    * @param object an existing {@code HtmlArticleContentViewController} object
    */
   @Override
   public void injectMembers(HtmlArticleContentViewController object) {
      // Own fields are set first, then the superclass's members.
      object._contentFactory = _contentFactory.get();
      object._articleViewUtils = _articleViewUtils.get();
      supertype.injectMembers(object);
   }
}
