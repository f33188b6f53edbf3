/*
 * Holds a signal payload as the new value, together with the value it replaced and its sender.
 */
package com.adobe.ayv.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {

    private T _oldValue;


    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);

        _oldValue = oldValue;

    }

}
