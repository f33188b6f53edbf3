package com.adobe.ayv.webview;

/**
 * Receives touch events reported from the page so native code can decide whether the page or the
 * viewer owns the gesture.
 */
public interface JavascriptEventHandler {

	/**
	 * Called when a JavaScript "touch" event has been handled by the web view.
	 * @param type one of the standard event types, such as "touchstart", "touchmove", etc.
	 * @param scrollLeft the left scroll offset at the time of receiving the event.
	 * @param scrollTop the top scroll offset at the time of receiving the event.
	 * @param dx the change in X coordinate of the touch since touchstart.
	 * @param dy the change in Y coordinate of the touch since touchstart.
	 * @param consumed whether or not the web page consumed the event.
	 */
	void onJSEvent(String type, int scrollLeft, int scrollTop, int dx, int dy, boolean consumed);

	/**
	 * Given the movement properties, whether or not we think the HTML can scroll.
	 * @param scrollLeft the left scroll offset at the time of receiving the event.
	 * @param scrollTop the top scroll offset at the time of receiving the event.
	 * @param dx the change in X coordinate of the touch.
	 * @param dy the change in Y coordinate of the touch.
	 * @return true if we think the HTML can scroll, false if not.
	 */
	boolean canScroll(int scrollLeft, int scrollTop, int dx, int dy);
}
