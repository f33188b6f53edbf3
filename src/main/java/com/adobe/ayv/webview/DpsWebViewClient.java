/*
 * Handles article content in a WebView: it decides which navigations stay in the view, serves
 * shared article resources from local files, injects bundled JavaScript from app assets, and
 * records zoom scale. When the content element is an Article, shouldOverrideUrlLoading and
 * shouldInterceptRequest both first map the URL through SharedResourceUtils. onPageStarted and
 * onPageFinished read scripts through readFile and pass them to evaluateJavascript, skipping
 * about:blank. onPageFinished then notifies the DpsAbstractWebView. The constructor fills the
 * injected fields before any callback can use them.
 */
package com.adobe.ayv.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.SharedResourceUtils;
import com.adobe.ayv.utils.UriUtils;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

/**
 * WebViewClient without JSInterface hooks.  This class handles html browsing and
 * resources.
 */

public class DpsWebViewClient extends WebViewClient
{
	private final ContentElement _contentElement;
	/**
	 * Selects the asset subdirectory, webview_migrated or webview_jupiter, and whether the early
	 * event bridge script is injected on page start.
	 */
	private final boolean _isMigrated;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	SharedResourceUtils _sharedResourceUtils;

	/**
	 * NaN means no scale change has been seen yet; onScaleChanged replaces it with the first new
	 * scale and never changes it again.
	 */
	private float _initialScaleFactor = Float.NaN;
	private float _scaleFactor = Float.NaN;

	public DpsWebViewClient(ContentElement contentElement, boolean isMigrated)
	{
		final MainApplication application = (MainApplication)MainApplication.getAppContext();
		// Injection must happen here, because both shouldOverride and shouldIntercept dereference
		// the injected fields.
		application.getApplicationGraph().inject(this);

		_contentElement = contentElement;
		_isMigrated = isMigrated;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Uri resultUri = Uri.parse(url);
		// Only Article content goes through shared-resource mapping; other content types are
		// checked as parsed.
		if (_contentElement instanceof Article)
		{
			resultUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)_contentElement, Uri.parse(url));
		}

		final boolean shouldOverride;
		// Returning true cancels the load in this WebView, so any URI that UriUtils judges
		// unresolvable with the current network state is not loaded here.
		if (!UriUtils.isResolvableUri(resultUri, _networkUtils))
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
			shouldOverride = true;
		}
		else
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
			shouldOverride = false;
		}
		return shouldOverride;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		WebResourceResponse response = null;
		// For non-Article content, the method logs an error and returns null, which lets the
		// WebView load the request itself.
		if (!(_contentElement instanceof Article))
		{
			DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
		}
		else
		{
			Uri resultUri = null;
			resultUri = Uri.parse(url);
			Uri ctxResultUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)_contentElement, resultUri);
			// The comparison is by reference, so only a Uri object other than the one passed in
			// counts as mapped. The path of that object is then opened as a local file.
			if (ctxResultUri != resultUri)
			{
				resultUri = ctxResultUri;

				// The MIME type comes from the mapped URI, while the encoding below is always
				// given as UTF-8 whatever the file type.
				final String mimeType = _sharedResourceUtils.getMimeType(resultUri.toString());
				try
				{
					File file = new File(resultUri.getPath());
					InputStream is;
					is = new BufferedInputStream(new FileInputStream(file));

					if (is != null)
					{
						response = new WebResourceResponse(mimeType, "UTF-8", is);
					}
				}
				catch (FileNotFoundException e)
				{
					// A missing file leaves response null, and the WebView then loads the original
					// URL itself.
					DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", resultUri.toString());
				}
			}
		}
		return response;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		if (!url.equals("about:blank"))
		{
			DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

			// Only migrated content gets the early event bridge script, read from webview_migrated
			// before the page finishes.
			if (_isMigrated)
			{
				final String subdirectory = _isMigrated ? "webview_migrated" : "webview_jupiter";
				final String eventsFilePathEarly = subdirectory + File.separator + "adobe_event_bridge_early.js";
				final String eventsJsEarly = readFile(view, eventsFilePathEarly);
				injectJavascript(view, eventsJsEarly);
			}
		}
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);
		// Three scripts are injected in order (event bridge, DOM walker, then the shared
		// new-window script), and only then is the web view notified.
		if (!url.equals("about:blank"))
		{
			// inject our JS script files
			final String subdirectory = _isMigrated ? "webview_migrated" : "webview_jupiter";

			final String eventsFilePath = subdirectory + File.separator + "adobe_event_bridge.js";
			final String eventsJs = readFile(view, eventsFilePath);
			injectJavascript(view, eventsJs);

			final String walkDomFilePath = subdirectory + File.separator + "adobedps_walk_dom_elements.js";
			final String walkDomJs = readFile(view, walkDomFilePath);
			injectJavascript(view, walkDomJs);

			final String openWindowFilePath = "webview_shared/adobedps_new_windows.js";
			final String openWindowJs = readFile(view, openWindowFilePath);
			injectJavascript(view, openWindowJs);

			// This cast requires that every view using this client is a DpsAbstractWebView; a
			// plain WebView would throw ClassCastException here.
			final DpsAbstractWebView dpsAbstractWebView = (DpsAbstractWebView)view;
			dpsAbstractWebView.onPageFinished();
		}
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale)
	{
		DpsLog.d(DpsLogCategory.WEBVIEW, "DpsWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s", oldScale, newScale,  _initialScaleFactor);

		// Example: scale changes to 1.5 and then 2.0 leave the initial factor at 1.5 and the
		// current factor at 2.0.
		if (Float.isNaN(_initialScaleFactor))
		{
			_initialScaleFactor = newScale;
		}

		_scaleFactor = newScale;
	}

	public float getScaleFactor()
	{
		// Returns NaN until onScaleChanged has been called at least once.
		return _scaleFactor;
	}

	public float getInitialScaleFactor()
	{
		return _initialScaleFactor;
	}

	private void injectJavascript(WebView view, String js)
	{
		// The null callback discards whatever the script evaluates to.
		view.evaluateJavascript(js, null);
	}

	private String readFile(WebView view, String filePath)
	{
		String fileAsString = null;
		// The Closer closes the asset stream in the finally block, even when reading throws.
		final Closer closer = Closer.create();
		try
		{
			final InputStream is = closer.register(view.getContext().getAssets().open(filePath));
			fileAsString = CharStreams.toString(new InputStreamReader(is, Charsets.UTF_8));
		}
		catch (IOException e)
		{
			// On a read failure, the method logs the error and returns null in place of the script
			// text.
			DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", filePath);
		}
		finally
		{
			try
			{
				// Errors while closing are swallowed, so they never mask the result or the earlier
				// logged error.
				closer.close();
			}
			catch (IOException ignored)
			{

			}
		}
		return fileAsString;
	}
}
