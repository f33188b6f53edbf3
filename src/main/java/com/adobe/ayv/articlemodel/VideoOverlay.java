/*
 * A null source marks a URL href; uri holds either that URL or the article file, and both are null
 * without an href.
 */
package com.adobe.ayv.articlemodel;

import android.net.Uri;

/**
 * A video, from a file of the article or streamed from a URL.
 */
public class VideoOverlay extends Overlay {
    /**
     * The href of the file in the article, or null for a streamed video.
     */
    public String source;
    public Uri uri;

    public VideoOverlay(String id) {
        super(id);
    }
}
