package com.adobe.ayv.model;

import java.io.Serializable;

/**
 * Serializable, so the fields of every subclass must be serializable too.
 */
public abstract class ScrollPosition implements Serializable {

    /**
     * Did it scroll to the same interval and the same window index within it
     *
     * @param other
     *            The other ScrollPosition
     * @return true if both positions refer to the same interval and window index
     */
    public abstract boolean equalsIntervalIndexWindow(ScrollPosition other);

    /**
     * Subclasses must define full equality. equalsIntervalIndexWindow is the looser
     * same-interval-and-window check.
     */
    @Override
    public abstract boolean equals(Object obj);

}
