package com.adobe.ayv.webview;

/**
 * Html contract that always leaves viewer navigation enabled.
 */
public class MigratedHtmlContract implements IHtmlContract {

    private final DpsAbstractWebView _webView;

    /**
     * Installs no JavaScript interface, so page script cannot change the navigation flag.
     */
    public MigratedHtmlContract(DpsAbstractWebView webView) {
        _webView = webView;
    }

	/** {@inheritDoc} */
	@Override
	public boolean isViewerNavigationEnabled() {

		// Viewer navigation is always enabled.
		return true;
	}
}
