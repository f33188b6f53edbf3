package com.adobe.ayv.pdf;

import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link PdfManager} through its {@code @Inject}-annotated
 * constructor and then injects its annotated fields.
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    // Keys are the fully qualified class name, plain and with the "members/" prefix. The true flag
    // marks the binding as a singleton, matching @Singleton.
    super("com.adobe.ayv.pdf.PdfManager", "members/com.adobe.ayv.pdf.PdfManager", true, PdfManager.class);
  }

  /**
   * Used internaly to link bindings/providers together.
   *
   * @param linker
   *          the mechanism to link providers together.
   */
  @Override
  public void attach(Linker linker) {
    // The key string must equal the fully qualified name of BackgroundExecutor, or linking fails.
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.ayv.utils.concurrent.BackgroundExecutor", PdfManager.class, getClass().getClassLoader());
  }

  /**
   * Collect the set of {@link Binding} objects that are dependencies
   * of the binding.
   *
   * @param getBindings
   *          a set to include this binding's dependencies in order to support
   *          basic injection.
   * @param injectMembersBindings
   *          a set to include this binding's dependencies in order to support
   *          members injections only.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so the executor is only a members-injection dependency.
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns a configured instanceof the instance created and injected by Dagger.
   *
   * @return a configured instance.
   */
  @Override
  public PdfManager get() {
      // Fields are set only after the constructor returns. Constructor code and field initializers
      // cannot rely on injected members.
      PdfManager result = new PdfManager();
      injectMembers(result);
      return result;
    }

  /**
   * Injects any {@link javax.inject.Inject} annotated fields in the given instance.
   *
   * @param object
   *          the instance with its {@code javax.inject.Inject} members.
   */
  @Override
  public void injectMembers(PdfManager object) {
    // Each call reads the current value from the executor binding.
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
