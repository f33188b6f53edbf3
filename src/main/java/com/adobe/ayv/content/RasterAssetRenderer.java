/*
 * Produces a bitmap for a raster article asset by decoding the local file behind the asset's URI.
 * The scheduler is handed to the superclass, and this class adds only the decode step and a
 * descriptive string.
 */
package com.adobe.ayv.content;

import com.adobe.ayv.articlemodel.RasterAsset;
import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.image.RefCountedBitmap;
import com.adobe.ayv.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;

public class RasterAssetRenderer extends AbstractRenderer {
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler, BitmapFactory bitmapFactory) {
        super(scheduler);

        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // Only the path part of the URI reaches the decoder, so any scheme or query in the URI
        // plays no part in which file is read.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
