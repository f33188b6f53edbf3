/*
 * Builds the intent that opens a link in the in-app browser, and hosts the browser fragment.
 * createIntent stores the uri as a string and adds the article id only when one is given, start
 * launches that intent, and onCreate attaches InAppBrowserFragment once, under FRAGMENT_TAG, into
 * the content view.
 */
package com.adobe.ayv.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.adobe.ayv.utils.DpsActivity;

/**
 * Hosts the in-app browser. It reads nothing itself: InAppBrowserFragment takes the extras
 * "url" and "articleId" (optional: the article the link was opened from) from this activity's
 * intent.
 */
public class InAppBrowserActivity extends DpsActivity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ARTICLE_ID = "articleId";

    static final String FRAGMENT_TAG = "in_app_browser";

    /**
     * @param articleId the id of the article the link belongs to, or null.
     */
    public static Intent createIntent(final Context context, final Uri uri, final String articleId) {
        final Intent intent = new Intent(context, InAppBrowserActivity.class);
        intent.putExtra(EXTRA_URL, uri.toString());
        // With a null articleId the extra is left out entirely, so a reader sees it as absent
        // rather than as a stored null.
        if (articleId != null) {
            intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        }
        // Starting an activity from a non-Activity context such as the application needs
        // FLAG_ACTIVITY_NEW_TASK; an Activity context keeps the browser in the caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Opens the uri in the in-app browser.
     */
    public static void start(final Context context, final Uri uri, final String articleId) {
        context.startActivity(createIntent(context, uri, articleId));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new InAppBrowserFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }
}
