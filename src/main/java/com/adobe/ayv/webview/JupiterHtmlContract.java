/*
 * Connects page JavaScript to the viewer by exposing a NavigationHandler to the page as
 * "adobeDPSHTMLNative" and turning its callbacks into viewer actions. A gesture release cancels
 * the web view's current gesture, and a toggle request toggles the HUD when the host activity is a
 * CollectionActivity. A navigation change is sent back to the page as a script call.
 * isViewerNavigationEnabled reports the flag the page last set, which starts out true.
 */
package com.adobe.ayv.webview;

import android.app.Activity;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class JupiterHtmlContract implements IHtmlContract {

    protected final CollectionContext _context;

    protected final NavigationHandler _navigationHandler = new NavigationHandler();

    @Inject
    protected ThreadUtils _threadUtils;

    private final DpsAbstractWebView _webView;

    public JupiterHtmlContract(DpsAbstractWebView webView, final CollectionContext context) {

        _webView = webView;
        _context = context;

        // Injection runs before the listener is set up, so _threadUtils is set before any page
        // callback can use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _webView.addJavascriptInterface(_navigationHandler, "adobeDPSHTMLNative");

        _navigationHandler.setOnNavigationListener(new NavigationHandler.OnNavigationListener() {

            @Override
            public void onRelinquishCurrentGesture() {

                // Runs on the calling thread, unlike the other two callbacks, which post their
                // work to the UI thread.
                _webView.cancelCurrentGestureForWebView();
            }

            @Override
            public void onToggleNavigationUI() {

                // JavaScript interface calls arrive off the main thread, so the activity lookup
                // and HUD toggle are posted to the UI thread.
                _threadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Activity activity = _context.getActivity();

                        if (activity instanceof CollectionActivity) {
                            ((CollectionActivity) activity).toggleHud();
                        }
                    }
                });
            }

            @Override
            public void onViewerNavigationChange(final boolean enabled) {

                _threadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // The web view's script evaluation is posted to the UI thread, with no
                        // result callback.
                        _webView.evaluateJavascript(NavigationHandler.createNavigationChangedJavaScript(enabled), null);
                    }
                });
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public boolean isViewerNavigationEnabled() {

        return _navigationHandler.isViewerNavigationEnabled();
    }
}
