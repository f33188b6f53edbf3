/*
 * Immutable pixel size used by assets. The constructor admits only non-negative sides or the
 * unknown pair -1,-1, and equals and hashCode agree, so sizes work as map keys.
 */
package com.adobe.ayv.articlemodel;

import java.io.Serializable;

/**
 * A width and height in pixels. Compared by value.
 */
public final class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int width;
    public final int height;

    /**
     * Negative sides are rejected with IllegalArgumentException, except the pair -1,-1: that is
     * what the platform reports for an image it cannot decode, and it stands for an unknown size.
     */
    public Dimension(int width, int height) {
        // For example 0x0 and -1x-1 pass, while -1x5 or 3x-2 throw.
        if ((width < 0 || height < 0) && !(width == -1 && height == -1)) {
            throw new IllegalArgumentException("Invalid dimension " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
    }

    /**
     * True for an empty or unknown size (a side of 0 or -1).
     */
    public boolean isNull() {
        // Also true for a half-empty size such as 0x5.
        return width <= 0 || height <= 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Dimension)) {
            return false;
        }
        Dimension other = (Dimension) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // For 1024x768 this gives 31*1024+768 = 32512; equal sizes always hash alike.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
