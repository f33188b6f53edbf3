/*
 * Fixed set of logging categories, each pairing a Log tag with an enabled flag that DpsLog checks
 * before writing. Categories built with the one-argument constructor are enabled, and the six
 * given false are silenced.
 */
package com.adobe.ayv.debug.log;

/**
 * Default categories
 */
public enum DpsLogCategory {

    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS", false),
    ARTICLE_CONTROLLER("ARTICLE CONTROLLER"),
    ARTICLE_DOWNLOAD("ARTICLE DOWNLOAD"),
    ARTICLE_PROCESSING("ARTICLE PROCESSING"),
    ARTICLE_UPDATE("ARTICLE_UPDATE"),
    ARTICLE_VIEW("ARTICLE VIEW"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKDOOR("BACKDOOR"),
    BITMAP_POOLING("BITMAP POOLING", false),
    BROWSE_VIEW("BROWSE VIEW"),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DELIVERY("DELIVERY"),
    DOWNLOAD("DOWNLOAD"),
    DOWNSAMPLING("DOWNSAMPLING", false),
    ENTITLEMENT("ENTITLEMENT"),
    ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FILE_PURGE("FILE_PURGE"),
    GESTURE("GESTURE", false),
    HTML("HTML"),
    HYPERLINKS("HYPERLINKS"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOGGING("LOGGING"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    METERING("METERING"),
    MODEL("MODEL"),
    MSO("MSO"),
    NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),
    NETWORK("NETWORK"),
    OFFERS("OFFERS"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PARSING("PARSING"),
    PAYWALL("PAYWALL"),
    PERFORMANCE("PERFORMANCE", false),
    PURCHASING("PURCHASING"),
    PDF("PDF"),
    RENDERER("RENDERER", false),
    SETTINGS("SETTINGS"),
    SHARED_RESOURCE("SHARED_RESOURCE"),
    TEMPORARY("TEMPORARY"),
    UPGRADE("UPGRADE"),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    VIEW_CONTROLLER("VIEW_CONTROLLER"),
    WEBVIEW("WEBVIEW"),
    ;

    /**
     * This is the value used as the log tag.
     * It is truncated to at most 23 characters (the tag limit on Android).
     */
    private final String _tag;

    /**
     * Defaults to true; only the two-argument constructor overwrites it.
     */
    private boolean _isEnabled = true;

    DpsLogCategory(String tag) {
        // A null tag becomes "INVALIDTAG", so the length check below cannot throw.
        if (tag == null) {
            tag = "INVALIDTAG";
        }
        // A 30-character tag would keep its first 23 characters. Each tag listed above has at most
        // 23 characters and is kept whole.
        _tag = tag.length() > 23
                ? tag.substring(0, 23)
                : tag;
    }

    DpsLogCategory(final String tag, final boolean isEnabled) {
        // Delegates first so the tag rules apply, then replaces the default flag.
        this(tag);
        _isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public String getTag() {
        return _tag;
    }

}
