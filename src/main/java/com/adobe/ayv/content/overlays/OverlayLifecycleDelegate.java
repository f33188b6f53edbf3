/*
 * Adds overlay behavior to the content lifecycle. It registers the overlay with an optional
 * binding service while the overlay is in view, near or far, and it can start the overlay
 * automatically once the overlay is in view, focused and has no visibility blockers. A
 * DelayedStarter performs that start, either at once or on the supplied executor after a wait, and
 * calls onAutoStart for subclasses to override. Moving near or far, a fragment pause or a manual
 * start cancels a pending start, and losing focus clears it. Leaving the far range also
 * unregisters the overlay and removes the pause listener.
 */
package com.adobe.ayv.content.overlays;

import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.WindowLocation;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.content.delegates.ContentLifecycleDelegate;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.content.overlays.binding.OverlayBindingActionService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

    private boolean _autoStart;
    /**
     * Non-null while a start is pending or after one has run; autoStart creates no new starter
     * while it is set.
     */
    private DelayedStarter _starter;
    private int _autoStartDelay;
    private Executor _executor;

    private final CollectionContext _context;
    private final Signal.Handler<Void> _fragmentPausedHandler;

    private OverlayBindingActionService _bindingService;

    public OverlayLifecycleDelegate(IOverlayView content, boolean shouldAutoStart, int autoStartDelayMsec,
                                    CollectionContext context, Executor executor,
                                    SignalFactory signalFactory) {
        this(content, null, shouldAutoStart, autoStartDelayMsec, context, executor, signalFactory);
    }

    /**
     * For overlays that only need binding registration: auto-start is off, and with no context no
     * pause listener is added.
     */
    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService,
                                    SignalFactory signalFactory) {
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService service,
                                    boolean shouldAutoStart, int autoStartDelayMsec,
                                    CollectionContext context, Executor executor,
                                    SignalFactory signalFactory) {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);

        _bindingService = service;
        _autoStart = shouldAutoStart;
        _autoStartDelay = autoStartDelayMsec;
        _executor = executor;
        _context = context;

        if(_context != null) {
            // A fragment pause cancels a pending start unless the activity is being recreated for
            // a configuration change, such as a rotation.
            _fragmentPausedHandler = new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void unused) {
                    if (!_context.getActivity().isChangingConfigurations()) {
                        cancelAutoStart();
                    }
                }
            };

            _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
        }
        else {
            _fragmentPausedHandler = null;
        }
    }

    public void onAutoStart() {}

    @Override
    public void onInView() {
        registerWithBindingService();
        super.onInView();
        // Runs after the base class has handled onInView, so canAutoStart checks the state as it
        // stands afterwards.
        autoStart();
    }

    public void manuallyStart() {
        // This only cancels a pending automatic start; before the overlay is in view, it logs an
        // error and leaves any starter alone.
        if ( _state == IContentLifecycle.LifecycleState.IN_VIEW ) {
            cancelAutoStart();
        }
        else {
            DpsLog.e(DpsLogCategory.OVERLAYS,
                    "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW",
                    _content.getClass().getSimpleName(), _state);
        }
    }

    @Override
    public void onNear(int previousPriority, WindowLocation previousReadingLocation) {
        registerWithBindingService();
        super.onNear(previousPriority, previousReadingLocation);
        cancelAutoStart();
    }

    @Override
    public void onFar(int previousPriority, WindowLocation previousReadingLocation) {
        registerWithBindingService();
        super.onFar(previousPriority, previousReadingLocation);
        cancelAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        cancelAutoStart();
        unregisterWithBindingService();

        if(_context != null){
            _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();
        autoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        // Unlike cancelAutoStart, this drops the starter even after it has run, so a later focus
        // can start the overlay again.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean setVisible = super.removeVisibilityBlocker(blocker);
        // Removing a blocker may empty the set, the last condition canAutoStart needs, so a start
        // is tried again.
        autoStart();
        return setVisible;
    }

    protected boolean canAutoStart() {
        return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
    }

    private void autoStart() {
        if (_autoStart && _starter == null && canAutoStart()) {
            // With no delay and no executor, the start runs on this thread, so onAutoStart can be
            // called before autoStart returns.
            if ( _autoStartDelay <= 0 ) {
                _starter = new DelayedStarter(0);
                if ( _executor != null ) {
                    _executor.execute(_starter);
                }
                else {
                    _starter.run();
                }
            }
            else {
                _starter = new DelayedStarter(_autoStartDelay);
                _executor.execute(_starter);
            }
        }
    }

    protected void resetAutoStart() {
        if ( _starter != null ) {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart() {
        // _starter is cleared only when cancel reports the start had not happened. A starter that
        // already ran stays set, so autoStart cannot start the overlay again until resetAutoStart.
        if ( _starter != null && _starter.cancel() ) {
            _starter = null;
        }
    }

    private void registerWithBindingService() {
        if(_bindingService != null) {
            Article article = ((IOverlayView) _content).getArticle();
            Overlay overlay = ((IOverlayView) _content).getData();
            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if(_bindingService != null) {
            Article article = ((IOverlayView) _content).getArticle();
            Overlay overlay = ((IOverlayView) _content).getData();
            _bindingService.unregisterOverlay(article, overlay);
        }
    }

    private class DelayedStarter implements Runnable {
        private boolean _canceled = false;
        private boolean _hasStarted = false;
        private int _delay;

        public DelayedStarter(int delay) {
            super();
            _delay = delay;
        }

        @Override
        public synchronized void run() {
            if ( _delay > 0 ) {
                try {
                    // wait releases this object's monitor, so cancel can take it, set _canceled
                    // and wake the thread early; after an interrupt the checks below still decide.
                    this.wait(_delay);
                }
                catch (InterruptedException e) { }
            }
            // State and focus are checked again because either may have changed during the delay.
            if ( _canceled == false && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused ) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        /**
         * Returns true if onAutoStart has not run. Both methods are synchronized, so a cancel that
         * arrives while onAutoStart is running waits for it to finish and then returns false.
         */
        public synchronized boolean cancel() {
            _canceled = true;
            this.notifyAll();
            return _hasStarted == false;
        }
    }
}
