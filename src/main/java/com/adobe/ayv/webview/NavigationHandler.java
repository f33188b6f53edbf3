/*
 * Object exposed to page JavaScript. Its annotated methods store the viewer-navigation flag and
 * the API version and revision. They also forward toggle, navigation-change and gesture-release
 * requests to an optional listener. Every call from the page returns true; with no listener set, a
 * call only logs and updates state.
 */
package com.adobe.ayv.webview;

import android.webkit.JavascriptInterface;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

public class NavigationHandler {

	private OnNavigationListener _listener;
	/**
	 * Navigation stays enabled until the page turns it off.
	 */
	private boolean _isViewerNavigationEnabled = true;

	private String _apiVersion;
	private String _apiRevision;

	/**
	 * Builds the script that dispatches the new value to the page's signal; for example, true
	 * gives adobeDPS.Gesture.navigationChangedSignal.dispatch(true);
	 */
	public static String createNavigationChangedJavaScript(boolean newValue) {
		return "adobeDPS.Gesture.navigationChangedSignal.dispatch(" + newValue + ");";
	}

	public interface OnNavigationListener {

		void onToggleNavigationUI();

		void onViewerNavigationChange(boolean enabled);

		void onRelinquishCurrentGesture();
	}

	@JavascriptInterface
	public boolean toggleNavigationUI() {

		DpsLog.i(DpsLogCategory.WEBVIEW, "Received toggleNavigationUI()");

		if (_listener != null) {
			_listener.onToggleNavigationUI();
		}

		return true;
	}

	@JavascriptInterface
	public boolean setViewerNavigationEnabled(boolean value) {

		DpsLog.i(DpsLogCategory.WEBVIEW, "Received setViewerNavigationEnabled(" + value + ") from JavaScript.");

		// The flag is stored before the listener is told, so the listener already sees the new
		// value through isViewerNavigationEnabled.
		_isViewerNavigationEnabled = value;

		if (_listener != null) {
			_listener.onViewerNavigationChange(value);
		}

		return true;
	}

	@JavascriptInterface
	public boolean relinquishCurrentGesture() {

		DpsLog.i(DpsLogCategory.WEBVIEW, "Received relinquishCurrentGesture() from JavaScript.");

		if (_listener != null) {
			_listener.onRelinquishCurrentGesture();
		}

		return true;
	}

	@JavascriptInterface
	public boolean isViewerNavigationEnabled() {

		return _isViewerNavigationEnabled;
	}

	@JavascriptInterface
	public boolean onSetApiVersion(String version, String revision) {

		_apiVersion = version;
		_apiRevision = revision;

		return true;
	}

	public void setOnNavigationListener(OnNavigationListener listener) {
		_listener = listener;
	}
}
