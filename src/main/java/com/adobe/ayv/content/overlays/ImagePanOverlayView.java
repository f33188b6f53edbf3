/*
 * Builds a frame for a pan overlay that holds one AssetView for the overlay's asset. The view is
 * sized to the asset's declared width and height, so it may be larger than the frame. Gestures go
 * to a PanGestureListener given the frame and that view. A ContainerLifecycleDelegate owns the
 * lifecycle and passes it on to the image view. With no asset the frame stays empty, ignores
 * gestures and estimates no memory.
 */
package com.adobe.ayv.content.overlays;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.ImagePanOverlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.content.AssetView;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.content.RendererFactory;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.signal.SignalFactory;

import javax.inject.Inject;

/**
 * A pan-and-zoom image cut to the overlay bounds: the image is shown at its declared size and the
 * reader pans the overlay's window over it.
 */
public class ImagePanOverlayView extends OverlayFrameView<ImagePanOverlay> implements HasOnGestureListener {
    @Inject
    RendererFactory _rendererFactory;

    private final AssetView _imageView;
    private final OnGestureListener _gestureListener;

    public ImagePanOverlayView(CollectionContext context, Article article, ImagePanOverlay overlay,
                               SignalFactory signalFactory) {
        super(context, article, overlay);
        // Injection fills _rendererFactory, which the asset branch below needs.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // autoStart is false with a zero delay, and the context and executor arguments are null.
        final ContainerLifecycleDelegate lifecycleDelegate = new ContainerLifecycleDelegate(this,
                context.getOverlayBindingActionService(), false, 0, null, null, signalFactory);
        _lifecycleDelegate = lifecycleDelegate;

        if (overlay.asset != null) {
            _imageView = new AssetView(context.getActivity(), overlay.asset,
                    _rendererFactory.rendererForAsset(article, overlay.asset), LoadPriority.ContentType.OVERLAY, signalFactory);
            // Without a declared size the image fills the overlay and there is nothing to pan.
            final boolean sized = overlay.asset.size != null;
            addView(_imageView.getView(), new LayoutParams(sized ? overlay.asset.size.width : LayoutParams.MATCH_PARENT,
                    sized ? overlay.asset.size.height : LayoutParams.MATCH_PARENT));
            // As a child of the delegate, the image view receives the overlay's lifecycle changes.
            lifecycleDelegate.addChild(_imageView);
            _gestureListener = new PanGestureListener(this, _imageView.getView());
        } else {
            _imageView = null;
            // A do-nothing listener keeps getOnGestureListener non-null when there is no image.
            _gestureListener = new OnGestureListener.SimpleOnGestureListener();
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Only the image counts, so an overlay without an asset reports zero bytes.
        return _imageView != null ? _imageView.getMemoryEstimate(lifecycleState) : 0;
    }
}
