package com.adobe.ayv.pdf;

import android.graphics.Rect;

import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.articlemodel.HorizontalJustification;
import com.adobe.ayv.articlemodel.ScalingBehavior;
import com.adobe.ayv.articlemodel.VerticalJustification;

/**
 * Class encapsulating the fields needed for bitmap rendering
 */
public class PdfPageBitmapRequest {
    /**
     * Null until the caller sets the file to render.
     */
    public String filePath = null;
    /**
     * -1 means no page has been chosen yet.
     */
    public int pageNum = -1;
    /**
     * Both zoom factors start at 1, so a request left at its defaults asks for no zoom.
     */
    public double zoomLevel = 1;
    public double anchorZoomLevel = 1;
    //for zoom-in, srcRect is the viewport on regular tile. It is the same as viewportRect
    //for zoom-out, the srcRect is the viewport on zoomed-out tile
    public Rect srcRect = null;
    //The size defined by the viewport width and height
    public Dimension declaredSize = null;
    //The size defined by the window width and height
    public Dimension windowSize = null;
    //The zoom viewport rectangle on screen
    public Rect viewportRect = null;
    //If this was an overlay image
    public boolean isOverlay = false;
    //Scale behavior of the image, whether to scale to fill, fit or not at all.
    public ScalingBehavior scalingBehavior = null;
    /**
     * Justification defaults to the top-left corner.
     */
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
    public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
