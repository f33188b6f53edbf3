/*
 * Plays one audio overlay's uri through a MediaPlayer that is created lazily on the first play()
 * and driven by the PlayDelegate. The PlayDelegate keeps the play state in ContentPlayDelegate and
 * moves the player to match it. Because prepareAsync finishes later, the state is recorded first,
 * and onPrepared starts the player only if the state is still PLAYING. A pause or reset made
 * during preparation therefore wins. _player and _prepared are shared by the delegate and the
 * player listeners, and changes reach the view through _stateChangedCallback.
 */
package com.adobe.ayv.content.overlays;

import android.media.MediaPlayer;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.AudioOverlay;
import com.adobe.ayv.content.IPlayableContent;
import com.adobe.ayv.content.delegates.ContentPlayDelegate;
import com.adobe.ayv.content.delegates.IPlayable;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.utils.MediaUtils;

/**
 * The playback of one audio overlay. It owns a MediaPlayer, made on the first play and freed on
 * release, so it can outlive its view as the background playable of the MediaPlaybackManager.
 * Call it on the main thread.
 */
public class AudioPlayable implements IPlayableContent {
    private final AudioOverlay _overlay;
    private final Article _article;
    private final MediaUtils _mediaUtils;
    private final PlayDelegate _playDelegate;

    /**
     * Null until the first play and again after release; a new player is made only while this is
     * null.
     */
    private MediaPlayer _player;
    /**
     * True only from onPrepared of the current player until its release; until then start, pause,
     * seekTo and getDuration are never called on it.
     */
    private boolean _prepared;
    // The play delegate has one listener, which the MediaPlaybackManager takes; the view that shows
    // this playable's button is told here instead.
    private Runnable _stateChangedCallback;

    public AudioPlayable(AudioOverlay overlay, Article article, MediaUtils mediaUtils) {
        _overlay = overlay;
        _article = article;
        _mediaUtils = mediaUtils;
        _playDelegate = new PlayDelegate();
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    public AudioOverlay getAudioOverlay() {
        return _overlay;
    }

    public String getDisplayTitle() {
        // Title and author supply the background notification text; both are null when there is no
        // article.
        return _article != null ? _article.getTitle() : null;
    }

    public String getDisplaySubtext() {
        return _article != null ? _article.getAuthor() : null;
    }

    /**
     * Runs the callback (on the calling thread) after each play state change; null removes it.
     */
    void setStateChangedCallback(Runnable callback) {
        _stateChangedCallback = callback;
    }

    /**
     * Passes changed straight back, so the overrides can return super's result and still tell the
     * view; the callback runs only when the state really moved.
     */
    private boolean notifyStateChanged(boolean changed) {
        if (changed && _stateChangedCallback != null) {
            _stateChangedCallback.run();
        }
        return changed;
    }

    /**
     * Duration in ms, 0 until the player has prepared.
     */
    public long getDuration() {
        // MediaPlayer reports an int in ms, widened here; a 3-minute track, for example, gives
        // 180000.
        return (_player != null && _prepared) ? _player.getDuration() : 0;
    }

    /**
     * Makes the player and starts preparing it; playback starts once it is prepared if the state is
     * still PLAYING. Returns false when the source cannot be opened.
     */
    private boolean preparePlayer() {
        // An existing player is reused even while it is still preparing, so repeated plays never
        // start a second preparation.
        if (_player != null) {
            return true;
        }
        final MediaPlayer player = _mediaUtils.getMediaPlayer();
        try {
            // A failing open releases the new player and leaves _player null, so the next play
            // tries again from scratch.
            player.setDataSource(MainApplication.getAppContext(), _overlay.uri);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.AUDIO, e, "AudioPlayable cannot open %s", _overlay.uri);
            player.release();
            return false;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Ignores the callback of a player that was released and replaced, so a late
                // callback cannot mark the new player prepared.
                if (_player != mp) {
                    return;
                }
                _prepared = true;
                // Volume set before preparation was only stored in the delegate; it reaches the
                // player here.
                mp.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());
                if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                    mp.start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The end of the track rewinds it, so the next play starts from the beginning.
                _playDelegate.reset();
            }
        });
        // _player is assigned before prepareAsync so the identity check in onPrepared matches this
        // player.
        _player = player;
        _prepared = false;
        player.prepareAsync();
        return true;
    }

    /**
     * Keeps the state of ContentPlayDelegate and moves the MediaPlayer to match it.
     */
    private class PlayDelegate extends ContentPlayDelegate {
        PlayDelegate() {
            super(AudioPlayable.this);
        }

        @Override
        public boolean play() {
            if (!preparePlayer()) {
                return false;
            }
            // The state becomes PLAYING even while preparing; in that case onPrepared starts the
            // player instead of the next lines.
            boolean changed = super.play();
            if (_prepared && !_player.isPlaying()) {
                _player.start();
            }
            return notifyStateChanged(changed);
        }

        @Override
        public boolean pause() {
            // While still preparing, only the state changes; onPrepared then sees it is not
            // PLAYING and does not start.
            if (_player != null && _prepared && _player.isPlaying()) {
                _player.pause();
            }
            return notifyStateChanged(super.pause());
        }

        @Override
        public boolean reset() {
            // Before preparation there is nothing to rewind, and the player will begin at 0
            // anyway.
            if (_player != null && _prepared) {
                if (_player.isPlaying()) {
                    _player.pause();
                }
                _player.seekTo(0);
            }
            return notifyStateChanged(super.reset());
        }

        @Override
        public void release() {
            // A playing track keeps its player; anything else frees it and starts over on the
            // next play.
            if (getPlayState() != PlayState.PLAYING && _player != null) {
                _player.release();
                _player = null;
                _prepared = false;
                // The state goes back through super.reset, so the view's callback hears that
                // playback is back at the start.
                notifyStateChanged(super.reset());
            }
        }

        @Override
        public boolean changeVolume(float volume) {
            // The delegate keeps the volume even before preparation, and onPrepared reads it back
            // from there.
            boolean changed = super.changeVolume(volume);
            if (_player != null && _prepared) {
                _player.setVolume(volume, volume);
            }
            return changed;
        }
    }
}
