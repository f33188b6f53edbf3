package com.adobe.ayv.content;

import com.adobe.ayv.content.delegates.IPlayable;

/**
 * An IPlayableContent defines content that may produce audio/video.
 */
public interface IPlayableContent {
    /**
     * @return A delegate for managing media-related behaviors of the media, e.g.
     * playback state changes  like  play, pause, stop, seek, etc.
     */
    IPlayable getPlayDelegate();
}
