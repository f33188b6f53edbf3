/*
 * Singleton that stores the Android Context the injector hands it and offers no methods beyond
 * construction.
 */
package com.adobe.ayv.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {
		
	// PRIVATE MEMBERS
	private Context _context;

	// CONSTRUCTOR	
	@Inject
	public AssetUtils(Context context) {
		_context = context;
	}
}
