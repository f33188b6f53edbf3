/*
 * Runs as a started, unbound Service that applies commands to the MediaPlaybackManager's
 * background AudioPlayable and keeps one notification in step with its play state. Each command
 * Intent carries the playable's uri, and onStartCommand checks it against the current background
 * playable. It then changes the play state through the playable's IPlayable delegate and rebuilds
 * the notification. The notification's buttons are PendingIntents that come back into
 * onStartCommand. Stopping, or finding no background playable, clears the notification and stops
 * the service; onCreate must inject both fields before any command is handled.
 */
package com.adobe.ayv.content.overlays;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.content.MediaPlaybackManager;
import com.adobe.ayv.content.delegates.IPlayable;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * Carries out the commands for the background audio playable of the MediaPlaybackManager (toggle,
 * play, pause, stop, notification update) and shows its notification with play/pause and stop
 * buttons. Each command names the playable by its uri; a command for another playable is dropped.
 */
public class BackgroundAudioService extends Service {
    /**
     * Used with CLASS_NAME to make the notification's intents explicit, aimed at this service.
     */
    public static final String PACKAGE_NAME = "com.adobe.ayv";
    public static final String CLASS_NAME = BackgroundAudioService.class.getName();

    static final String EXTRA_PLAYABLE_URI = "playable_uri";
    static final String ACTION_UPDATE = "UPDATE_BACKGROUND_AUDIO_NOTIFICATION";
    static final String ACTION_TOGGLE = "TOGGLE_BACKGROUND_AUDIO";
    static final String ACTION_PLAY = "PLAY_BACKGROUND_AUDIO";
    static final String ACTION_PAUSE = "PAUSE_BACKGROUND_AUDIO";
    static final String ACTION_STOP = "STOP_BACKGROUND_AUDIO";

    /**
     * A fixed id, so every showNotification replaces the same notification and cancelNotification
     * removes it.
     */
    private static final int NOTIFICATION_ID = 0x0a0d10;
    private static final String CHANNEL_ID = "background_audio";

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    OverlayFactory _overlayFactory;

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection happens here, before onStartCommand reads both fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final AudioPlayable playable = _mediaManager.getBackgroundAudioPlayable();
        // With no background playable there is nothing to show, so a command left over from an old
        // notification ends the service here.
        if (playable == null) {
            cancelNotification();
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A null intent or an old notification's uri is dropped without stopping the service or
        // touching the notification. uriOf never returns null, so a missing extra only makes
        // equals false.
        if (intent == null || !uriOf(playable).equals(intent.getStringExtra(EXTRA_PLAYABLE_URI))) {
            DpsLog.d(DpsLogCategory.AUDIO, "BackgroundAudioService drops a command for another playable");
            return START_NOT_STICKY;
        }

        final IPlayable delegate = playable.getPlayDelegate();
        final String action = intent.getAction();
        if (ACTION_TOGGLE.equals(action)) {
            // Toggle reads the current state, so one notification button serves as both play and
            // pause.
            if (delegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                delegate.pause();
            } else {
                delegate.play();
            }
        } else if (ACTION_PLAY.equals(action)) {
            delegate.play();
        } else if (ACTION_PAUSE.equals(action)) {
            delegate.pause();
        } else if (ACTION_STOP.equals(action)) {
            // Clearing the background playable pauses and releases it.
            _mediaManager.setBackgroundAudioPlayable(null);
            cancelNotification();
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Any other action, ACTION_UPDATE included, only redraws the notification with the current
        // state.
        showNotification(playable);
        // With START_NOT_STICKY the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The notification is removed whenever the service ends.
        cancelNotification();
        super.onDestroy();
    }

    private void showNotification(AudioPlayable playable) {
        final boolean playing = playable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING;

        // Fresh RemoteViews are filled on each call, so text, icon and both buttons always reflect
        // the playable passed in.
        final RemoteViews views = _overlayFactory.getViewForAudioNotification();
        views.setTextViewText(R.id.audio_notification_title, playable.getDisplayTitle());
        views.setTextViewText(R.id.audio_notification_subtext, playable.getDisplaySubtext());
        views.setImageViewResource(R.id.audio_notification_toggle,
                playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        views.setOnClickPendingIntent(R.id.audio_notification_toggle, commandIntent(playable, ACTION_TOGGLE, 1));
        views.setOnClickPendingIntent(R.id.audio_notification_stop, commandIntent(playable, ACTION_STOP, 2));

        // Ongoing means it cannot be swiped away while playing, but it can once paused.
        // OnlyAlertOnce keeps the update on each state change from alerting again.
        final NotificationCompat.Builder builder = _overlayFactory.getBuilderForAudioNotification(this)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContent(views)
                .setOngoing(playing)
                .setOnlyAlertOnce(true);

        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating the same id again keeps a single channel,
        // and low importance shows it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private PendingIntent commandIntent(AudioPlayable playable, String action, int requestCode) {
        final Intent intent = new Intent(action);
        intent.setClassName(PACKAGE_NAME, CLASS_NAME);
        intent.putExtra(EXTRA_PLAYABLE_URI, uriOf(playable));
        // FLAG_IMMUTABLE exists only from API 23, so older versions get 0.
        final int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Distinct request codes keep the toggle and stop intents apart, and FLAG_UPDATE_CURRENT
        // writes the current playable's uri into an existing PendingIntent instead of keeping the
        // old one.
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable);
    }

    /**
     * The key that MediaUtils.startBackgroundAudioService writes into each command.
     */
    private static String uriOf(AudioPlayable playable) {
        // String.valueOf turns a null uri into text rather than throwing.
        return String.valueOf(playable.getAudioOverlay().uri);
    }
}
