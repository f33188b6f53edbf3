/*
 * Holds one map from a rendition's longer-side length to its string.
 */
package com.adobe.ayv.model.vo;

import java.util.Map;

/**
 * Smaller renditions of an image, keyed by the length of their longer side in pixels.
 */
public class DownSamplesLinkDescriptor {
    public Map<Integer, String> downSamples;
}
