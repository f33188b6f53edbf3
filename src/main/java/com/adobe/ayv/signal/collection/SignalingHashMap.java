/*
 * ConcurrentHashMap that dispatches added values on an add signal and removed values on a remove
 * signal. Keys never appear in the payloads.
 */
package com.adobe.ayv.signal.collection;

import com.adobe.ayv.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * ConcurrentHashMap implementation that provides a 'signal' when the map changes such
 * that other consumers may register for a callback when this map is modified.
 * 
 */
public class SignalingHashMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 6199928296346095212L;

	protected final SignalFactory.SignalImpl<List<V>> _addSignal;
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal;

	@Inject
	static SignalFactory _signalFactory;
	
	public SignalingHashMap() {
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
	}

	@Override
	public void clear() {
		// Values are copied before clearing, so listeners get what was removed. An already empty
		// map dispatches nothing.
		List<V> removes = new ArrayList<V>(this.values());
		super.clear();

		if (!removes.isEmpty()) {
			_removeSignal.dispatch(removes);
		}
	}

	@Override
	public V put(K key, V value) {
		// Dispatches on every put, even when the key already existed. The replaced value is
		// returned to the caller but is not sent on the remove signal.
		V result = super.put(key, value);
		List<V> change = new ArrayList<V>();
		change.add(value);
		_addSignal.dispatch(change);
		return result;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
			// Calls super.put so that single entries do not dispatch one by one. One batched
			// dispatch of all of m's values follows.
			super.put(entry.getKey(), entry.getValue());
		}
		
		if (!m.isEmpty()) {
			_addSignal.dispatch(new ArrayList<V>(m.values()));
		}
	}

	@Override
	public V remove(Object key) {
		V result = super.remove(key);

		if (result != null) {
			List<V> change = new ArrayList<V>();
			change.add(result);
			_removeSignal.dispatch(change);
		}

		return result;
	}
	
	@Override
	public Map<K, V> clone() {
		// Returns a plain HashMap snapshot with no signals, not a SignalingHashMap.
		return new HashMap<K,V>(this);
	}

}
