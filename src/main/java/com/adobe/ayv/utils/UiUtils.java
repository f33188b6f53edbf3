/*
 * Static view helpers. One hit-tests a screen point against a view group's direct children. The
 * other parses dimension text with a regular expression, maps its unit to a TypedValue unit and
 * lets Android's applyDimension convert it with the given display metrics.
 */
package com.adobe.ayv.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * View and dimension helpers.
 */
public class UiUtils {

    /**
     * Group 1 is the number: an optional minus, then digits with an optional fraction, or a
     * fraction with a leading dot such as ".5". Group 2 is the unit letters. Spaces are allowed
     * around both, so " -1.5 dp " matches, while "+1" and "" do not.
     */
    private static final Pattern DIMENSION = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?|-?\\.\\d+)\\s*([a-zA-Z]*)\\s*");

    /**
     * Whether the screen point (raw coordinates, as MotionEvent.getRawX/Y) lies on a visible
     * direct child of the view group.
     */
    public static boolean childViewHitTest(ViewGroup viewGroup, float rawX, float rawY) {
        int[] location = new int[2];
        // Children are checked in index order and the first hit returns true; for a yes or no
        // answer, overlapping children do not matter.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // INVISIBLE children are skipped as well as GONE ones, even though an INVISIBLE child
            // still takes up space.
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            child.getLocationOnScreen(location);
            // Left and top edges count but right and bottom do not: a child at x 100 with width 50
            // covers rawX from 100 up to just below 150.
            if (rawX >= location[0] && rawX < location[0] + child.getWidth()
                    && rawY >= location[1] && rawY < location[1] + child.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a dimension such as "12", "12dp", "8.5px" or "10sp" to whole pixels. A bare number
     * is in dp; px, dp (dip), sp, pt, in and mm are understood. A null, empty or unreadable value
     * gives defaultPx.
     */
    public static int dimensionalStringToPx(String value, int defaultPx, DisplayMetrics metrics) {
        if (value == null) {
            return defaultPx;
        }
        Matcher matcher = DIMENSION.matcher(value);
        if (!matcher.matches()) {
            return defaultPx;
        }
        // parseFloat cannot fail, because the pattern already restricts group 1 to a decimal
        // number.
        float number = Float.parseFloat(matcher.group(1));
        String unit = matcher.group(2).toLowerCase(Locale.US);
        int typedUnit;
        if (unit.isEmpty() || unit.equals("dp") || unit.equals("dip")) {
            typedUnit = TypedValue.COMPLEX_UNIT_DIP;
        } else if (unit.equals("px")) {
            typedUnit = TypedValue.COMPLEX_UNIT_PX;
        } else if (unit.equals("sp")) {
            typedUnit = TypedValue.COMPLEX_UNIT_SP;
        } else if (unit.equals("pt")) {
            typedUnit = TypedValue.COMPLEX_UNIT_PT;
        } else if (unit.equals("in")) {
            typedUnit = TypedValue.COMPLEX_UNIT_IN;
        } else if (unit.equals("mm")) {
            typedUnit = TypedValue.COMPLEX_UNIT_MM;
        } else {
            return defaultPx;
        }
        // Rounds to the nearest pixel: 10dp at density 1.5 is 15.0 px, and 0.3dp at density 1.5 is
        // 0.45, which rounds to 0.
        return Math.round(TypedValue.applyDimension(typedUnit, number, metrics));
    }
}
