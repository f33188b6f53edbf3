package com.adobe.ayv.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.AudioOverlay;
import com.adobe.ayv.collectionview.CollectionFragment;
import com.adobe.ayv.collectionview.model.VideoOverlayViewModel;
import com.adobe.ayv.content.delegates.IPlayable;
import com.adobe.ayv.content.overlays.AudioPlayable;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A broadcast receiver handling audio-becoming-noisy and media-button intents. It is passed to the
 * remote control client registration.
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {

    @Inject
    MediaUtils _mediaUtils;

    // The playable content currently focused in the foreground.
    private IPlayableContent _foregroundPlayable;

    // The sole unique background playable instance, if exists.
    private static AudioPlayable _backgroundAudioPlayable = null;

    // A reference to the remote control client to enable rendering audio playback info.
    private RemoteControlClient _backgroundAudioRemoteControlClient;

    // This is the collection fragment that holds onto foreground playable instances.
    // Used to listen for pause events and stop foreground playback.
    private CollectionFragment _fragment;

    /**
     * Only the fullscreen overlay accessors are synchronized; the other fields are not guarded.
     */
    private VideoOverlayViewModel _fullscreenVideoOverlay;

    // ==================================================
    // CallBack defs
    // ===================

    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {

        @Override
        public void onPlayStateChange(IPlayableContent content, IPlayable.PlayState playState) {
            // The identity check ignores callbacks from any playable other than the current
            // background one.
            if (MediaPlaybackManager._backgroundAudioPlayable == content) {
                // Updates the background audio notification.
                _mediaUtils.startBackgroundAudioService(MediaPlaybackManager._backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

                if (_backgroundAudioRemoteControlClient != null) {
                    // Every state other than PLAYING is reported as paused.
                    _backgroundAudioRemoteControlClient.setPlaybackState((playState == IPlayable.PlayState.PLAYING) ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void aVoid) {
            // Nothing stops on configuration changes or without an activity. The reference is
            // cleared only when the activity finishes.
            if (_fragment.getActivity() == null || _fragment.getActivity().isChangingConfigurations() || _foregroundPlayable == null) {
                return;
            }

            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();

            if (_fragment.getActivity().isFinishing()) {
                _foregroundPlayable = null;
            }
        }
    };

    @Inject
    public MediaPlaybackManager() {
        _foregroundPlayable = null;
        _backgroundAudioRemoteControlClient = null;
        _fragment = null;
        _fullscreenVideoOverlay = null;

        // Inject only when the application exists. Otherwise _mediaUtils stays null until
        // injectMembers runs.
        Context context = MainApplication.getApplication();
        if (context != null) {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
    }

    /*
     * VideoOverlay Extension
     */
    public synchronized void setFullscreenVideoOverlay(final VideoOverlayViewModel model) {
        _fullscreenVideoOverlay = model;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    /**
     * This needs to be called when the user focuses (interacts with) a particular Playable content.
     * Setting a new foreground playable also stops the background audio playable.
     */
    public void setFocusContent(IPlayableContent foregroundPlayable, CollectionFragment collectionFragment) {
        // Same playable: no-op, and the fragment is not updated either.
        if (this._foregroundPlayable != foregroundPlayable) {

            // The old foreground is always stopped. The background is stopped only for a non-null
            // new playable. stopPlayables nulls the field before it is reassigned.
            stopPlayables(foregroundPlayable != null, true); // need to stop old foreground playable if we're playing a new one
            this._foregroundPlayable = foregroundPlayable;

            if (_fragment != collectionFragment) {
                if (_fragment != null) {
                    _fragment.getPausedSignal().remove(_fragmentPausedHandler);
                }

                if (collectionFragment != null) {
                    _fragment = collectionFragment;
                    _fragment.getPausedSignal().add(_fragmentPausedHandler);
                }
            }
        }
    }

    public void setBackgroundAudioPlayable(AudioPlayable newBackgroundAudioPlayable) {
        // The old background is always stopped. The foreground is stopped only when a new
        // background playable is set.
        if (_backgroundAudioPlayable != newBackgroundAudioPlayable) {
            // Stop the old background playable, and the foreground one if a new background playable is set.
            stopPlayables(true, (newBackgroundAudioPlayable != null));

            // This is the "original" background playable from here.
            if (_backgroundAudioPlayable != null) {
                // Detached first so the old playable no longer updates the notification or remote
                // client.
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            _backgroundAudioPlayable = newBackgroundAudioPlayable;

            // This represents the "listenable" background playable.
            if (_backgroundAudioPlayable != null) {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);

                // Force a "State Changed" just to set initial states of buttons
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }
        }

        // Runs even when the playable is unchanged, so each call registers the client again and
        // rewrites its metadata.
        if (_backgroundAudioPlayable != null) {
            // Registers to listen for media button events and to render playback info
            // through the remote control client.
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            String strPlayerVersion = _backgroundAudioPlayable.getDisplaySubtext();

            // editMetadata(true) starts from empty metadata. The display subtext fills author,
            // artist and album.
            RemoteControlClient.MetadataEditor editor = _backgroundAudioRemoteControlClient.editMetadata(true)
                .putString(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                .putString(android.media.MediaMetadataRetriever.METADATA_KEY_AUTHOR, strPlayerVersion)
                .putString(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, strPlayerVersion)
                .putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, strPlayerVersion)
                .putLong(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());

            editor.apply();
            // Reported as playing regardless of the playable's actual state.
            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        } else if (_backgroundAudioRemoteControlClient != null) {
            // The client is unregistered only once no background playable remains.
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }
    }

    public IPlayableContent getFocusContent() {
        return _foregroundPlayable;
    }

    /**
     * Stops the background and/or foreground playback as requested.
     */
    private void stopPlayables(boolean stopBackground, boolean stopForeground) {
        // Pause always comes before release. The background reference is kept.
        if (_backgroundAudioPlayable != null && stopBackground) {
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        if (_foregroundPlayable != null && stopForeground) {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    /**
     * Returns the sole instance of the background audio playable. This instance may
     * be NULL.
     */
    public AudioPlayable getBackgroundAudioPlayable() {
        return _backgroundAudioPlayable;
    }

    /**
     * Resets and releases the foreground playable so a user can't hear it any more.
     */
    public void onFocusEntityChanged() {
        // Uses reset instead of pause. The fragment handler stays registered.
        if (_foregroundPlayable != null) {
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Read for every intent, but dereferenced only in the media-button branch.
        KeyEvent eventData = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
            // Audio output is about to change; pause foreground audio.
            if (_foregroundPlayable instanceof AudioPlayable) {
                IPlayable playableContent = _foregroundPlayable.getPlayDelegate();

                AudioOverlay audio = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", audio.id);
                playableContent.pause();
            }

            // Pause background audio as well.
            if (_backgroundAudioPlayable != null) {
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
                _backgroundAudioPlayable.getPlayDelegate().pause();
            }
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            // Only key-up is handled, so one press triggers one action. Buttons are ignored
            // without background audio.
            if (_backgroundAudioPlayable != null && eventData.getAction() == KeyEvent.ACTION_UP) {
                String strEventAction = null;

                switch (eventData.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        strEventAction = "TOGGLE_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        strEventAction = "PLAY_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        strEventAction = "PAUSE_BACKGROUND_AUDIO";
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        strEventAction = "STOP_BACKGROUND_AUDIO";
                        break;
                }

                // Any other key code is ignored.
                if (strEventAction != null) {
                    _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, strEventAction);
                }
            }
        }
    }
}
