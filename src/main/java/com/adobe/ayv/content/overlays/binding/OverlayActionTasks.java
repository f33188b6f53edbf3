/*
 * Holds the Runnable types that BindingsFactory builds. ParallelActionTask hands each wrapped task
 * to the injected background executor and does not wait for them. OpenLinkActionTask checks its
 * link on the calling thread, then does everything else on the UI thread, including the optional
 * confirmation dialog. Each task takes its dependencies from the application graph in its
 * constructor.
 */
package com.adobe.ayv.content.overlays.binding;

import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.articlemodel.OpenLinkAction;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.parser.OverlayType;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.NavigationController;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.utils.ExternalIntentHandler;
import com.adobe.ayv.utils.UriUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The tasks that carry out overlay actions. They run on a background executor and move to the
 * UI thread for anything that touches views or navigation.
 */
public class OverlayActionTasks {

    /**
     * Never instantiated; the class only groups the nested task types.
     */
    private OverlayActionTasks() {}

    /**
     * Starts several action tasks at once, each on the background executor.
     */
    public static class ParallelActionTask implements Runnable {
        @Inject
        BackgroundExecutor _executor;

        private final List<Runnable> _tasks;

        public ParallelActionTask(List<Runnable> tasks) {
            // The list is copied, so later changes to the caller's list do not change which tasks
            // run.
            _tasks = new ArrayList<Runnable>(tasks);
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        @Override
        public void run() {
            for (Runnable task : _tasks) {
                // Each task is submitted on its own, and run() returns at once. The tasks keep no
                // order among themselves, and nothing waits for them to finish.
                _executor.execute(task);
            }
        }
    }

    /**
     * Opens the link of an OpenLinkAction: navto and goto links move within the publication, http
     * and file links go to the navigation controller (in the app when the action asks for it), and
     * any other scheme goes to an outside app. A link that leaves the app is confirmed first when
     * the action asks for confirmation.
     */
    public static class OpenLinkActionTask implements Runnable {
        @Inject
        ExternalIntentHandler _externalIntentHandler;

        @Inject
        ThreadUtils _threadUtils;

        private final CollectionContext _context;
        private final Article _article;
        private final Overlay _overlay;
        private final OpenLinkAction _action;

        public OpenLinkActionTask(CollectionContext context, Article article, Overlay overlay, OpenLinkAction action) {
            _context = context;
            _article = article;
            _overlay = overlay;
            _action = action;
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        @Override
        public void run() {
            final Uri uri = _action.uri;
            // An action with no link is logged and dropped before any UI work is posted.
            if (uri == null) {
                DpsLog.w(DpsLogCategory.OVERLAYS, "OpenLinkActionTask: overlay %s has no link", _overlay.id);
                return;
            }
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // navto and goto links never count as leaving the app, and neither do links
                    // the action opens in the app. For example, an https link with
                    // openInApplication false and requestNavigationConfirmation true shows the
                    // dialog, while the same link with openInApplication true opens at once.
                    final boolean leavesApp = !isNavigationUri(uri) && !_action.openInApplication;
                    if (leavesApp && _action.requestNavigationConfirmation) {
                        confirmThenOpen(uri);
                    } else {
                        open(uri);
                    }
                }
            });
        }

        private static boolean isNavigationUri(Uri uri) {
            // The scheme comparison ignores case. A URI with no scheme gives null, which
            // equalsIgnoreCase treats as no match.
            return "navto".equalsIgnoreCase(uri.getScheme()) || "goto".equalsIgnoreCase(uri.getScheme());
        }

        private void confirmThenOpen(final Uri uri) {
            // Cancel has no listener, so it only closes the dialog and nothing is opened.
            new AlertDialog.Builder(_context.getActivity())
                    .setTitle(R.string.open_link_confirmation_title)
                    .setMessage(_context.getActivity().getString(R.string.open_link_confirmation_message, uri.toString()))
                    .setPositiveButton(R.string.open_link_confirmation_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            open(uri);
                        }
                    })
                    .setNegativeButton(R.string.open_link_confirmation_cancel, null)
                    .show();
        }

        /**
         * Runs on the UI thread.
         */
        private void open(Uri uri) {
            final NavigationController navController = _context.getNavigationController();
            // The checks run in order: the two navigation schemes first, then http and file, and
            // only what is left goes to the external handler.
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                navController.handleNavToUri(uri);
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                navController.handleGoToUri(uri);
            } else if (UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri)) {
                // openInApplication is passed through unchanged for the navigation controller to
                // act on.
                navController.handleUri(_article, uri, _action.openInApplication);
            } else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _overlay.id, OverlayType.HYPERLINK)) {
                DpsLog.e(DpsLogCategory.OVERLAYS, "No available activity for %s", uri);
            }
        }
    }
}
