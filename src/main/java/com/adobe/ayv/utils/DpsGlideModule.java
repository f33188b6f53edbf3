/*
 * Glide configuration module that sets the default decode format and a 250 MB disk cache in the
 * app's internal cache directory. It also makes Glide load GlideUrl requests through
 * DpsOkHttpUrlLoader, using the HTTP client held by the application's HttpUtils.
 */
package com.adobe.ayv.utils;

import android.content.Context;

import com.adobe.ayv.MainApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

public class DpsGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.DEFAULT);
        // 250 * 1024 * 1024 is 262,144,000 bytes, the cache's size limit.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 250 * 1024 * 1024));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // HttpUtils is fetched from the application object graph at registration time, so that
        // graph must already exist when Glide initializes.
        glide.register(GlideUrl.class, InputStream.class,
                new DpsOkHttpUrlLoader.Factory(MainApplication.getApplication().getApplicationGraph().get(HttpUtils.class).getHttpClient()));
    }
}
