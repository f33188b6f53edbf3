/*
 * Holds the audio's location plus the button images for its play and pause states, which the
 * reader fills from <play> and <pause> children.
 */
package com.adobe.ayv.articlemodel;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * An audio clip with play and pause button images.
 */
public class AudioOverlay extends Overlay {
    /**
     * The href of the file in the article, or null for a streamed clip.
     */
    public String source;
    public Uri uri;
    public List<Asset> playAssets = new ArrayList<Asset>();
    public List<Asset> pauseAssets = new ArrayList<Asset>();

    public AudioOverlay(String id) {
        super(id);
    }
}
