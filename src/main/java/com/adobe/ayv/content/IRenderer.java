package com.adobe.ayv.content;

import android.graphics.Rect;

import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.image.RefCountedBitmap;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Produces the bitmap of an asset. Rendering runs on a shared prioritized scheduler; the caller
 * owns (and must release) the bitmap a render returns.
 */
public interface IRenderer {
    /**
     * Renders synchronously on the calling thread. May return null when rendering fails.
     */
    RefCountedBitmap render();

    /**
     * Asks for a render at the given priority. A render already asked for and not started is
     * given the new priority instead; a finished or cancelled one is replaced.
     */
    ListenableFuture<RefCountedBitmap> requestRender(LoadPriority priority);

    /**
     * Cancels the pending render, if any.
     */
    void cancel();

    /**
     * Cancels any pending render and frees what the renderer holds.
     */
    void release();

    /**
     * The size the content is declared at in the article (its layout size).
     */
    void setContentDeclaredSize(Dimension size);

    /**
     * Whether the renderer draws a viewport of the zoomed content rather than the whole content.
     */
    boolean isScalable();

    /**
     * For a scalable renderer: the visible part of the content, in unscaled content coordinates,
     * and the scaling factor it is shown at. The next render draws just that part.
     */
    void setViewport(Rect viewport, float scalingFactor);
}
