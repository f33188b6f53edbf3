/*
 * Turns activity lifecycle signals into app-level analytics calls. Started and resumed activities
 * go to one handler, and paused and stopped activities go to the other. A shared list of activity
 * names, guarded by synchronizing on it, holds one entry per start or resume that has no matching
 * pause or stop yet. The first entry added after the list empties sends AppStartup, and emptying
 * the list sends AppSentToBackground.
 */
package com.adobe.ayv.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.metrics.AppMetrics;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.ActivityLifecycleService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages the delivery of application-level analytics hits based on activity
 * lifecycle events.
 *
 */
@Singleton
public class AnalyticsAppEvents {

    @Inject
    AnalyticsTracker _tracker;

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    private final AtomicBoolean _shouldDispatchStartupEvent = new AtomicBoolean(true);
    private final AtomicBoolean _needsContext = new AtomicBoolean( true );
    private final List<String> _startedActivities;
    private final AppMetrics _appMetrics;

    @Inject
    public AnalyticsAppEvents() {
        // The injected fields are read just below, so this self-injection must come before the
        // signal subscriptions.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _appMetrics = new AppMetrics();
        _startedActivities = new LinkedList<String>();

        // The handler fields are initialised before this constructor body runs, even though they
        // are declared further down, so they are non-null here.
        _activityLifecycleService.getActivityStartedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityStartResumeHandler);
        _activityLifecycleService.getActivityPausedSignal().add(_activityPauseStopHandler);
        _activityLifecycleService.getActivityStoppedSignal().add(_activityPauseStopHandler);

    }

    public void activityCreated(Context applicationContext) {
        // getAndSet means only the first call on this instance sends the launch event, even if
        // several threads race.
        if( _needsContext.getAndSet( false ) == true ) {
            _tracker.trackApplicationLaunched( applicationContext );
        }
    }

    private final Signal.Handler<Activity> _activityStartResumeHandler = new Signal.Handler<Activity>() {


        @Override
        public void onDispatch(Activity activity) {
            _tracker.onActivityResume( activity );

            synchronized (_startedActivities) {
                // Start and resume each add an entry, so one visible activity usually has two. For
                // example, start A gives [A] and sends AppStartup, resume gives [A, A], pause
                // gives [A], and stop gives [] and sends AppSentToBackground.
                _startedActivities.add(activity.getLocalClassName());

                if (_shouldDispatchStartupEvent.getAndSet(false)) {
                    Map<String, Object> stateObject = _appMetrics.getMapForObject();
                    _tracker.trackAction("AppStartup", stateObject);
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityPauseStopHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(Activity activity) {
            _tracker.onActivityPause();

            synchronized (_startedActivities) {
                // remove drops only the first matching name, pairing each pause or stop with one
                // earlier start or resume.
                _startedActivities.remove(activity.getLocalClassName());
                if (_startedActivities.size() == 0) {
                    _shouldDispatchStartupEvent.set(true);
                    Map<String, Object> stateObject = _appMetrics.getMapForObject();
                    _tracker.trackAction("AppSentToBackground", stateObject);
                }
            }
        }
    };
}
