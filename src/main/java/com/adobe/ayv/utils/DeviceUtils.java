/*
 * Answers device and environment questions for the rest of the app, mostly by reading the
 * application context from MainApplication. It reports display size and orientation, memory
 * figures, navigation and status bar metrics, app version strings, user and accessibility state,
 * and it applies the configured screen orientation to an activity. Resources, AnalyticsTracker and
 * SettingsService are field-injected, so calls that use _analyticsTracker or _settingsService need
 * members injection to have run first. Several answers come from whatever the current activity or
 * display state is, so they can change between calls.
 */
package com.adobe.ayv.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.analytics.AnalyticsTracker;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.enums.Orientation;

import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils {

    @Inject
    Resources _resources;

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    SettingsService _settingsService;

    private MemoryProfile _memoryProfile = null;
    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;

    @Inject
    public DeviceUtils() {

    }

    /**
     * Delegates to the analytics tracker, so the id stays whatever that tracker reports.
     */
    public synchronized String getDeviceId() {
        // Just use the analytics tracking identifier for device id
        return _analyticsTracker.getTrackingIdentifier();
    }

    public boolean isTablet() {

        // Reads a boolean resource, so the answer comes from whichever resource qualifier matches
        // the device configuration.
        return MainApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);
    }

    public String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = android.os.Build.MODEL.toLowerCase(Locale.US);
        // Avoids repeating the maker: with manufacturer "maker", model "maker tab" gives "maker
        // tab" and model "tab" gives "maker tab". Both parts are lowercased first.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public float getDeviceDensity() {

        float density = MainApplication.getAppContext().getResources().getDisplayMetrics().density;
        return density;
    }

    public Orientation getCurrentOrientation() {
        Dimension dim = getUsableScreenDimensions();
        // Uses the current display metrics, so it follows rotation. A square display (width equal
        // to height) counts as PORTRAIT.
        return dim.width > dim.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    public void setOrientationFromAppSettings(Activity activity) {

        String orientationName;

        // Tablets and phones read separate settings keys.
        if (isTablet()) {
            orientationName = _settingsService.getString("ScreenOrientation/Tablet");
        } else {
            orientationName = _settingsService.getString("ScreenOrientation/Phone");
        }

        // Only a value matching LANDSCAPE's string form, ignoring case, gives landscape. Any other
        // value, including null, gives user portrait.
        if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientationName)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
    }

    public String getMarketingVersion() {

        // Stays empty if the package lookup fails, so callers can get "" and never null from this
        // path.
        String clientVersion = "";

        try {
            clientVersion = MainApplication.getAppContext().getPackageManager()
                    .getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }

        return clientVersion;
    }

    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    public String getClientVersion() {

        // Returns a fixed string built into the class. Unlike getMarketingVersion, it does not
        // read the package info.
        String version = "2015.4.0 (f5be512)";
        return version;
    }

    public Dimension getUsableScreenDimensions() {

        WindowManager wm = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        // Takes its size from the default display's current metrics, in pixels, with width and
        // height swapping when the device rotates.
        display.getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Dimension screenSize = new Dimension(width, height);

        return screenSize;
    }

    public int getMaxMemory() {

        Runtime runtime = Runtime.getRuntime();
        // Converts bytes to MB with integer division: a maxMemory of 268,435,456 bytes gives 256.
        int max_memory = (int) (runtime.maxMemory() / 1024 / 1024);

        ActivityManager am = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getLargeMemoryClass();

        // Stay within both the large memory class and the VM heap limit (in MB)
        int effectiveMaxMemory = Math.max(0, Math.min(memoryClass, max_memory));
        return effectiveMaxMemory;
    }

    /**
     * Get the amount of memory that is currently being allocated by the VM.
     */
    public int getCurrentMemoryUsage() {
        // Computes heap in use in bytes (total minus free), unlike getMaxMemory which reports MB.
        long maxMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long currentMemory = maxMemory - freeMemory;
        return (int) currentMemory;
    }

    /**
     * @return true if the current user is the first or primary user.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isPrimaryUser() {

        // Stays true on API levels below JELLY_BEAN_MR1 or when no UserManager is returned.
        // Otherwise, only a user serial number of 0 counts as primary.
        boolean isPrimary = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            if (userManager != null)
                isPrimary = (userManager.getSerialNumberForUser(android.os.Process.myUserHandle()) == 0);
        }

        return isPrimary;
    }

    public String getEnv(String name) {
        return System.getenv(name);
    }

    public boolean hasSoftNavigationBar() {
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        // Assumes an on-screen bar only when the device reports neither a hardware back key nor a
        // hardware home key.
        boolean hasSoftNavBar = !hasBackKey && !hasHomeKey;
        return hasSoftNavBar;
    }

    /**
     * Get the soft nav bar height
     *
     * @return soft nav bar height
     */
    public int getSoftNavigationBarHeight() {

        int result = 0;
        boolean hasMenuKey = ViewConfiguration.get(MainApplication.getAppContext()).hasPermanentMenuKey();

        // A permanent menu key always gives 0. Otherwise the height comes from the platform's
        // navigation_bar_height dimension, and stays 0 if that resource is not found.
        if (!hasMenuKey) {
            Resources resources = MainApplication.getAppContext().getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    public boolean isNavigationBarRightOfContent() {
        boolean isRightOfContent = false;

        // Returns false when no activity is registered as current. Otherwise it compares the decor
        // view's right edge with the visible frame's right edge: 1920 against 1794 means a bar
        // occupies the right side.
        if (MainApplication.getCurrentActivity() != null) {
            Rect rect = new Rect();
            ViewGroup container = (ViewGroup) MainApplication.getCurrentActivity().getWindow().getDecorView();
            container.getWindowVisibleDisplayFrame(rect);
            int barRight = container.getRight();
            int usableRight = rect.right;
            isRightOfContent = barRight > usableRight;
        }
        return isRightOfContent;
    }

    /**
     * Get the height of the status bar
     *
     * @return status bar height
     */
    public int getStatusBarHeight() {

        int result = 0;
        Resources resources = MainApplication.getAppContext().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

        // getIdentifier returns 0 when the platform resource is missing, and in that case the
        // height stays 0.
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public int getActionBarHeight(Activity activity) {
        final TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(
                new int[]{R.attr.actionBarSize});
        // Reads index 0 of the one-attribute array and defaults to 0 if the theme lacks
        // actionBarSize. recycle() must follow, and the array must not be used after it.
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return actionBarHeight;
    }

    public boolean isImmersiveModeEnabled() {
        // True only when the device has a soft navigation bar and runs API 19 (KITKAT) or later.
        return hasSoftNavigationBar() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Get the AccessibilityManager
     *
     * @return AccessibilityManager
     */
    public AccessibilityManager getAccessibilityManager() {
        AccessibilityManager am = (AccessibilityManager) MainApplication.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am;
    }

    /**
     * Is the talk back service enabled and is it in explorer mode?
     *
     * @return true if talkback is enabled, false otherwise
     */
    public boolean isTalkbackEnabled() {

        // Requires both general accessibility and touch exploration to be on. The manager is
        // fetched once for each check.
        return getAccessibilityManager().isEnabled() && getAccessibilityManager().isTouchExplorationEnabled();
    }

    /**
     * Each profile holds a memory ceiling in MB. HIGH uses Integer.MAX_VALUE, so it has no upper
     * bound.
     */
    public enum MemoryProfile {

        LOW(180),
        MEDIUM(240),
        HIGH(Integer.MAX_VALUE);

        private final int _maxMemoryMB;

        private MemoryProfile(int maxMemoryMB) {
            _maxMemoryMB = maxMemoryMB;
        }
    }
}
