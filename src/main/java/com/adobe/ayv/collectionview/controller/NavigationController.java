/*
 * Turns navigation requests (link URIs, direct element jumps and Back) into scroll position
 * changes on the context's scroll position manager. When the target is not viewable here, it
 * builds a LoadAt instead and hands it to the activity's navigateTo. navTo pushes the focused
 * element and its scroll position onto the BackStackManager, and handleBackNavigation pops that
 * entry, restoring the article's own position before scrolling the collection. The constructor
 * injects the referral metrics and external intent handler, and postConstruct supplies the
 * CollectionContext that every navigation method reads.
 */
package com.adobe.ayv.collectionview.controller;

import android.net.Uri;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.metrics.ReferralMetrics;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.CollectionScrollPosition;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.utils.ExternalIntentHandler;
import com.adobe.ayv.webview.InAppBrowserActivity;

import java.util.List;

import javax.inject.Inject;

/**
 * Moves within one collection view: navto and goto links, the drawer's jumps and Back. Every jump
 * pushes the element left behind, with its article position, onto the back stack; Back pops one
 * entry. Entities that are not in this collection are opened through the activity.
 */
public class NavigationController {

    /**
     * Where a scroll position change comes from, and whether it should animate. It travels as the
     * origin of the position change.
     */
    public static class ScrollDescriptor {
        /**
         * Every ScrollDescriptor built in this class passes this controller here.
         */
        public final Object caller;
        /**
         * false when Back restores an article position and when links navigate; true for Back's
         * scroll of the collection.
         */
        public final boolean animate;

        public ScrollDescriptor(Object caller, boolean animate) {
            this.caller = caller;
            this.animate = animate;
        }
    }

    /**
     * Package visible so the inject call in the constructor can assign them.
     */
    @Inject ReferralMetrics _referralMetrics;
    @Inject ExternalIntentHandler _externalIntentHandler;

    private final BackStackManager _backStackManager;
    private CollectionContext _context = null;

    public NavigationController(BackStackManager backStackManager) {
        _backStackManager = backStackManager;
        // Injection fills the fields here, but _context stays null until postConstruct.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Must run before any navigation.
     */
    public void postConstruct(CollectionContext context) {
        _context = context;
    }

    /**
     * Pops one back stack entry and returns to it.
     *
     * @return true when Back was consumed, false with an empty back stack
     */
    public boolean handleBackNavigation() {
        BackStackManager.BackStackEntry entry = _backStackManager.popFromBackStack();
        if (entry == null) {
            return false;
        }

        CollectionElement element = entry.getElement();
        // A null article position means none was recorded, and the element then keeps its current
        // inner position.
        if (entry.getArticlePosition() != null) {
            // Restores the article's inner position without animation before the collection
            // scrolls to it, so the article is already at its old spot when shown.
            element.setScrollPosition(entry.getArticlePosition(), new ScrollDescriptor(this, false), true);
        }
        // Back pushes nothing, so repeated Back presses walk down the stack without growing it.
        _context.getScrollPositionManager().setScrollPosition(element, new ScrollDescriptor(this, true), false);
        return true;
    }

    /**
     * Scrolls this collection to the element, after pushing the element in focus. An element
     * that this collection does not show is opened in a new collection view.
     *
     * @return true when the navigation started
     */
    public boolean navTo(CollectionElement element, boolean animate) {
        if (element == null) {
            return false;
        }

        CollectionScrollPosition position = _context.getScrollPositionManager().getScrollPosition();
        String name = element.getContentElement().getName();
        // -1 means the name is not among the viewable elements. Such an element is opened by id in
        // a new view, and nothing is pushed.
        if (position.getViewablePosition(name) == -1) {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "%s is not in this collection, opening it by id", name);
            _context.getActivity().navigateTo(createLoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, element.getId(), null, null, null), null);
            return true;
        }

        CollectionElement focus = _context.getCollectionElementInFocus();
        // Skips the push when nothing is focused or the target is already focused, so navigating
        // to the current element leaves the back stack unchanged.
        if (focus != null && focus != element) {
            _backStackManager.pushToBackStack(focus, focus.getScrollPosition());
        }
        _context.getScrollPositionManager().setScrollPosition(element, new ScrollDescriptor(this, animate), false);
        return true;
    }

    public void clearBackStack() {
        _backStackManager.clear();
    }

    /**
     * Follows "navto://&lt;entityType&gt;/&lt;entityName&gt;#&lt;fragment&gt;" (or the short
     * "navto://&lt;articleName&gt;"): an entity shown by this collection is scrolled to, any other
     * one is searched for in this collection and opened in a new collection view.
     */
    public boolean handleNavToUri(Uri uri) {
        String[] entity = parseEntity(uri);
        if (entity == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto link: %s", uri);
            return false;
        }
        String entityType = entity[0];
        String entityName = entity[1];
        // null when the link has no '#'.
        String fragment = uri.getFragment();

        // Matches by name only; the entity type plays no part in finding a viewable element.
        CollectionElement element = findViewableElement(entityName);
        if (element != null) {
            _referralMetrics.setMetrics(element, ReferralMetrics.GestureType.NAVTO);
            // The anchor is set before the scroll, so the article has it when it comes into view.
            setNamedAnchor(element, fragment);
            return navTo(element, false);
        }

        // The target is not known here, so the metrics go to the focused element, which may be
        // null.
        _referralMetrics.setMetrics(_context.getCollectionElementInFocus(), ReferralMetrics.GestureType.NAVTO);
        // The search is scoped to this view's collection element, whereas goto searches the
        // drawer's top level collection.
        _context.getActivity().navigateTo(createLoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT,
                _context.getCollectionElement().getId(), entityType, entityName, fragment), null);
        return true;
    }

    /**
     * Follows "goto://&lt;entityType&gt;/&lt;entityName&gt;#&lt;fragment&gt;": like navto, but an entity
     * outside this collection is searched for in the top level collection.
     */
    public boolean handleGoToUri(Uri uri) {
        String[] entity = parseEntity(uri);
        if (entity == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid goto link: %s", uri);
            return false;
        }
        String fragment = uri.getFragment();

        CollectionElement element = findViewableElement(entity[1]);
        if (element != null) {
            _referralMetrics.setMetrics(element, ReferralMetrics.GestureType.NAVTO);
            setNamedAnchor(element, fragment);
            return navTo(element, false);
        }

        _referralMetrics.setMetrics(_context.getCollectionElementInFocus(), ReferralMetrics.GestureType.NAVTO);
        // Only this scope differs from handleNavToUri: the drawer collection element stands for
        // the top level collection.
        _context.getActivity().navigateTo(createLoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT,
                _context.getDrawerCollectionElement().getId(), entity[0], entity[1], fragment), null);
        return true;
    }

    /**
     * Opens an http or file link of the content element in the in-app browser when the link asks
     * to stay in the app, else in the device browser.
     *
     * @return false when no browser took the link
     */
    public boolean handleUri(ContentElement contentElement, Uri uri, boolean openInApplication) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Opening %s from %s", uri, contentElement);
        if (openInApplication) {
            // Only an Article passes its id to the in-app browser; other content passes null.
            InAppBrowserActivity.start(_context.getActivity(), uri, contentElement instanceof Article ? contentElement.getId() : null);
            return true;
        }
        boolean handled = _externalIntentHandler.handleUriWithAnalytics(uri, null, null);
        if (!handled) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "No browser for %s", uri);
        }
        return handled;
    }

    /*
     * private
     */

    /**
     * @return {entityType, entityName}, or null when the link names no entity
     */
    private static String[] parseEntity(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            return null;
        }
        if (segments.isEmpty()) {
            return new String[] {"article", host};
        }
        return new String[] {host, segments.get(segments.size() - 1)};
    }

    private CollectionElement findViewableElement(String entityName) {
        // A linear scan in viewable order that returns the first element whose name equals
        // entityName exactly; an element with a null name never matches.
        for (CollectionElement element : _context.getScrollPositionManager().getScrollPosition().getViewableElements()) {
            if (entityName.equals(element.getContentElement().getName())) {
                return element;
            }
        }
        return null;
    }

    private static void setNamedAnchor(CollectionElement element, String fragment) {
        // An empty fragment and "0" both mean no anchor, as in LoadAt, and only Article content
        // takes an anchor.
        if (fragment != null && !fragment.isEmpty() && !"0".equals(fragment)
                && element.getContentElement() instanceof Article) {
            ((Article) element.getContentElement()).setNamedAnchor(fragment);
        }
    }

    private LoadAt createLoadAt(LoadAt.Type type, int elementId, String entityType, String entityName, String fragment) {
        // Every LoadAt built here carries the current publication, the drawer collection element
        // and collection as the top level, and no sideload directories.
        return new LoadAt(type, elementId, entityType, entityName, fragment,
                _context.getPublication().getId(),
                _context.getDrawerCollectionElement().getId(),
                _context.getDrawerCollection().getId(),
                null);
    }
}
