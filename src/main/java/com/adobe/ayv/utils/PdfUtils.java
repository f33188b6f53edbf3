/*
 * Places a PDF page's crop box inside a window, scaling it by a scaling behavior and aligning it
 * by vertical and horizontal justification. calculateOverlayRect makes the placed rectangle;
 * calculateOverlayOffset takes its top-left corner, which calculateOverlaySrcRectClippedToViewport
 * uses to clip the zoomed page to a viewport and map the result back to page-local coordinates.
 * Two further helpers bound the anchor scale by the maximum bitmap size and strip a trailing page
 * index from a source string.
 */
package com.adobe.ayv.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.articlemodel.HorizontalJustification;
import com.adobe.ayv.articlemodel.PdfAsset;
import com.adobe.ayv.articlemodel.ScalingBehavior;
import com.adobe.ayv.articlemodel.VerticalJustification;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.image.BitmapFactory;

public class PdfUtils {

    public static boolean engraveRenderedDuration = false;
    public static boolean enableMuPDF = true;


    /**
     * Each side is rounded to the nearest integer. Example: 101 by 50 at scale 1.5 gives 151.5 and
     * 75, so 152 by 75.
     */
    public static Dimension calScaledSize(Dimension oldSize, double newScale) {
        return new Dimension((int) Math.round(oldSize.width * newScale), (int)Math
        .round(oldSize.height * newScale));
    }

    /**
     * Returns null, after logging, when either size is null or reports isNull; otherwise a
     * rectangle in window coordinates.
     */
    public static Rect calculateOverlayRect(Dimension windowSize,
                                            Dimension cropBoxSize, ScalingBehavior
                                                    scalingBehavior, double zoomLevel,
                                            VerticalJustification
                                                    vertJustification,
                                            HorizontalJustification
                                                    horzJustification) {

        Rect overlayRect = null;

        if (windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        } else if (cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is " +
                    "null");
        } else {
            // Scale needed on each axis to fill the window exactly.
            double zoomScaleX = (double) windowSize.width / cropBoxSize
                    .width;
            double zoomScaleY = (double) windowSize.height / cropBoxSize
                    .height;

            // ISOMORPHIC keeps the aspect ratio by using the smaller scale. Example: window 1000
            // by 800 and crop box 500 by 500 give 2.0 and 1.6, so both become 1.6.
            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                zoomScaleX = zoomScaleY = Math.min(zoomScaleX, zoomScaleY);
            } else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
                // Scale by x and y, stretching to fit in the given window.
            } else {
                // If we were passed a scaling behavior that this switch
                // didn't handle, default to uniform scaling by zoom level
                zoomScaleX = zoomScaleY = zoomLevel;
            }
            // Don't expand beyond the width or height of the window.
            int deltaX, deltaY, xc, yc;
            // Clamped to the window, so a zoom larger than the fit still yields a rectangle no
            // bigger than the window. Continuing the example, 500 times 1.6 gives 800 by 800.
            deltaX = (int) Math.min(Math.round(cropBoxSize.width *
                    zoomScaleX), windowSize.width);
            deltaY = (int) Math.min(Math.round(cropBoxSize.height *
                    zoomScaleY), windowSize.height);

            // Any value other than TOP or BOTTOM, null included, centers; the same holds for the
            // horizontal case below.
            if (vertJustification == VerticalJustification.TOP) {
                yc = 0;
            } else {
                if (vertJustification == VerticalJustification.BOTTOM) {
                    yc = windowSize.height - deltaY;
                } else {
                    yc = (windowSize.height - deltaY) / 2;
                }
            }

            if (horzJustification == HorizontalJustification.LEFT) {
                xc = 0;
            } else {
                if (horzJustification == HorizontalJustification.RIGHT) {
                    xc = windowSize.width - deltaX;
                } else {
                    // Continuing the example, (1000 - 800) / 2 gives 100, and with top
                    // justification the result is left 100, top 0, right 900, bottom 800.
                    xc = (windowSize.width - deltaX) / 2;
                }
            }
            overlayRect = new Rect(xc, yc, xc + deltaX, yc + deltaY);

        }
        return (overlayRect);
    }

    /**
     * Unlike the overlay rectangle, the size here always uses zoomLevel, whatever the scaling
     * behavior. cropBoxSize must not be null, as it is read before calculateOverlayRect checks it.
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension
                                                                        windowSize, Dimension cropBoxSize, Rect viewportRect,
                                                                ScalingBehavior scalingBehavior, double zoomLevel,
                                                                VerticalJustification vertJustification,
                                                                HorizontalJustification horzJustification) {

        int scaledSrcWidth = (int) Math.round(cropBoxSize.width * zoomLevel);
        int scaledSrcHeight = (int) Math.round(cropBoxSize.height * zoomLevel);
        Rect scaledSrcRect = new Rect(0, 0, scaledSrcWidth, scaledSrcHeight);
        Point scaledSrcOffset = calculateOverlayOffset(windowSize, cropBoxSize,
                scalingBehavior, zoomLevel, vertJustification, horzJustification);
        if (scaledSrcOffset != null) {
            // Moves the zoomed page to where it sits in the window so it can be compared with the
            // viewport.
            scaledSrcRect.offset(scaledSrcOffset.x, scaledSrcOffset.y);
        }

        // A null or empty viewport means no clipping; Rect.intersect leaves the rectangle
        // unchanged when the two do not overlap.
        if (viewportRect != null && !viewportRect.isEmpty()) {
            scaledSrcRect.intersect(viewportRect);
        }

        // Shifts back by the offset to get page-local coordinates. Example: offset 100,0 and rect
        // 100,0 to 900,800 clipped by viewport 0,0 to 500,400 gives 100,0 to 500,400, which
        // becomes 0,0 to 400,400.
        if (scaledSrcOffset != null) {
            int left = 0;
            // If the edge lies left of the offset it is kept as it is instead of being shifted.
            if (scaledSrcRect.left >= scaledSrcOffset.x) {
                left = scaledSrcRect.left - scaledSrcOffset.x;
            } else {
                left = scaledSrcRect.left;
            }
            int top = 0;
            if (scaledSrcRect.top >= scaledSrcOffset.y) {
                top = scaledSrcRect.top - scaledSrcOffset.y;
            } else {
                top = scaledSrcRect.top;
            }
            scaledSrcRect.set(left, top, left + scaledSrcRect.width(), top +
                    scaledSrcRect.height());
        }

        return scaledSrcRect;
    }

    /**
     * Scale that brings the asset's larger side to BitmapFactory.MAX_BITMAP_SIZE. Example: a
     * larger side of half that size gives 2.0, and a side twice that size gives 0.5. A null asset
     * or a size reporting isNull gives 1.0.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset asset) {

        float scalingFactor = 1.0f;

        if (asset == null || asset.size.isNull()) {
            return (scalingFactor);
        }
        int largerSize = Math.max(asset.size.width, asset.size.height);
        scalingFactor = (float) BitmapFactory.MAX_BITMAP_SIZE / largerSize;

        return (scalingFactor);
    }

    /**
     * Top-left corner of the overlay rectangle, or null when that rectangle could not be computed.
     */
    private static Point calculateOverlayOffset(Dimension windowSize, Dimension
            cropBoxSize, ScalingBehavior scalingBehavior, double
            zoomLevel, VerticalJustification vertJustification,
                                                HorizontalJustification
                                                        horzJustification) {
        Rect overlayRect;
        overlayRect = calculateOverlayRect(windowSize, cropBoxSize,
                scalingBehavior, zoomLevel, vertJustification,
                horzJustification);
        return overlayRect == null ? null : new Point(overlayRect.left, overlayRect.top);
    }

    public static String getSourceWithoutPageIndex(String source) {
        // Removes a trailing # followed by one or more digits. Example: "page.pdf#3" becomes
        // "page.pdf", while "a#b" and "x#" are left unchanged.
        return source.replaceAll("#[0-9]+$", "");
    }

}
