/*
 * Builds a frame with one child view per state, all hidden and inactive, then shows the state
 * named in the data store or else the first. showState is the one place that swaps the active
 * child, runs the SlideshowAnimator transition and records the new name. Taps and the slideshow
 * both step through showNextState. Auto-start arrives off the UI thread and creates a
 * PlaySlideshowTask, which reposts itself on the UI thread and ends itself once the overlay is no
 * longer in view and focused.
 */
package com.adobe.ayv.content.overlays;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.MultiStateOverlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A multi-state overlay: one StateView per state, only the current one shown. A tap moves to the
 * next state (after the last comes the first); an auto-start overlay plays its states as a
 * slideshow while it is in view and focused. The current state is kept in the overlay data store,
 * so a rebuilt view shows the same state.
 */
public class MultiStateOverlayView extends OverlayFrameView<MultiStateOverlay> implements HasOnGestureListener {
    /**
     * Each slideshow step waits 2000 ms, and an animated change takes 300 ms of that.
     */
    static final long SLIDESHOW_INTERVAL_MS = 2000;
    static final long TRANSITION_MS = 300;

    @Inject
    BackgroundExecutor _executor;

    private final IOverlayDataStore _dataStore;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final ThreadUtils _threadUtils;
    private final SlideshowAnimator _animator;
    private final ContainerLifecycleDelegate _containerDelegate;

    private final List<String> _stateNames = new ArrayList<String>();
    private final List<StateView> _stateViews = new ArrayList<StateView>();
    /**
     * -1 until a state is shown; it stays -1 only when the overlay has no states.
     */
    private int _currentIndex = -1;
    /**
     * Non-null while a slideshow runs; startSlideshow checks it so that at most one task exists.
     */
    private PlaySlideshowTask _slideshowTask;

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap ends any slideshow first, so no automatic step follows the manual one.
            stopSlideshow();
            showNextState(true);
            return true;
        }
    };

    public MultiStateOverlayView(CollectionContext context, Article article, MultiStateOverlay overlay,
                                 IOverlayDataStore dataStore, OverlayFactory overlayFactory,
                                 PlaySlideshowTaskFactory slideshowTaskFactory,
                                 SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(context, article, overlay);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _dataStore = dataStore;
        _slideshowTaskFactory = slideshowTaskFactory;
        _threadUtils = threadUtils;
        _animator = new SlideshowAnimator();

        _containerDelegate = new ContainerLifecycleDelegate(this, context.getOverlayBindingActionService(),
                overlay.autoStart, overlay.autoStartDelay, context, _executor, signalFactory) {
            @Override
            public void onAutoStart() {
                // Called on the executor.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startSlideshow();
                    }
                });
            }
        };
        _lifecycleDelegate = _containerDelegate;

        // Children are added in the map's iteration order, which sets both the tap order and which
        // state is index 0.
        for (Map.Entry<String, MultiStateOverlay.State> entry : overlay.states.entrySet()) {
            final StateView stateView = overlayFactory.createStateView(context, article, entry.getValue(), dataStore);
            // Every state starts hidden and inactive; showState makes one visible and active.
            stateView.getView().setVisibility(View.GONE);
            addView(stateView.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _containerDelegate.setChildActive(stateView, false);
            _containerDelegate.addChild(stateView);
            _stateNames.add(entry.getKey());
            _stateViews.add(stateView);
        }

        // The stored value is matched by name. Example: states [a, b, c] with b stored show index
        // 1. A null value or a name that is not among the states gives -1, which falls back to the
        // first state.
        final Object storedState = dataStore != null ? dataStore.get(overlay.id) : null;
        final int storedIndex = _stateNames.indexOf(storedState);
        if (!_stateViews.isEmpty()) {
            // Not animated, so a rebuilt view shows its state at once.
            showState(storedIndex >= 0 ? storedIndex : 0, false);
        }
    }

    /**
     * The name of the state shown, or null when the overlay has no states.
     */
    public String getCurrentStateName() {
        return _currentIndex >= 0 ? _stateNames.get(_currentIndex) : null;
    }

    @Override
    public void setArticleScale(float scale) {
        // Every state gets the scale, hidden ones included, so a state already has it when it is
        // shown.
        for (StateView stateView : _stateViews) {
            stateView.setArticleScale(scale);
        }
    }

    void showNextState(boolean animate) {
        if (!_stateViews.isEmpty()) {
            // Wraps: with 3 states, index 2 goes to (2 + 1) % 3 = 0, and from -1 the first step
            // goes to 0.
            showState((_currentIndex + 1) % _stateViews.size(), animate);
        }
    }

    private void showState(int index, boolean animate) {
        // Showing the current state again does nothing, so a one-state overlay never animates onto
        // itself when tapped.
        if (index == _currentIndex) {
            return;
        }
        final StateView previous = _currentIndex >= 0 ? _stateViews.get(_currentIndex) : null;
        final StateView next = _stateViews.get(index);

        _containerDelegate.setChildActive(next, true);
        if (previous != null) {
            _containerDelegate.setChildActive(previous, false);
        }
        // A zero duration swaps at once; previous is null for the first state shown.
        _animator.transition(previous != null ? previous.getView() : null, next.getView(), animate ? TRANSITION_MS : 0);
        _currentIndex = index;

        if (_dataStore != null) {
            // Stores the name rather than the index, so a rebuilt view finds it again with
            // indexOf.
            _dataStore.put(_overlay.id, _stateNames.get(index));
        }
    }

    private void startSlideshow() {
        // Needs at least two states; an existing task is kept rather than doubled.
        if (_slideshowTask == null && _stateViews.size() > 1) {
            // The first step comes one interval after start, not at once.
            _slideshowTask = _slideshowTaskFactory.createTask(this, _threadUtils, SLIDESHOW_INTERVAL_MS);
            _slideshowTask.start();
        }
    }

    private void stopSlideshow() {
        if (_slideshowTask != null) {
            _slideshowTask.cancel();
            _slideshowTask = null;
        }
    }

    /**
     * A slideshow plays only while the overlay is in view and focused.
     */
    private boolean canPlaySlideshow() {
        return _containerDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW
                && _containerDelegate.isFocused();
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sums every state, hidden ones included, since all of them stay children of the container
        // delegate.
        int estimate = 0;
        for (StateView stateView : _stateViews) {
            estimate += stateView.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    /**
     * Makes the tasks that play a multi-state overlay as a slideshow.
     */
    public static class PlaySlideshowTaskFactory {
        public PlaySlideshowTaskFactory() {}

        PlaySlideshowTask createTask(MultiStateOverlayView view, ThreadUtils threadUtils, long intervalMs) {
            return new PlaySlideshowTask(view, threadUtils, intervalMs);
        }
    }

    /**
     * Shows the next state every interval, on the UI thread, until cancelled.
     */
    static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        private final ThreadUtils _threadUtils;
        private final long _intervalMs;
        /**
         * Set by cancel and checked first in run, so a cancelled task never steps or reposts.
         */
        private boolean _cancelled;

        PlaySlideshowTask(MultiStateOverlayView view, ThreadUtils threadUtils, long intervalMs) {
            _view = view;
            _threadUtils = threadUtils;
            _intervalMs = intervalMs;
        }

        void start() {
            _threadUtils.postOnUiThread(this, _intervalMs, true);
        }

        void cancel() {
            _cancelled = true;
            _threadUtils.removeUiThreadRunnable(this);
        }

        @Override
        public void run() {
            if (_cancelled) {
                return;
            }
            // Once the overlay has left view or lost focus, the task ends through stopSlideshow,
            // which clears _slideshowTask so a later auto-start can create a new one.
            if (_view.canPlaySlideshow()) {
                _view.showNextState(true);
                // Reposts only after a step, so each task has one pending post at a time.
                _threadUtils.postOnUiThread(this, _intervalMs, true);
            } else {
                _view.stopSlideshow();
            }
        }
    }
}
