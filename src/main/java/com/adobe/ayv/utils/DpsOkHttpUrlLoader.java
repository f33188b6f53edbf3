/*
 * Connects Glide to OkHttp for GlideUrl models. Glide uses the Factory to obtain a loader, and the
 * loader makes a new DpsOkHttpFetcher for each image request. The loader and the factory only pass
 * along the same client, so every fetch shares its connection pool and configuration.
 */
package com.adobe.ayv.utils;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;

/**
 * Glide loader that fetches image URLs through the app's OkHttp client (registered by
 * DpsGlideModule).
 */
public class DpsOkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    private final OkHttpClient _client;

    public DpsOkHttpUrlLoader(OkHttpClient client) {
        _client = client;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // A new fetcher per request is needed because each one holds its own call, body and
        // stream; width and height are not used, so the full resource is always fetched.
        return new DpsOkHttpFetcher(_client, model);
    }

    /**
     * Builds loaders that share one client.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final OkHttpClient _client;

        public Factory(OkHttpClient client) {
            _client = client;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Every build returns a new loader, but all of them use the single client this factory
            // received.
            return new DpsOkHttpUrlLoader(_client);
        }

        @Override
        public void teardown() {
            // The client belongs to the application graph, so it is not shut down here.
        }
    }
}
