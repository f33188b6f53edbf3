package com.adobe.ayv.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.collectionview.gesture.DpsGestureDetector;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Arbitrates a touch gesture between the web view and the central gesture detector, using events
 * reported from JavaScript. It does nothing unless the web view has viewer navigation enabled.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

	@Inject
	DpsGestureDetector _centralGestureDetector;

	private final DpsAbstractWebView _webView;

	public JavascriptEventToViewerGesture(DpsAbstractWebView webView) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_webView = webView;
	}

	@Override
	public void onJSEvent(final String type, int scrollLeft, int scrollTop, int dx, int dy, final boolean consumed) {
		// Simulate viewer gestures here. When move event is called (or any other), pass either the logic into viewer gesture detector or into the actual iframe.

		if (_webView.isViewerNavigationEnabled()) {

			if ("touchstart".equals(type)) {

				DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
			}

			if ("touchmove".equals(type)) {

				DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);

				// Determine the gesture target
				if (consumed || canScroll(scrollLeft, scrollTop, dx, dy)) {
					DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
					_webView.setGestureTarget(GestureTarget.WEBVIEW);
				}

				if (!consumed) {

					// Only a gesture not yet claimed is offered to the central detector. The work
					// is posted to the main looper, so MotionEvents and the detector are touched
					// only on the UI thread.
					if (_webView.getGestureTarget() == GestureTarget.UNKNOWN) {

						final Handler uiHandler = new Handler(Looper.getMainLooper());
						uiHandler.post(new Runnable() {

							@Override
							public void run() {

								// Send the very last move position, using the raw x&y coordinates of the last down event.
								MotionEvent latestDownEvent = _webView.retrieveLatestDownEventForConsumption();

								// Check the viewer gesture detector to see if it can handle this
								if (_centralGestureDetector.isDpsHandlingPointer()) {

									DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");

									// The detector may have dropped the pointer by the time this
									// runs; then nothing is replayed and the target stays as it
									// is.
									_webView.setGestureTarget(GestureTarget.CENTRAL);

									// Now send the down event
									if (latestDownEvent != null) {

										// The stored down event is moved to its raw screen
										// coordinates before the detector sees it.
										latestDownEvent.setLocation(latestDownEvent.getRawX(), latestDownEvent.getRawY());

										DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", latestDownEvent.hashCode(),
												latestDownEvent.getAction(), latestDownEvent.getX(), latestDownEvent.getY(), latestDownEvent.getRawX(), latestDownEvent.getRawY());
										_centralGestureDetector.onTouchEvent(latestDownEvent);
										// Events retrieved for consumption are recycled here and
										// must not be used afterwards.
										latestDownEvent.recycle();
									}

									// Then, send the move event
									MotionEvent expandedMoveEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
									// Synthetic move with zero down and event times, placed at the
									// web view's latest position.
									DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", expandedMoveEvent.hashCode(), expandedMoveEvent.getAction(),
											expandedMoveEvent.getX(), expandedMoveEvent.getY(), expandedMoveEvent.getRawX(), expandedMoveEvent.getRawY());
									_centralGestureDetector.onTouchEvent(expandedMoveEvent);

									// Now, send a cancel event, telling the web view to blow off the move
									MotionEvent cancelEvent = MotionEvent.obtain(expandedMoveEvent);
									// The copy keeps the move's coordinates. As ACTION_CANCEL it
									// makes the web view drop its own handling of the gesture.
									cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
									_webView.consumeTouchEvent(cancelEvent);
									cancelEvent.recycle();

									expandedMoveEvent.recycle();
								} else {
									DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
								}
							}
						});
					}
				}
			} else if ("touchend".equals(type) || "touchcancel".equals(type) || "touchleave".equals(type)) {

				DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);


				// The end, cancel and leave event types are all handled here.
				final Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(new Runnable() {

					@Override
					public void run() {

						// When the web view owns the gesture, the stored up event is sent to the
						// detector as ACTION_CANCEL, so the detector abandons the gesture instead
						// of seeing a completed press.
						if (consumed || _webView.getGestureTarget() == GestureTarget.WEBVIEW) {

							// The web view has the gesture, so cancel it in the central gesture detector
							MotionEvent latestUpEvent = _webView.retrieveLatestUpEventForConsumption();

							if (latestUpEvent != null) {

								latestUpEvent.setAction(MotionEvent.ACTION_CANCEL);
								DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", latestUpEvent.hashCode(), latestUpEvent.getAction(),
										latestUpEvent.getX(), latestUpEvent.getY(), latestUpEvent.getRawX(), latestUpEvent.getRawY());
								_centralGestureDetector.onTouchEvent(latestUpEvent);
							}

						} else {

							// If the gesture wasn't consumed, then the gesture detector isn't in action
							uiHandler.post(new Runnable() {

								@Override
								public void run() {

									// Pass the down event to the central gesture detector
									MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
									// Down must be replayed before up so the detector sees a
									// complete press. Either one is skipped if nothing is stored.
									if (downEvent != null) {
										_centralGestureDetector.onTouchEvent(downEvent);
										downEvent.recycle();
									}

									// Next pass the up event
									MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
									if (upEvent != null) {
										_centralGestureDetector.onTouchEvent(upEvent);
										upEvent.recycle();
									}
								}
							});
						}
					}
				});
			}
		}
	}

	/**
	 * Integer division truncates the slope, so any movement with |dy| < |dx| counts as horizontal.
	 * Example: dx=10, dy=5 gives 0, horizontal; dx=3, dy=5 gives 1, vertical; dx=0 gives
	 * MAX_VALUE, vertical. Only positive dx or dy can return true.
	 */
	@Override
	public boolean canScroll(int scrollLeft, int scrollTop, int dx, int dy) {

		int verticalSlope = Integer.MAX_VALUE;
		if (dx != 0) {
			verticalSlope = Math.abs(dy / dx);
		}

		// Check the movement direction: if the slope is below 1 and the page has scrolled on the x axis, or the slope is 1 or more and the page has scrolled
		// on the y axis, then we assume the HTML can scroll.
		if ((verticalSlope < 1 && _webView.isOffsetX() && scrollLeft > 0 && dx > 0) || (verticalSlope >= 1 && _webView.isOffsetY() && scrollTop > 0 && dy > 0)) {
			return true;
		}

		return false;
	}
}
