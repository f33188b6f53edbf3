/*
 * Holds the injected OkHttp client and builds requests that carry a User-Agent of the form
 * package/version (Android release), computed once in the constructor. The preview flag is
 * volatile so that a change is seen on every thread, and while it is set each new builder skips
 * caches. Responses are checked by comparing media types with their parameters, and query strings
 * are form-encoded in UTF-8.
 */
package com.adobe.ayv.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.apache.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's HTTP entry point: the shared OkHttp client, request builders carrying the default
 * headers, and helpers for media types and query strings.
 * <p>
 * The client reports every HTTP status as a Response (a non-2xx status does not throw); callers
 * check Response.isSuccessful() and the content type themselves. Only transport failures throw
 * IOException.
 */
@Singleton
public class HttpUtils {

    private final OkHttpClient _httpClient;
    private final String _userAgent;
    private volatile boolean _isPreview = false;

    @Inject
    public HttpUtils(OkHttpClient httpClient, Context context) {
        _httpClient = httpClient;

        // Starts empty, so a failed package lookup gives a User-Agent with nothing between the
        // slash and the space.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Sent without a version.
        }
        _userAgent = context.getPackageName() + "/" + version + " (Android " + Build.VERSION.RELEASE + ")";
    }

    public OkHttpClient getHttpClient() {
        return _httpClient;
    }

    /**
     * A new builder with the default headers. In preview mode (unpublished content, which changes
     * at any time) responses must not come from a cache.
     */
    public Request.Builder createRequestBuilder() {
        // header replaces any earlier value of that name, so a caller can still override
        // User-Agent on the returned builder.
        Request.Builder builder = new Request.Builder().header("User-Agent", _userAgent);
        if (_isPreview) {
            // FORCE_NETWORK is fixed when the builder is made, so a builder created before preview
            // was switched on keeps its earlier cache behavior.
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        }
        return builder;
    }

    /**
     * The request asking for the given media type (Accept header). A null type leaves the request
     * as it is.
     */
    public Request addMimeType(Request request, String mimeType) {
        if (mimeType == null) {
            return request;
        }
        // OkHttp requests are immutable, so a copy with the Accept header replaced is returned and
        // the given request is unchanged.
        return request.newBuilder().header("Accept", mimeType).build();
    }

    /**
     * True when the response's Content-Type has the type/subtype of mimeType (letter case
     * ignored) and every parameter mimeType names, e.g. "version=1"; extra parameters such as a
     * charset are allowed.
     */
    public boolean isContentTypeValid(Response response, String mimeType) {
        String contentType = response.header("Content-Type");
        if (contentType == null || mimeType == null) {
            return false;
        }
        // Splitting on ';' puts type/subtype at index 0 and parameters after it. For example,
        // expected "application/json;version=1" against "application/json; charset=UTF-8;
        // Version=1" matches the type and then finds "version=1" among the normalized actual
        // parameters.
        String[] expected = mimeType.split(";");
        String[] actual = contentType.split(";");
        if (!expected[0].trim().equalsIgnoreCase(actual[0].trim())) {
            return false;
        }
        // Every expected parameter must be present, in any order, and extra actual parameters are
        // ignored; values keep their letter case, so charset=utf-8 does not match charset=UTF-8.
        for (int i = 1; i < expected.length; i++) {
            String parameter = normalizeParameter(expected[i]);
            boolean found = false;
            for (int j = 1; j < actual.length && !found; j++) {
                found = parameter.equals(normalizeParameter(actual[j]));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * "name=value&name2=value2", each part form-encoded in UTF-8 (no leading "?").
     */
    public String encodeUrlParameters(List<NameValuePair> parameters) {
        StringBuilder query = new StringBuilder();
        try {
            for (NameValuePair parameter : parameters) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(parameter.getName(), "UTF-8"));
                // A pair with a null value is written as the bare name without '='; e.g. (a, "x
                // y") and (b, null) give "a=x+y&b".
                if (parameter.getValue() != null) {
                    query.append('=').append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new AssertionError(e);
        }
        return query.toString();
    }

    /**
     * Set by SettingsService from the "ShowUnpublishedContent" setting.
     */
    public void setIsPreview(boolean isPreview) {
        _isPreview = isPreview;
    }

    /**
     * "Version = 1" and "version=1" become "version=1"; quotes around the value are dropped.
     */
    private static String normalizeParameter(String parameter) {
        // A limit of 2 keeps any '=' inside the value. A parameter without '=' becomes "name=", so
        // it only matches one that also has an empty value.
        String[] parts = parameter.split("=", 2);
        String name = parts[0].trim().toLowerCase(Locale.US);
        String value = (parts.length > 1) ? parts[1].trim().replace("\"", "") : "";
        return name + "=" + value;
    }
}
