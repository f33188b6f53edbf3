/*
 * Plain enum of three gesture-target constants with no fields or behavior.
 */
package com.adobe.ayv.webview;

public enum GestureTarget
{
	WEBVIEW,
	CENTRAL,
	UNKNOWN
}
