/*
 * Exposes three methods to page JavaScript through @JavascriptInterface. openInNewWindow routes a
 * link by its scheme: navto and goto are posted to the UI thread through ThreadUtils, file and
 * http URIs go to the NavigationController on the calling thread, and any other scheme is handed
 * to ExternalIntentHandler with the overlay id. jsEvent and api15CanScroll forward touch and
 * scroll data to the JavascriptEventHandler given at construction.
 */
package com.adobe.ayv.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.parser.OverlayType;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.NavigationController;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.utils.ExternalIntentHandler;
import com.adobe.ayv.utils.UriUtils;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * A JavaScript interface for web view browsing.  Calls to this class arrive on a non-UI
 * thread, so navigation calls are dispatched to the UI thread.
 */

public class DpsWebViewJavascriptInterface
{
	private final CollectionContext _context;
	private final ContentElement _contentElement;
	private JavascriptEventHandler _handler;
	private String _webOverlayId;

	@Inject
	ExternalIntentHandler _externalIntentHandler;

	@Inject
	ThreadUtils _threadUtils;

	public DpsWebViewJavascriptInterface(
			CollectionContext context,
			ContentElement contentElement,
			JavascriptEventHandler handler,
			String webOverlayId)
	{
		final MainApplication application = MainApplication.getApplication();
		application.getApplicationGraph().inject(this);

		// A null handler is rejected because jsEvent and api15CanScroll call it without checking.
		// Note that injection has already run before this check.
		if (handler == null)
		{
			throw new IllegalArgumentException("Handler cannot be null.");
		}

		_context = context;
		_contentElement = contentElement;
		_handler = handler;
		_webOverlayId = webOverlayId;
	}

	@JavascriptInterface
	public void openInNewWindow(final String href)
	{
		// Null or empty hrefs are ignored with no logging.
		if (!Strings.isNullOrEmpty(href))
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);
			final Uri uri = Uri.parse(href);
			// The controller is captured on the calling thread and then used inside the posted
			// runnables.
			final NavigationController navController = _context.getNavigationController();
			// Calling equalsIgnoreCase on the literal means a URI with no scheme (null) simply
			// falls through to the later branches.
			if ("navto".equalsIgnoreCase(uri.getScheme()))
			{
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						navController.handleNavToUri(uri);
					}
				});
			}
			else if ("goto".equalsIgnoreCase(uri.getScheme()))
			{
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						navController.handleGoToUri(uri);
					}
				});
			}
			else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri))
			{
				// Unlike navto and goto, this call is made directly on the thread that invoked the
				// JavaScript interface.
				navController.handleUri(_contentElement, uri, true);
			}
			else
			{
				// A false result only gets logged, and the link is then dropped.
				final boolean handled = _externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW);
				if (!handled)
				{
					DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
				}
			}
		}
	}

	@JavascriptInterface
	public void jsEvent(String eventType, int scrollX, int scrollY, int dX, int dY, boolean consumed)
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventType, scrollX, scrollY, consumed);
		_handler.onJSEvent(eventType, scrollX, scrollY, dX, dY, consumed);
	}

	@JavascriptInterface
	public boolean api15CanScroll(int x, int y, int deltaX, int deltaY)
	{
		// The handler's answer is returned as-is to the calling script.
		return _handler.canScroll(x, y, deltaX, deltaY);
	}
}
