/*
 * Maps each overlay kind to the lowercase name used in article XML. fromName looks a type up by
 * that name, and toString gives it back. The XML name is therefore also the text any string
 * conversion produces.
 */
package com.adobe.ayv.articlemodel.parser;

/**
 * The kinds of overlay, by the name an article XML gives them in its type attribute. The same
 * name is what analytics report (toString), and APPLICATION marks a link opened by the
 * application itself rather than by an overlay.
 */
public enum OverlayType {
    IMAGE("image"),
    HYPERLINK("hyperlink"),
    BUTTON("button"),
    MULTISTATE("multistate"),
    WEBVIEW("webview"),
    VIDEO("video"),
    AUDIO("audio"),
    SCROLLABLE_FRAME("scrollableframe"),
    IMAGE_SEQUENCE("imagesequence"),
    IMAGE_PAN("imagepan"),
    APPLICATION("application");

    private final String _name;

    OverlayType(String name) {
        _name = name;
    }

    /**
     * The type with this XML name, or null for an unknown name.
     */
    public static OverlayType fromName(String name) {
        // A linear, case-sensitive scan of all constants; "Video" or a null name matches nothing
        // and yields null.
        for (OverlayType type : values()) {
            if (type._name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Gives the XML name rather than the constant name, so SCROLLABLE_FRAME prints
        // "scrollableframe"; valueOf still needs the constant name, while fromName takes this one.
        return _name;
    }
}
