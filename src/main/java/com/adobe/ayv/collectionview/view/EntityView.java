/*
 * Plain frame layout with the two standard constructors, one for code and one for XML inflation;
 * it adds no behaviour of its own.
 */
package com.adobe.ayv.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container of one entity (an article or a collection's browse view) in the horizontal
 * carousel. Its children are stacked; the controller adds splash, paywall and pill over the
 * content.
 */
public class EntityView extends FrameLayout {

    /**
     * For building the view in code.
     */
    public EntityView(Context context) {
        super(context);
    }

    /**
     * Used by layout inflation.
     */
    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
