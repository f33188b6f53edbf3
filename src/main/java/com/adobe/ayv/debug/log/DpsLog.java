/*
 * Static logging front end over android.util.Log. Each method first checks the category's enabled
 * flag, then formats the message with createFormattedString and writes it under the category's
 * tag. An UnknownHostException is wrapped in DpsUnknownHostException before it is passed to Log.
 * toast also shows the message on screen through the application context. getName is a separate
 * helper that picks a display label for an entity.
 */
package com.adobe.ayv.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.model.Entity;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Provides logging functionality that can be enabled or disabled per {@link DpsLogCategory}.
 * It should be used as a wrapper around android.util.Log methods. Instead of using
 * <code>Log.d("TAG", "Debug message")</code>, use <code>DpsLog.d(DpsLogCategory.LIBRARY, "Debug message")</code>
 */
public final class DpsLog {

    public static void d(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
        if (category.isEnabled()) {
        }

    }

    public static void e(final DpsLogCategory category, final Throwable throwable, final String formatString, final Object... formatStringArgs) {
        if (category.isEnabled()) {
            // Android's Log leaves out the stack trace when an UnknownHostException is in a
            // throwable's cause chain. The wrapper reports no cause but prints the wrapped
            // exception's trace itself, so the trace still reaches the log.
            if (throwable instanceof UnknownHostException) {
                Log.e(category.getTag(), createFormattedString(formatString, formatStringArgs), new DpsUnknownHostException(
                        (UnknownHostException) throwable));
            } else {
                Log.e(category.getTag(), createFormattedString(formatString, formatStringArgs), throwable);
            }
        }
    }

    public static void e(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(formatString, formatStringArgs));
        }
    }

    public static void e(final DpsLogCategory category, final Throwable throwable) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                // An empty message is passed because this overload takes no format string.
                Log.e(category.getTag(), "", new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.e(category.getTag(), "", throwable);
            }

        }
    }

    public static void i(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(formatString, formatStringArgs));
        }
    }

    public static void v(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
        if (category.isEnabled()) {
        }
    }

    public static void w(final DpsLogCategory category, final Throwable throwable, final String formatString, final Object... formatStringArgs) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                Log.w(category.getTag(), createFormattedString(formatString, formatStringArgs), new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.w(category.getTag(), createFormattedString(formatString, formatStringArgs), throwable);
            }
        }
    }

    public static void w(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(formatString, formatStringArgs));
        }
    }

    public static void w(final DpsLogCategory category, final Throwable throwable) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.w(category.getTag(), throwable);
            }
        }
    }

    public static void wtf(final DpsLogCategory category, final Throwable throwable, final String formatString, final Object... formatStringArgs) {
        if (category.isEnabled()) {
            if (throwable instanceof UnknownHostException) {
                Log.wtf(category.getTag(), createFormattedString(formatString, formatStringArgs), new DpsUnknownHostException((UnknownHostException) throwable));
            } else {
                Log.wtf(category.getTag(), createFormattedString(formatString, formatStringArgs), throwable);
            }
        }
    }

    //Logs to the LogCat and also updates the toast with the same message
    public static void toast(final DpsLogCategory category, final String formatString, final Object... formatStringArgs) {
        // Unlike the other methods, this one accepts a null category and simply logs nothing for
        // it.
        if (category != null && category.isEnabled()) {
            String stringToLog = null;
            if (formatString != null) {
                stringToLog = createFormattedString(formatString, formatStringArgs);
            }
            // The warning is written even when formatString is null, but the toast only appears
            // when there is a message to show.
            Log.w(category.getTag(), stringToLog);
            if (stringToLog != null) {
                // Toast.makeText needs a thread with a Looper, usually the main thread, so callers
                // must invoke toast from such a thread.
                Toast.makeText(MainApplication.getAppContext(), stringToLog, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static String createFormattedString(final String formatString, final Object... formatStringArgs) {
        String formattedString = null;
        try {
            // Locale.US keeps formatting independent of the device locale; for example, %.2f
            // always uses a dot as the decimal separator.
            formattedString = String.format(Locale.US, formatString, formatStringArgs);
        } catch (final Exception e) {
            // Formatting errors never reach the caller. A mismatched pattern such as "%d" with a
            // String argument, or a null pattern, yields the exception's toString as the message
            // instead.
            formattedString = e.toString();
        }
        return formattedString;
    }

    /**
     * Private, so no instances can be created from outside; every member is static.
     */
    private DpsLog() {
    }

    /**
     * Returns the entity's name, or its entity id when the name is null; an empty name is still
     * returned as it is.
     */
    public static String getName(final Entity<?> entity) {
        return entity.getName() != null
                ? entity.getName()
                : entity.getEntityId();
    }

}
