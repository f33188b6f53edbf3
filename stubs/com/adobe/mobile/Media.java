/*
 * Stand-in for the analytics SDK's Media tracking (the SDK is not served). It keeps every media
 * event it is given (open, play, stop, close), in order, with the privacy status at that time,
 * so a test can read them back; it logs them and sends nothing.
 */
package com.adobe.mobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Media {
    private static final String TAG = "MobileStandIn";

    /**
     * The SDK's media callback; the app passes null.
     */
    public interface MediaCallback<T> {
        void call(T item);
    }

    /**
     * One media event: its type ("open", "play", "stop", "close"), the media name and the offset in
     * seconds (0 for open and close).
     */
    public static final class Event {
        public final String type;
        public final String name;
        public final double offset;
        public final MobilePrivacyStatus privacyStatus;

        Event(final String type, final String name, final double offset) {
            this.type = type;
            this.privacyStatus = Config.getPrivacyStatus();
            this.name = name;
            this.offset = offset;
        }

        @Override
        public String toString() {
            return type + " " + name + " @" + offset + " (" + privacyStatus + ")";
        }
    }

    private static final List<Event> _events = new ArrayList<Event>();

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

    public static void open(final MediaSettings settings, final MediaCallback<?> callback) {
        record(new Event("open", settings != null ? settings.name : null, 0));
    }

    public static void play(final String name, final double offset) {
        record(new Event("play", name, offset));
    }

    public static void stop(final String name, final double offset) {
        record(new Event("stop", name, offset));
    }

    public static void close(final String name) {
        record(new Event("close", name, 0));
    }

    public static List<Event> getEvents() {
        synchronized (_events) {
            return new ArrayList<Event>(_events);
        }
    }

    public static void clearEvents() {
        synchronized (_events) {
            _events.clear();
        }
    }

    private static void record(final Event event) {
        synchronized (_events) {
            _events.add(event);
        }
        Log.d(TAG, "Media " + event);
    }
}
