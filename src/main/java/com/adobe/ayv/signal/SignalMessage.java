/*
 * Pairs a signal payload with the object that sent it.
 */
package com.adobe.ayv.signal;

public class SignalMessage<T> {

    private T _data;

    private Object _sender;


    public SignalMessage(T data, Object sender) {
        _data = data;
        _sender = sender;
    }


    public Object getSender() {
        return _sender;
    }

}
