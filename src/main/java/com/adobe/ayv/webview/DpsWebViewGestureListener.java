package com.adobe.ayv.webview;

import android.view.MotionEvent;
import android.view.View;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.AnalyticsTracker;
import com.adobe.ayv.articlemodel.WebviewOverlay;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.content.overlays.web.WebOverlayView;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.utils.UriUtils;

/**
 * An OnGestureListener for DpsWebViews to prevent certain actions during the preload state or if the webview
 * is not presented.
 */

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener
{
	private final DpsAbstractWebView _dpsWebView;

	DpsWebViewGestureListener(DpsAbstractWebView dpsWebView)
	{
		_dpsWebView = dpsWebView;
		// Injection runs after _dpsWebView is set, so the view is available to anything that
		// injection triggers.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Consume the event while the webview is not visible or accepts user interaction;
		// otherwise let other event listeners (such as the collection view) handle it.
		return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		// Only return true if the webview is not visible; the tap then loads its content.
		// Otherwise return false and let the tap propagate.
		boolean handeled = false;
		// A tap on a hidden webview is always consumed, even when loadContent returns false.
		if (_dpsWebView.getVisibility() != View.VISIBLE)
		{
			if (_dpsWebView.loadContent())
			{
				if (_dpsWebView instanceof WebOverlayView)
				{
					final WebviewOverlay overlay = ((WebOverlayView)_dpsWebView).getArticleOverlay();
					// Only http and file overlay URIs are tracked as URL clicks, and only after
					// content loading succeeds.
					if (UriUtils.isHttpUri(overlay.uri) || UriUtils.isFileUri(overlay.uri))
					{
						((WebOverlayView)_dpsWebView).getTracker().trackUrlClick(overlay.uri.toString(), AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
					}
				}
			}
			handeled = true;
		}
		return handeled;
	}

	@Override
	public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scroll)
	{
		// Scrolling is passed through unchanged, never restricted.
		DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", scroll.x, scroll.y);
		return scroll;
	}
}
