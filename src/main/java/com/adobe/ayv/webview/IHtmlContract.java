package com.adobe.ayv.webview;

/**
 * Implementers decide whether viewer swipe navigation stays active over HTML content.
 */
public interface IHtmlContract
{
	/**
	 * Return true if viewer left/right/up/down navigation should be enabled else false.
	 * @return true if viewer navigation is enabled else false
	 */
	boolean isViewerNavigationEnabled();
}
