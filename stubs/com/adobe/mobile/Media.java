/*
 * Stand-in for the analytics SDK's Media tracking (the SDK is not served). It logs every media
 * event it is given (open, play, stop, close) with the privacy status at that time, and sends
 * nothing.
 */
package com.adobe.mobile;

import android.util.Log;

public final class Media {
    private static final String TAG = "MobileStandIn";

    /**
     * The SDK's media callback; the app passes null.
     */
    public interface MediaCallback<T> {
        void call(T item);
    }

    private Media() {
    }

    public static MediaSettings settingsWith(final String name, final double length, final String playerName, final String playerId) {
        final MediaSettings settings = new MediaSettings();
        settings.name = name;
        settings.length = length;
        settings.playerName = playerName;
        settings.playerID = playerId;
        return settings;
    }

    /**
     * In this stub, the callback is ignored and nothing is tracked, whereas the SDK starts
     * tracking the media item.
     */
    public static void open(final MediaSettings settings, final MediaCallback<?> callback) {
        record("open", settings != null ? settings.name : null, 0);
    }

    public static void play(final String name, final double offset) {
        record("play", name, offset);
    }

    public static void stop(final String name, final double offset) {
        record("stop", name, offset);
    }

    public static void close(final String name) {
        record("close", name, 0);
    }

    private static void record(final String type, final String name, final double offset) {
        Log.d(TAG, "Media " + type + " " + name + " @" + offset + " (" + Config.getPrivacyStatus() + ")");
    }
}
