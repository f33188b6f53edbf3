/*
 * ArrayList that dispatches the elements it adds on an add signal, and the elements it removes on
 * a remove signal, after each successful change. All three signals come from a static
 * SignalFactory that must be injected before construction. Only the overridden methods below
 * dispatch, and each one does so on the calling thread after the list has already changed.
 */
package com.adobe.ayv.signal.collection;

import com.adobe.ayv.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * ArrayList implementation that provides a 'signal' when the list changes
 * such that other consumers may register for a callback when this list
 * is modified.
 *
 */
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

	private static final long serialVersionUID = 4281171889657403472L;

	protected final SignalFactory.SignalImpl<List<E>> _addSignal;
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;
	
	@Inject
	static SignalFactory _signalFactory;
	
	/**
	 * Throws NullPointerException if static injection has not yet set _signalFactory.
	 */
	public SignalingArrayList() {
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
		_reorderSignal = _signalFactory.createSignal();
	}
	
	@Override
	public boolean add(E e) {
		boolean result = super.add(e);
		if(result) { 
			List<E> change = new ArrayList<E>();
			change.add(e);
			_addSignal.dispatch(change);
			return true; 
		}
		return false;
	}
	

	@Override
	public void add(int index, E element) {
		super.add(index, element);
		List<E> change = new ArrayList<E>();
		change.add(element);
		_addSignal.dispatch(change);
	}
	
	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean result = super.addAll(c);
		if(result) {
			// The payload is a copy of c, so listeners keep the added elements even if the caller
			// later changes c.
			_addSignal.dispatch(new ArrayList<E>(c));
			return true;
		}
		return false;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		if(super.addAll(index, c)) {
			_addSignal.dispatch(new ArrayList<E>(c));
			return true;
		}
		return false;
	}

	@Override
	public void clear() {
		if( !this.isEmpty() ) {
			// The copy is taken before clearing, so listeners receive every removed element.
			// Clearing an empty list dispatches nothing.
			List<E> removes = (List<E>) this.clone();
			super.clear();
			_removeSignal.dispatch(removes);
		}
	}

	@Override
	public E remove(int index) {
		List<E> change = new ArrayList<E>();
		E result = super.remove(index);
		// Removing an element that is null dispatches nothing, because this check treats a null
		// result as no change.
		if(result != null) {
			change.add(result);
			_removeSignal.dispatch(change);
		}
		return result;
	}

	@Override
	public boolean remove(Object o) {
		if(super.remove(o)) {
			List<E> change = new ArrayList<E>();
			change.add((E) o);
			_removeSignal.dispatch(change);
			return true;
		}
		return false;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		if(super.removeAll(c)) {
			// The payload is the whole argument collection, including items that were never in the
			// list.
			_removeSignal.dispatch(new ArrayList<E>( (Collection<E>) c));
			return true;
		}
		return false;
	}
	
}
