/*
 * Tracks a scroll position within a collection's chunked list of viewable elements, keyed by the
 * focused element's content name so that it can be found again when that list changes. The
 * constructor restores the position stored on the collection element, or resets it to the start of
 * the leading chunk, and then subscribes to chunk-merge and page-added signals. Both handlers
 * rebuild the position against the latest viewable elements by looking up the focus name again.
 * The public setters replace the position, write it back to the collection element and dispatch on
 * the position-changed signal. All reads and writes of _scrollPosition lock this instance, signals
 * are dispatched after the lock is released, and onDestroy unsubscribes both handlers.
 */
package com.adobe.ayv.collectionview.controller;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.CollectionChunks;
import com.adobe.ayv.model.CollectionScrollPosition;
import com.adobe.ayv.model.PagedChunk;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;

public class CollectionScrollPositionManager {
    /**
     * Reacts only when the merge touches the chunk the position currently lives in, either as the
     * chunk being replaced or as the merged result. Other merges leave the position alone and
     * dispatch nothing.
     */
    private final Signal.Handler<PropertyChange<CollectionChunks>> _chunkMergedHandler = new Signal.Handler<PropertyChange<CollectionChunks>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionChunks> data) {
            final ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) data.getOldValue();
            final ISignalingPagedChunk newChunk = (ISignalingPagedChunk) data.getNewValue();
            boolean dispatchSignal = false;

            final CollectionScrollPosition oldPosition;

            // Locks the outer instance, which is the same monitor used by the synchronized methods
            // and the setters.
            synchronized (CollectionScrollPositionManager.this) {
                oldPosition = _scrollPosition;

                // When the current chunk is being replaced, the page-added subscription moves to
                // the merged chunk, so pages added to it later still update the position.
                if (oldPosition.getChunk() == oldChunk) {
                    if (oldPosition.getChunk() != newChunk) {
                        oldPosition.getChunk().getPageAddedSignal().remove(_pageAddedHandler);
                        newChunk.getPageAddedSignal().add(_pageAddedHandler);
                    }
                }

                // A fresh copy of the list is passed in, so the new position holds a list instance
                // of its own; setScrollPosition relies on identity comparison of these lists to
                // detect stale positions.
                if (oldPosition.getChunk() == oldChunk || oldPosition.getChunk() == newChunk) {
                    _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldPosition, newChunk,
                            new ArrayList<CollectionElement>(newChunk.getViewableElements()));
                    dispatchSignal = true;

                }
            }

            if (dispatchSignal) {
                DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                        "Chunks merged. Updating scroll position from %s <<< TO >>> %s.",
                        oldPosition, _scrollPosition);
                _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(
                        CollectionScrollPositionManager.this,
                        "scrollPosition", oldPosition, _scrollPosition,
                        new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
            }

        }
    };

    /**
     * The added elements in data are not used; the position is rebuilt from the current chunk's
     * full viewable list so the focus index reflects elements inserted before it.
     */
    private final Signal.Handler<List<CollectionElement>> _pageAddedHandler = new Signal.Handler<List<CollectionElement>>() {

        @Override
        public void onDispatch(List<CollectionElement> data) {

            final CollectionScrollPosition oldPosition;
            synchronized (CollectionScrollPositionManager.this) {

                oldPosition = _scrollPosition;

                _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldPosition, oldPosition.getChunk(),
                        new ArrayList<CollectionElement>(oldPosition.getChunk().getViewableElements()));
            }
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Paged added. Updating scroll position from %s <<< TO >>> %s.",
                    oldPosition, _scrollPosition);

            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(
                    CollectionScrollPositionManager.this,
                    "scrollPosition", oldPosition, _scrollPosition,
                    new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
        }

    };

    private final CollectionElement _collectionElement;
    private final Collection _collection;
    /**
     * Created per manager by the factory; listeners get old and new positions plus a
     * ScrollDescriptor marking this manager as the source.
     */
    private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;

    /**
     * Assigned in the constructor and never null afterwards; handlers and setters replace it
     * rather than mutating it.
     */
    private CollectionScrollPosition _scrollPosition = null;

    public CollectionScrollPositionManager(final CollectionElement collectionElement, final Collection collection,
            final SignalFactory signalFactory) {
        _collectionElement = collectionElement;
        _collection = collection;

        _scrollChangedSignal = signalFactory.createSignal();

        final CollectionChunks chunks = _collection.getChunks();

        chunks.getChunkMergedSignal().add(_chunkMergedHandler);

        // Locate the viewable element matching the stored contentElementName; if it can't be found
        // the scroll position is reset to the beginning of the leading chunk.

        ISignalingPagedChunk chunk = null;
        ArrayList<CollectionElement> viewableElements = null;
        int viewablePosition = 0;
        String contentElementName = null;

        // A stored position of any other type contributes no focus name, which leads to the
        // reset-to-start path below.
        if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
            contentElementName = ((CollectionScrollPosition) _collectionElement.getScrollPosition())
                    .getFocusEntityName();
        }

        // A RESET reading position, or an element with no collection, wipes the stored position of
        // every element in every chunk.
        if (Collection.ReadingPosition.RESET.equals(_collection.getReadingPosition())
                || _collectionElement.getCollection() == null) {
            // Clear the existing scroll positions for the chunk's elements
            for (final PagedChunk c : chunks.getChunks()) {
                for (final CollectionElement e : c) {
                    e.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
                }
            }

            // Dropping the name forces the fallback below to start at the beginning of the leading
            // chunk.
            if (_collection != null && _collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
                contentElementName = null;
            }
        }

        // Chunks are searched in order and the first element whose content name matches wins; the
        // inner break stops the element scan and the outer check stops the chunk scan.
        if (contentElementName != null) {
            // Find the element based on content name
            for (final ISignalingPagedChunk ch : chunks.getChunks()) {
                final ArrayList<CollectionElement> elements = new ArrayList<CollectionElement>(
                        ch.getViewableElements());
                for (int i = 0; i < elements.size(); i++) {
                    if (contentElementName.equals(elements.get(i).getContentElement().getName())) {
                        chunk = ch;
                        viewablePosition = i;
                        viewableElements = elements;
                        break;
                    }
                }

                if (chunk != null) {
                    break;
                }
            }
        }

        // Reached when no name was given or the name was not found in any chunk.
        if (chunk == null) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                    "Setting scroll position to beginning for content name %s and collection %s", contentElementName,
                    _collection.getId());

            // Set to start
            chunk = _collection.getLeadingChunk();

            viewableElements = new ArrayList<CollectionElement>(chunk.getViewableElements());

            // For an empty leading chunk the name keeps its earlier value, which may be null or a
            // name that was not found.
            if (chunk.currentViewableSize() > 0) {
                contentElementName = chunk.getViewableElement(0).getContentElement().getName();
            }

            viewablePosition = 0; // Set at the beginning
        }

        // Subscribes to the chunk the position starts in; the merge handler moves this
        // subscription when that chunk is replaced.
        chunk.getPageAddedSignal().add(_pageAddedHandler);

        // Set the scroll position with the index we found, a full window is always used initially so all of the indices
        // are the same.
        _scrollPosition = new CollectionScrollPosition(viewablePosition, viewablePosition, viewablePosition,
                contentElementName, chunk, viewableElements);

        // Detects elements that became viewable after the copy above was taken and remaps the
        // focus name onto the larger list.
        if (chunk.getViewableElements().size() > viewableElements.size()) {
            // The underlying viewable elements were updated, let's grab the new ones
            _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, chunk,
                    new ArrayList<CollectionElement>(chunk.getViewableElements()));
        }

        // Writes the resolved position back onto the collection element and then persists it in
        // the background, so a reset or fallback is also stored.
        _collectionElement.setScrollPosition(_scrollPosition, new NavigationController.ScrollDescriptor(this, false),
                false);

        // save the new scroll position to disk
        _collectionElement.backgroundPersist();
    }

    /**
     * Keeps the window's offsets around the focus while moving the focus to where its name now
     * sits. For example, with left 3, focus 5 and right 8, the deltas are 2 and 3; if the name is
     * now at index 10, the result is left 8, focus 10 and right 13. Left and right are not
     * clamped, so a focus at index 1 with leftDelta 2 gives left -1.
     */
    private CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(
            final CollectionScrollPosition previousPosition,
            final ISignalingPagedChunk newChunk, final List<CollectionElement> newViewableElements) {

        CollectionScrollPosition newPosition = null;

        final String contentElementName = previousPosition.getFocusEntityName();
        int newFocusIndex = 0;
        if (contentElementName == null) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                    "Previous scroll position did not contain a content element id. Resetting scroll position.");
            newPosition = new CollectionScrollPosition(0, 0, 0, null, newChunk,
                    newViewableElements);
        }
        else {
            newFocusIndex = getViewablePosition(contentElementName, newViewableElements);
            if (newFocusIndex >= 0 && newFocusIndex < newViewableElements.size()) {

                final int leftDelta = previousPosition.getFocusIndex() - previousPosition.getLeftIndex();
                final int rightDelta = previousPosition.getRightIndex() - previousPosition.getFocusIndex();

                newPosition = new CollectionScrollPosition(newFocusIndex - leftDelta, newFocusIndex + rightDelta,
                        newFocusIndex, previousPosition.getFocusEntityName(), newChunk,
                        newViewableElements);

            }
            else {
                // We were unable to recover so reset the scroll position and update the content element name
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                        "Viewable position is outside the bounds of the chunk. Resetting scroll position.");
                newFocusIndex = 0;
                newPosition = new CollectionScrollPosition(0, 0,
                        newFocusIndex,
                        null, newChunk, newViewableElements);

            }
        }

        return newPosition;
    }

    /**
     * Linear scan that returns the index of the first element with a matching content name, or -1
     * when none matches or the list is empty; elementName must not be null.
     */
    private int getViewablePosition(final String elementName, final List<CollectionElement> viewableElements) {
        int i = 0;
        boolean found = false;
        for (final CollectionElement e : viewableElements) {
            if (elementName.equals(e.getContentElement().getName())) {
                found = true;
                break;
            }
            i += 1;
        }

        return found ? i : -1;
    }

    /**
     * Applies a caller-built position, but replaces the stored one only when the index window
     * differs from the current one. When forceSignalDispatch is set, the element and listeners are
     * notified even if the stored position was not replaced, in which case old and new in the
     * change event can be the same object.
     */
    public void setScrollPosition(CollectionScrollPosition position, NavigationController.ScrollDescriptor descriptor,
            final boolean forceSignalDispatch) {

        CollectionScrollPosition oldPosition;
        boolean shouldDispatch = false;
        synchronized (this) {
            oldPosition = _scrollPosition;

            // A position built on a different list instance is remapped by focus name onto the
            // current chunk and list; an unknown name resets it to index 0.
            if (oldPosition.getViewableElements() != position.getViewableElements()) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                        "Attempted to set a scroll position using an old set of viewable elements.");

                position = getUpdatedScrollPositionWithFocusEntityName(position, _scrollPosition.getChunk(),
                        _scrollPosition.getViewableElements());
            }

            if (!oldPosition.equals(position)) {

                if (!oldPosition.equalsIntervalIndexWindow(position)) {
                    // The focus element has changed so lets update the scroll position
                    shouldDispatch = true;
                }
                else {
                    shouldDispatch = false;
                }

                if (shouldDispatch) {
                    _scrollPosition = position;
                }
            }
        }

        if (shouldDispatch || forceSignalDispatch) {
            // Passes null as the descriptor; only the change event carries the caller's
            // descriptor.
            _collectionElement.setScrollPosition(position, null, forceSignalDispatch);

            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this,
                    "scrollPosition",
                    oldPosition, _scrollPosition, descriptor));
        }
    }

    /**
     * Collapses the window to a single index at the named element. When the name is found, it
     * always dispatches, even if the position is effectively unchanged.
     */
    public void setScrollPosition(final String contentElementName, NavigationController.ScrollDescriptor descriptor) {

        CollectionScrollPosition oldPosition;

        synchronized (this) {
            oldPosition = _scrollPosition;

            final int newPosition = _scrollPosition.getViewablePosition(contentElementName);

            // Returning inside the synchronized block releases the lock, and no signal is sent for
            // an unknown name.
            if (newPosition == -1) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to scroll to element. Element not found %s",
                        contentElementName);
                return;
            }

            _scrollPosition = new CollectionScrollPosition(newPosition, newPosition,
                    newPosition, contentElementName,
                    _scrollPosition.getChunk(), _scrollPosition.getViewableElements());
        }

        // Reads _scrollPosition after the lock has been released, so a handler running in between
        // could change what gets stored and dispatched.
        _collectionElement.setScrollPosition(_scrollPosition, null, false);

        _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(this,
                "scrollPosition",
                oldPosition, _scrollPosition, descriptor));
    }

    /**
     * Elements with a content name are resolved by name, and forceSignalDispatch is ignored on
     * that path. Elements without a name fall back to their viewable index within the current
     * chunk's list.
     */
    public void setScrollPosition(final CollectionElement element, NavigationController.ScrollDescriptor descriptor,
            final boolean forceSignalDispatch) {
        final String contentElementName = element.getContentElement().getName();
        if (contentElementName == null) {
            // Use the viewable index if there is no content element name
            final int viewablePosition = element.getViewableIndex();

            CollectionScrollPosition newPosition;
            // The lock only guards reading the current chunk and list; the comparison and the
            // dispatch happen in the delegated setter.
            synchronized (this) {
                newPosition = new CollectionScrollPosition(viewablePosition,
                        viewablePosition, viewablePosition, null, _scrollPosition.getChunk(),
                        _scrollPosition.getViewableElements());
            }

            setScrollPosition(newPosition, descriptor, forceSignalDispatch);

        }
        else {
            setScrollPosition(contentElementName, descriptor);
        }
    }

    public synchronized CollectionScrollPosition getScrollPosition() {
        return _scrollPosition;
    }

    /**
     * Listeners receive a PropertyChange named scrollPosition carrying the old and new positions
     * and the descriptor passed in or built by this manager.
     */
    public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
        return _scrollChangedSignal;
    }

    /**
     * Removes the page-added handler from the chunk the position currently points to, which is the
     * one the merge handler keeps subscribed. Call this once when the manager is discarded so the
     * collection's signals stop referencing it.
     */
    public synchronized void onDestroy() {
        _collection.getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);
        _scrollPosition.getChunk().getPageAddedSignal().remove(_pageAddedHandler);
    }

}
