/*
 * Sets up the app once per process: onCreate stores the instance, builds the Dagger ObjectGraph
 * from ApplicationModule and injects static fields. It then starts analytics and the upgrade work
 * from that graph. Code anywhere afterwards reads the application, its resources, the resumed
 * activity and the current publication through static accessors instead of passing them around.
 * These accessors return null, or fail, until onCreate has run.
 */
package com.adobe.ayv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.adobe.ayv.analytics.AnalyticsAppEvents;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.persistence.UpgradeHelper;

import dagger.ObjectGraph;

/**
 * The application object. Builds the Dagger graph before any activity exists and holds the state
 * that the rest of the app reads statically: the application itself, the resumed activity and the
 * publication being shown.
 */
public class MainApplication extends Application {

    private static MainApplication _application = null;
    /**
     * volatile so that a value set on one thread is seen by reads on other threads; the setters
     * below do plain writes with no checks.
     */
    private static volatile Activity _currentActivity = null;
    private static volatile Publication _publication = null;
    private static volatile boolean _isFirstActivityLaunch = false;

    private ObjectGraph _applicationGraph = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first: the module's providers and the classes built while the graph is filled
        // reach the application through getApplication() and getAppContext().
        _application = this;

        // Built after _application is set; every object later taken from the graph comes from this
        // one instance held in _applicationGraph.
        _applicationGraph = ObjectGraph.create(new ApplicationModule(this));
        // Fills the static @Inject fields of the module's staticInjections classes.
        _applicationGraph.injectStatics();

        // True from each process start until setIsFirstActivityLaunch changes it.
        _isFirstActivityLaunch = true;

        // Built now so its activity lifecycle handlers are registered before the first activity
        // starts, then told about the launch.
        _applicationGraph.get(AnalyticsAppEvents.class).activityCreated(this);
        // Records this version and queues the cleanups an upgrade needs; the file work runs in
        // the background.
        _applicationGraph.get(UpgradeHelper.class).upgradeViewer();
    }

    /**
     * The graph built in onCreate; null before onCreate has run.
     */
    public ObjectGraph getApplicationGraph() {
        return _applicationGraph;
    }

    public static MainApplication getApplication() {
        return _application;
    }

    /**
     * The application itself, as a Context (never an activity).
     */
    public static Context getAppContext() {
        return _application;
    }

    public static String getResourceString(int resId) {
        // Before onCreate has run, _application is null and this throws NullPointerException.
        return _application.getResources().getString(resId);
    }

    /**
     * The resumed activity, or null when none is resumed (DpsActivity keeps this up to date).
     */
    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity activity) {
        _currentActivity = activity;
    }

    /**
     * The publication whose content is shown, or null before one has been loaded.
     */
    public static Publication getPublication() {
        return _publication;
    }

    public static void setPublication(Publication publication) {
        _publication = publication;
    }

    public static boolean getIsFirstActivityLaunch() {
        return _isFirstActivityLaunch;
    }

    public static void setIsFirstActivityLaunch(boolean isFirstActivityLaunch) {
        _isFirstActivityLaunch = isFirstActivityLaunch;
    }
}
