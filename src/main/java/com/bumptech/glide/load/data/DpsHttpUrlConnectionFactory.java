/*
 * Opens each image request for Glide as a plain HttpURLConnection and copies onto it every header
 * of a request that HttpUtils builds for the same URL, so image loads carry the app's headers.
 */
package com.bumptech.glide.load.data;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.utils.HttpUtils;
import com.squareup.okhttp.Headers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;

/**
 * Connection factory for Glide's HttpUrlFetcher that opens plain HttpURLConnections carrying the
 * app's default request headers (from HttpUtils). It lives in Glide's package because the
 * interface it implements is package-private there.
 */
public class DpsHttpUrlConnectionFactory implements HttpUrlFetcher.HttpUrlConnectionFactory {

    @Inject
    HttpUtils _httpUtils;

    public DpsHttpUrlConnectionFactory() {
        // The no-argument constructor fills _httpUtils from the application graph, so
        // MainApplication must be set up before this factory is made.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public HttpURLConnection build(URL url) throws IOException {
        // Headers are copied before the connection is returned, since request properties can no
        // longer be set once it has connected.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        Headers headers = _httpUtils.createRequestBuilder().url(url).build().headers();
        for (int i = 0; i < headers.size(); i++) {
            connection.setRequestProperty(headers.name(i), headers.value(i));
        }
        return connection;
    }
}
