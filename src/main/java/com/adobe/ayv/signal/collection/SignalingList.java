/*
 * Empty interface that extends Iterable and is implemented by SignalingArrayList.
 */
package com.adobe.ayv.signal.collection;

public interface SignalingList<E> extends Iterable<E> {
		
}
