/*
 * Shows a web page inside the app, with an action bar holding back, forward, stop-or-reload and
 * open-externally buttons. onCreateView reads the "url" and optional "articleId" extras from the
 * host activity's intent. It looks up the matching Article under the database lock, passes it to a
 * client from WebViewClientFactory, then loads the URL. Progress callbacks from the
 * WebChromeClient drive updateProgress and updateNavigationButtons, which keep the bar and buttons
 * in step with the page. Later onCreateView calls return the same container, so the loaded page
 * survives view recreation.
 */
package com.adobe.ayv.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.utils.ExternalIntentHandler;
import com.adobe.ayv.web.WebViewUtils;

import java.sql.SQLException;

import javax.inject.Inject;

public class InAppBrowserFragment extends Fragment {

    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    WebViewClientFactory _webViewClientFactory;

    /**
     * Root of the inflated layout, kept after the first onCreateView so later calls can return it
     * instead of building a new web view.
     */
    private ViewGroup _containerView = null;

    private WebView _webView = null;

    private ProgressBar _progressBar = null;

    private ImageButton _backButton = null;
    private ImageButton _forwardButton = null;
    private ImageButton _cancelRefreshButton = null;
    private ImageButton _externalButton = null;

    private String _url = null;
    private String _articleId = null;

    public InAppBrowserFragment() {

        // Injecting in the constructor means the three injected fields are set before onCreateView
        // uses them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onDestroy() {
        if (_webView != null) {
            // Replaces the current page with a blank one, so its content stops running before the
            // fragment is destroyed.
            _webView.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view can have only one parent, so a cached container still attached to an old parent
        // must be removed before it is returned again.
        if (_containerView != null) {

            if (_containerView.getParent() instanceof ViewGroup) {

                // Remove existing view
                ViewGroup parent = (ViewGroup) _containerView.getParent();
                parent.removeView(_containerView);
            }

            // The action bar is rebuilt on every call, so the button fields always point at the
            // buttons currently shown.
            updateActionBar(inflater);
            return _containerView;
        }

        Context appContext = MainApplication.getAppContext();
        LayoutInflater oInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so it is not attached here; the fragment manager adds the
        // returned view.
        _containerView = (ViewGroup) oInflater.inflate(R.layout.inappbrowser_view, null);

        _webView = (WebView) _containerView.findViewById(R.id.in_app_browser_web_view);
        _progressBar = (ProgressBar) _containerView.findViewById(R.id.in_app_browser_progress);

        updateActionBar(oInflater);

        // Shared viewer settings go on first, then overview mode, wide viewport and pinch zoom
        // without on-screen zoom buttons are set on top of them.
        _webViewUtils.applyViewerConfig(_webView);

        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);

        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);

        // Get remote content to load
        Bundle args = getActivity().getIntent().getExtras();
        _url = args.getString("url");
        _articleId = args.getString("articleId");

        Article article = null;
        // article stays null when there is no id, when the query fails (the error is logged), or
        // when no row matches; the client factory then receives null.
        if (_articleId != null) {
            synchronized (Article.DATABASE_LOCK) {
                try {
                    article = Article.getDao().queryForId(_articleId);
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Article from Database");
                }
            }
        }

        InAppBrowserClient client = _webViewClientFactory.createInAppBrowserClient(article);
        _webView.setWebViewClient(client);

        _webView.setWebChromeClient(_webChromeClient);

        // The clients are set before loading, so the first page's callbacks already reach them.
        _webView.loadUrl(_url);

        return _containerView;
    }

    /**
     * Hides the home icon and title and installs a new custom action bar view. It wires each
     * button to its listener and syncs the buttons with the web view's history and progress. It
     * requires an AppCompatActivity host with a support action bar and an existing _webView.
     */
    private void updateActionBar(LayoutInflater inflater) {

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setDisplayShowCustomEnabled(true);

        View customView = inflater.inflate(R.layout.in_app_browser_actionbar, null);

        actionBar.setCustomView(customView);

        _backButton = (ImageButton) customView.findViewById(R.id.in_app_browser_nav_back_button);
        _backButton.setOnClickListener(_goBackClickListener);

        _forwardButton = (ImageButton) customView.findViewById(R.id.in_app_browser_nav_forward_button);
        _forwardButton.setOnClickListener(_goForwardClickListener);

        updateNavigationButtons();

        _cancelRefreshButton = (ImageButton) customView.findViewById(R.id.in_app_browser_cancel_refresh_button);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);

        // Runs only after _cancelRefreshButton is found, because updateProgress changes that
        // button's icon.
        updateProgress(_webView.getProgress());

        _externalButton = (ImageButton) customView.findViewById(R.id.in_app_browser_external_browser_button);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // At progress 100 the page has finished, so the button reloads; at any lower value,
            // for example 40, it stops the load in progress.
            if (_webView.getProgress() == 100) {

                _webView.reload();
            } else {

                _webView.stopLoading();
            }
        }
    };

    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            _webView.goBack();
            // The enabled state is read again after moving, so the buttons match the new history
            // position.
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            _webView.goForward();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Hands the page currently shown, not the first URL, to the external handler.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    private void updateNavigationButtons() {

        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    private void updateProgress(int progress) {

        // getResources below requires the fragment to be attached, and progress callbacks can
        // arrive after it is detached.
        if (!isAdded()) {
            // Ignore when not attached to the view
            return;
        }

        // Acts only when loading starts while the bar is hidden. For example, progress 10 after a
        // finished page shows the bar and switches the button to cancel; further values under 100
        // only move the bar.
        if (progress < 100 && _progressBar.getVisibility() == ProgressBar.GONE) {
            _progressBar.setVisibility(ProgressBar.VISIBLE);
            _cancelRefreshButton.setImageResource(R.drawable.ic_action_cancel);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.in_app_browser_content_description_cancel));
        }

        _progressBar.setProgress(progress);

        // At 100 the bar hides and the button turns back to reload, matching the check in the
        // cancel/refresh listener.
        if (progress == 100) {
            _progressBar.setVisibility(ProgressBar.GONE);
            _cancelRefreshButton.setImageResource(R.drawable.ic_action_refresh);
            _cancelRefreshButton.setContentDescription(getResources().getString(R.string.in_app_browser_content_description_reload));
        }
    }

    private final WebChromeClient _webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int progress) {

            // Back and forward are refreshed on every progress step, since history changes as a
            // new page loads.
            updateProgress(progress);
            updateNavigationButtons();
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // The web view is paused and resumed with the fragment; it is null until onCreateView
        // first runs.
        if (_webView != null) {
            _webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_webView != null) {
            _webView.onResume();
        }
    }
}
