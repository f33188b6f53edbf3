/*
 * Static URI checks that compare the scheme without regard to letter case. isResolvableUri checks
 * a file URI against the disk through the statically injected FileUtils, and an http(s) URI
 * against network state. The graph's injectStatics must have run before isResolvableUri receives a
 * file URI, because until then _fileUtils is null.
 */
package com.adobe.ayv.utils;

import android.net.Uri;

import javax.inject.Inject;

/**
 * Scheme checks on URIs, and whether a web view can load one in place.
 */
public class UriUtils {

    /**
     * Filled by the application graph's injectStatics.
     */
    @Inject
    static FileUtils _fileUtils;

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isHttpUri(Uri uri) {
        return uri != null && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
    }

    /**
     * True for a file URI whose file exists, and for an http(s) URI while the device is online.
     * Any other URI (mailto:, navto:, a missing file, the web while offline) is not resolvable.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        if (isFileUri(uri)) {
            String path = uri.getPath();
            // The decoded path goes through Unicode normalization, so a file stored under either
            // its NFC or its NFD name is found.
            return path != null && _fileUtils.createFile(_fileUtils.normalizeUnicodeInFilePath(path)).exists();
        }
        return isHttpUri(uri) && networkUtils.isOnline();
    }
}
