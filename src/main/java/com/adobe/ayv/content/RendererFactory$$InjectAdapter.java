/*
 * Supplies RendererFactory instances to the dependency graph. attach looks up bindings for the
 * five collaborators, getDependencies reports them, and get builds the factory through its
 * constructor and then fills its injected fields. The binding fields stay null until attach has
 * run, so the linker must call attach before get or injectMembers. The executor is kept apart from
 * the rest because it goes through the constructor, while the other four are package-private
 * fields assigned afterward.
 */
package com.adobe.ayv.content;

import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.pdf.PdfManager;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type, that can be injected.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  /**
   * One binding per collaborator, each resolved in attach using the collaborator's fully qualified
   * class name as the key.
   */
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<FileUtils> fileUtilsBinding;
  private Binding<PdfManager> pdfManagerBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<BackgroundExecutor> executorBinding;

  public RendererFactory$$InjectAdapter() {
    // The first key is the one clients use to obtain a RendererFactory; the second is the key for
    // injecting its members alone.
    super(
      "com.adobe.ayv.content.RendererFactory",
      "members/com.adobe.ayv.content.RendererFactory",
      true, 
      RendererFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override 
  public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", RendererFactory.class, getClass().getClassLoader());
    pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding("com.adobe.ayv.pdf.PdfManager", RendererFactory.class, getClass().getClassLoader());
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.ayv.image.BitmapFactory", RendererFactory.class, getClass().getClassLoader());
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.ayv.utils.concurrent.ThreadUtils", RendererFactory.class, getClass().getClassLoader());
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.adobe.ayv.utils.FileUtils", RendererFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally gather the list of dependencies of a given binding.
   */
  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is a constructor argument, so it is listed as a get dependency; the other four
    // are needed only for member injection.
    getBindings.add(executorBinding);
    injectMembersBindings.add(pdfManagerBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(fileUtilsBinding);
  }

  /**
   * Used internally provide objects to clients.
   */
  @Override 
  public RendererFactory get() {
    // Construction comes first because the factory builds its schedulers from the executor in its
    // constructor; injectMembers then sets the remaining fields on the finished object.
    RendererFactory result = new RendererFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject fields.
   */
  @Override 
  public void injectMembers(RendererFactory object) {
    // These assignments write the package-private @Inject fields directly, so the field names here
    // must match those declared in RendererFactory.
    object._pdfManager = pdfManagerBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._fileUtils = fileUtilsBinding.get();
  }

}
