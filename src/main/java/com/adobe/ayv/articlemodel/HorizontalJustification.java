/*
 * Three placements for the horizontal axis, paired with VerticalJustification.
 */
package com.adobe.ayv.articlemodel;

/**
 * Where content narrower than its window is placed.
 */
public enum HorizontalJustification {
    LEFT,
    CENTER,
    RIGHT
}
