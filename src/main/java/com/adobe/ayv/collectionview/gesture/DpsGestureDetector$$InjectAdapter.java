package com.adobe.ayv.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} for
 * {@link DpsGestureDetector DpsGestureDetector}
 * class attributes.
 */
public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector> implements Provider<DpsGestureDetector>
{
	private Binding<Context> context;
	private Binding<DpsGestureListener> listener;
	
	public DpsGestureDetector$$InjectAdapter()
	{
		// Provide key and members key are both the class name. true marks it a singleton, matching
		// @Singleton, so one instance is shared.
		super("com.adobe.ayv.collectionview.gesture.DpsGestureDetector", "members/com.adobe.ayv.collectionview.gesture.DpsGestureDetector", true, DpsGestureDetector.class);
	}
	
	/**
	 * Links the {@link Binding Binding's}
	 * dependencies using the specified {@link Linker Linker}.
	 * 
	 * @param linker A linker used for linking
	 */
	@Override
	public void attach(Linker linker)
	{
		context = (Binding<Context>) linker.requestBinding("android.content.Context", DpsGestureDetector.class, getClass().getClassLoader());
		listener = (Binding<DpsGestureListener>) linker.requestBinding("com.adobe.ayv.collectionview.gesture.DpsGestureListener", DpsGestureDetector.class, getClass().getClassLoader());
	}
	
	/**
	 * Adds the {@link Binding Binding's}
	 * dependencies to the specified set.
	 * 
	 * @param getBindings {@link Set Set} that will hold the get bindings.
	 * @param injectMembersBindings {@link Set Set} that will hold the inject members bindings.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Both are constructor arguments, so they go into getBindings. There are no injected
		// fields.
		getBindings.add(context);
		getBindings.add(listener);
	}
	
	/**
	 * @return A new instance of the injectable class.
	 */
	@Override
	public DpsGestureDetector get()
	{
		// Needs attach to have run first. A null listener from the graph makes the constructor
		// throw.
		DpsGestureDetector result = new DpsGestureDetector(context.get(), listener.get());
		return result;
	}
}
