package com.adobe.ayv.signal;

/**
 * Interface for publish and subscribe mechanism
 *
 */
public interface Signal<T> {

    /**
     * Functional interface of a handler.
     *
     */
    interface Handler<T> {

        void onDispatch(T data);

    }


    void add(Handler<T> handler);


    /**
     * The handler is called on the next dispatch only, then dropped.
     */
    void addOnce(Handler<T> handler);


    void remove(Handler<T> handler);


    void removeAll();

}
