/*
 * Holds the delivered fields of a banner on top of the shared content metadata.
 */
package com.adobe.ayv.model.vo;

/**
 * A banner card: what a tap does and the web link it opens.
 */
public class BannerDescriptor extends ContentDescriptor {
    public String tapAction;
    public String webLinkUrl;
}
