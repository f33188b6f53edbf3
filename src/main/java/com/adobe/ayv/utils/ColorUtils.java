package com.adobe.ayv.utils;

import android.graphics.Color;

/**
 * Static helpers. Colors are ints in ARGB order, as used by android.graphics.Color.
 */
public class ColorUtils {
	
	/**
	 * Parse hex color string and adjust the alpha value specified
	 * @param color - A hex color String (ie. #FF00FF)
	 * @param alpha - in the range [0.0,1.0] to alter the existing color's 
	 * alpha value
	 * @return Integer value color in ARGB format
	 */
	public static int parseColor(final String color, final double alpha){
		// Pin alpha to the range [0,255]
		final int corrected_alpha = (int)(Math.max(Math.min(alpha, 1.0), 0.0) * 255.0);
		// Example: 0.5 gives (int)127.5 = 127, since the value is truncated, not rounded. Above
		// 1.0 pins to 255, below 0.0 to 0.
		return ColorUtils.parseColor(color, corrected_alpha);
	}
	
	/**
	 * Parse hex color string and adjust the alpha value specified
	 * @param color - A hex color String (ie. #FF00FF)
	 * @param alpha - in the range [0,255] to alter the existing color's 
	 * alpha value
	 * @return Integer value color in ARGB format
	 */
	public static int parseColor(final String color, final int alpha){
		// Any alpha in the string, as in "#80FF00FF", is replaced. Unknown strings make
		// Color.parseColor throw IllegalArgumentException.
		final int opaque_color = Color.parseColor(color);
		// The int alpha is not clamped here, so callers pass values in 0..255.
		return Color.argb(alpha, Color.red(opaque_color), Color.green(opaque_color), Color.blue(opaque_color));
	}
	
	/**
	 * Set color in existing ARGB color and retain its alpha value
	 * @param existingColor - A int value color in ARGB format
	 * @param color - A hex color String (ie. #FF00FF)
	 * 
	 * @return Integer value color in ARGB format
	 */
	public static int setColor(final int existingColor, String color){
		// Only red, green and blue change. existingColor's alpha is kept.
		return ColorUtils.parseColor(color, Color.alpha(existingColor));
	}
	
	
	/**
	 * Adjust an existing alpha value specified
	 * @param existingColor
	 * @param alpha - in the range [0.0,1.0] to alter the existing color's 
	 * alpha value
	 * @return Integer value color in ARGB format
	 */
	public static int setAlpha(final int existingColor, final double alpha){
		// Pin alpha to the range [0,255]
		final int corrected_alpha = (int)(Math.max(Math.min(alpha, 1.0), 0.0) * 255.0);
		return Color.argb(corrected_alpha, Color.red(existingColor), Color.green(existingColor), Color.blue(existingColor));
	}
}
