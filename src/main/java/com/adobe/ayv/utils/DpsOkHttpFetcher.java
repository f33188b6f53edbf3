/*
 * Loads one Glide image request synchronously through a shared OkHttp client. loadData builds the
 * request from HttpUtils' default builder plus the GlideUrl's headers, runs it, and returns a
 * length-checking stream over the body. The call, body and stream are kept in fields so that
 * Glide's later cancel and cleanup calls can reach them. One instance serves one load, since those
 * fields are set per request.
 */
package com.adobe.ayv.utils;

import com.adobe.ayv.MainApplication;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

/**
 * Fetches one image URL for Glide with OkHttp. The request carries the app's default headers
 * (from HttpUtils) and the headers of the GlideUrl.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {

    /**
     * Filled by the application graph inside the constructor, so it is available before Glide
     * calls loadData.
     */
    @Inject
    HttpUtils _httpUtils;

    private final OkHttpClient _client;
    private final GlideUrl _url;
    /**
     * Volatile because cancel can run on another thread than loadData, and it must see the call
     * once execute has started.
     */
    private volatile Call _call;
    private InputStream _stream;
    private ResponseBody _responseBody;

    public DpsOkHttpFetcher(OkHttpClient client, GlideUrl url) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _client = client;
        _url = url;
    }

    /**
     * Runs the request on Glide's thread.
     *
     * @throws IOException on a transport failure or a status outside 2xx
     */
    @Override
    public InputStream loadData(Priority priority) throws Exception {
        Request.Builder builder = _httpUtils.createRequestBuilder().url(_url.toStringUrl());
        for (Map.Entry<String, String> header : _url.getHeaders().entrySet()) {
            // addHeader appends rather than replaces, so a header name present both in the default
            // builder and in the GlideUrl is sent twice.
            builder.addHeader(header.getKey(), header.getValue());
        }
        _call = _client.newCall(builder.build());
        // execute blocks the calling thread until the response headers arrive; a cancel during the
        // wait makes it throw an IOException.
        Response response = _call.execute();
        // The body is stored before the status check so that cleanup also closes the body of a
        // failed response.
        _responseBody = response.body();
        if (!response.isSuccessful()) {
            throw new IOException("Request failed with code: " + response.code() + " for " + _url.toStringUrl());
        }
        // Glide's wrapper checks the bytes read against the reported content length, so a
        // truncated body shows up as a read error instead of a partial image.
        _stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), _responseBody.contentLength());
        return _stream;
    }

    @Override
    public void cleanup() {
        try {
            // Either field may still be null when the request failed or was never started, hence
            // the separate checks.
            if (_stream != null) {
                _stream.close();
            }
            if (_responseBody != null) {
                _responseBody.close();
            }
        } catch (IOException e) {
            // Nothing left to release.
        }
    }

    @Override
    public String getId() {
        // Glide uses this key to look up and store the result in its caches, so two URLs with the
        // same cache key share cached data.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        // The field is copied once so that the null check and the cancel act on the same call.
        Call call = _call;
        if (call != null) {
            call.cancel();
        }
    }
}
