/*
 * Immutable record of one change to one property of an object, holding the object, the property
 * name, the old and new values, and an optional origin. The static createList helpers wrap a
 * single change in a fresh ArrayList. Callers that expect a list of changes can pass it on or add
 * more changes to it.
 */
package com.adobe.ayv.signal;

import java.util.ArrayList;
import java.util.List;

public class PropertyChange<T> {

    private final T _changedObject;

    private final String _propertyName;

    private final Object _oldValue;

    private final Object _newValue;

    private final Object _origin;


    /**
     * Same as the five-argument form, with the origin left null.
     */
    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue) {
        return createList(changedObject, propertyName, oldValue, newValue, null);
    }


    /**
     * Returns a new mutable ArrayList holding exactly one change.
     */
    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
        List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
        changeList.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue, origin));
        return changeList;
    }


    public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
        _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
        _origin = origin;
    }

    
    public String getPropertyName() {
        return _propertyName;
    }

    
    public Object getOldValue() {
        return _oldValue;
    }

    
    public Object getNewValue() {
        return _newValue;
    }

    
    public Object getOrigin() {
        return _origin;
    }
}
