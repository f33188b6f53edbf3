/*
 * Turns the Android activity lifecycle callbacks into signals that other code can subscribe to.
 * The constructor registers an inner listener on the application and creates one signal per
 * lifecycle event from the SignalFactory. Each callback then dispatches on the matching signal,
 * sending either the affected activity or an ActivityBundle that pairs the activity with its
 * Bundle. Only the started, resumed, paused and stopped signals are exposed through getters.
 */
package com.adobe.ayv.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService {
	// PRIVATE MEMBERS
	private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
	private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
	private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

	// CONSTRUCTOR
	@Inject
	public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {
		// Register the activity lifecycle callback listener
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

		// The fields are final, so these signals are fixed for the service's lifetime and
		// subscribers may keep the references the getters return.
		_activityCreatedSignal = signalFactory.createSignal();
		_activityStartedSignal = signalFactory.createSignal();
		_activityResumedSignal = signalFactory.createSignal();
		_activityPostResumedSignal = signalFactory.createSignal();
		_activityPausedSignal = signalFactory.createSignal();
		_activityStoppedSignal = signalFactory.createSignal();
		_activitySaveInstanceStateSignal = signalFactory.createSignal();
		_activityDestroyedSignal = signalFactory.createSignal();
	}

	// PUBLIC METHODS
	public Signal<Activity> getActivityStartedSignal() {
		return _activityStartedSignal;
	}

	public Signal<Activity> getActivityResumedSignal() {
		return _activityResumedSignal;
	}

	public Signal<Activity> getActivityPausedSignal() {
		return _activityPausedSignal;
	}

	public Signal<Activity> getActivityStoppedSignal() {
		return _activityStoppedSignal;
	}

	// LIFECYCLE LISTENER
	private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// Created and save-instance-state events carry a Bundle as well, so they are wrapped
			// in an ActivityBundle instead of sending the activity alone; savedInstanceState may
			// be null for an activity started fresh.
			_activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
		}

		@Override
		public void onActivityStarted(Activity activity) {
			_activityStartedSignal.dispatch(activity);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// Resumed and post-resumed both fire from this one callback with the same activity,
			// and the post-resumed dispatch begins only after the resumed dispatch call returns.
			_activityResumedSignal.dispatch(activity);

			// The post resume signal is dispatched from the resume event as well.
			_activityPostResumedSignal.dispatch(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			_activityPausedSignal.dispatch(activity);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			_activityStoppedSignal.dispatch(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			_activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			_activityDestroyedSignal.dispatch(activity);
		}
	}

	/**
	 * Immutable pair used as the payload of the created and save-instance-state signals; bundle is
	 * the Bundle Android passed to that callback.
	 */
	public static class ActivityBundle {
		public final Activity activity;
		public final Bundle bundle;

		public ActivityBundle(Activity activity, Bundle bundle) {
			this.activity = activity;
			this.bundle = bundle;
		}
	}
}
