/*
 * Three placements for the vertical axis, paired with HorizontalJustification.
 */
package com.adobe.ayv.articlemodel;

/**
 * Where content shorter than its window is placed.
 */
public enum VerticalJustification {
    TOP,
    CENTER,
    BOTTOM
}
