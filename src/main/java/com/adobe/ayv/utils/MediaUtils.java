/*
 * Wraps the system AudioManager to register media-button handling and a remote control client that
 * sends play, pause and stop to a receiver class. It also hands out fresh MediaPlayer instances
 * and starts the background audio service with an explicit intent. The app context from
 * MainApplication is used throughout, so it must exist before the first instance is built.
 * registerRemoteControlClient registers the media-button receiver itself before it builds the
 * client, so callers need only that one call.
 */
package com.adobe.ayv.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.content.overlays.AudioPlayable;
import com.adobe.ayv.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {

    /**
     * Looked up once in the constructor and shared by every register and unregister call.
     */
    private final AudioManager _audioManager;

    @Inject
    public MediaUtils() {
        Context context = MainApplication.getAppContext();
        _audioManager = (AudioManager) context.getSystemService(Context
                .AUDIO_SERVICE);
    }

    public void registerMediaButtonEventReceiver(BroadcastReceiver
            broadcastReceiver) {
        // Only the runtime class name of the receiver is used, so the system addresses the
        // component and not the instance passed in.
        ComponentName happyDaysComponentName = new ComponentName(
                MainApplication.getAppContext().getPackageName(),
                broadcastReceiver.getClass().getName());
        this._audioManager.registerMediaButtonEventReceiver
                (happyDaysComponentName);
    }

    public RemoteControlClient registerRemoteControlClient
            (BroadcastReceiver broadcastReceiver) {
        // Runs first so the same receiver component gets media-button events before the client is
        // attached.
        registerMediaButtonEventReceiver(broadcastReceiver);

        ComponentName remoteControlResponder = new ComponentName(
                MainApplication.getAppContext().getPackageName(),
                broadcastReceiver.getClass().getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(remoteControlResponder);
        // Request code 0 and the same component intent on every call, so repeated calls match the
        // same broadcast PendingIntent.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast
                (MainApplication.getAppContext(), 0, mediaButtonIntent, 0);

        final RemoteControlClient remoteControlClient = new
                RemoteControlClient(mediaPendingIntent);
        this._audioManager.registerRemoteControlClient(remoteControlClient);

        // Only play, pause and stop are advertised, so other transport buttons are not shown for
        // this client.
        remoteControlClient.setTransportControlFlags
                (RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        // The caller keeps this client and must pass it to unregisterRemoteControlClient later.
        return remoteControlClient;
    }

    public void unregisterRemoteControlClient(RemoteControlClient
            remoteControlClient) {
        this._audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    public AudioManager getAudioManager() {
        return this._audioManager;
    }

    /**
     * Builds a new player on each call; the caller owns it and must release it.
     */
    public MediaPlayer getMediaPlayer() {
        return new MediaPlayer();
    }

    public void startBackgroundAudioService(AudioPlayable mediaController, String
            extraMediaAction) {
        // The caller's string becomes the intent action, which tells the service what to do.
        Intent mediaIntent = new Intent(extraMediaAction);
        // String.valueOf turns a null uri into the text "null" rather than leaving the extra out.
        mediaIntent.putExtra("playable_uri",
                String.valueOf(mediaController.getAudioOverlay().uri));
        // Explicit package and class names route the intent straight to BackgroundAudioService.
        mediaIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService
                .CLASS_NAME);
        MainApplication.getAppContext().startService(mediaIntent);
    }
}
