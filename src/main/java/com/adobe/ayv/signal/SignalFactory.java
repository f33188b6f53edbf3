/*
 * Builds publish and subscribe signals. Each SignalImpl keeps its handlers as weak keys in a
 * WeakHashMap, with a flag that says whether the handler is one-shot. A handler that nothing else
 * references can be garbage collected, and from then on it silently stops receiving dispatches.
 * Registration and dispatch lock on the signal, but handlers run after the lock is released, on
 * the thread that dispatches.
 */
package com.adobe.ayv.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {


	@Inject
    public SignalFactory() {
    }

	public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    public static class SignalImpl<T> implements Signal<T> {
        /**
         * The key is the handler, and the value true means it is removed at its next dispatch.
         * Adding a handler again overwrites its flag, so each handler is registered at most once.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<>();


        /**
         * Private, so signals can only be created through createSignal.
         */
        private SignalImpl() {
        }


        /* (non-Javadoc)
         * @see com.adobe.ayv.signal.Signal#add(com.adobe.ayv.signal.Signal.Handler)
         */
        @Override
        public void add(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, false);
            }
        }

        
        /* (non-Javadoc)
         * @see com.adobe.ayv.signal.Signal#addOnce(com.adobe.ayv.signal.Signal.Handler)
         */
        @Override
        public void addOnce(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }


        /* (non-Javadoc)
         * @see com.adobe.ayv.signal.Signal#remove(com.adobe.ayv.signal.Signal.Handler)
         */
        @Override
        public void remove(Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }


        /* (non-Javadoc)
         * @see com.adobe.ayv.signal.Signal#removeAll()
         */
        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }


        /**
         * Notifies every registered handler; handlers added with addOnce are
         * dropped before being called.
         * 
         * @param data
         */
        public void dispatch(T data) {
            // Handlers are copied under the lock and called outside it. A handler can therefore
            // add or remove handlers, or dispatch again, without a
            // ConcurrentModificationException.
            List<Handler<T>> listenersClone = new ArrayList<Handler<T>>();

            synchronized (this) {
                final Set<Map.Entry<Handler<T>, Boolean>> entrySet = _listeners.entrySet();

                for (Iterator<Map.Entry<Handler<T>, Boolean>> it = entrySet.iterator(); it.hasNext();) {

                    Map.Entry<Handler<T>, Boolean> entry = it.next();

                    listenersClone.add(entry.getKey());

                    if (entry.getValue().booleanValue()) {
                        // One-shot handlers leave the map before they are called, so a nested
                        // dispatch from within a handler does not call them a second time.
                        it.remove();
                    }

                }

            }


            // Call order follows WeakHashMap iteration, which is not registration order.
            for (Handler<T> handler : listenersClone) {
                handler.onDispatch(data);
            }
        }

    }
}
