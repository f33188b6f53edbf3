/*
 * Turns article overlay models into overlay views. contentForOverlay chooses a view class by the
 * overlay's runtime type and hands each view the shared services it needs, which arrive as
 * injected fields. Image overlays may become a stack of thumbnail, high-resolution and PDF
 * viewport layers joined by a crossfade view. Hyperlink overlays are rewritten as button overlays
 * with a click binding and then take the button path. Multi-state views and state views receive
 * the factory itself, so nested content is built through the same instance.
 */
package com.adobe.ayv.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.articlemodel.AudioOverlay;
import com.adobe.ayv.articlemodel.ButtonOverlay;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.articlemodel.HyperlinkOverlay;
import com.adobe.ayv.articlemodel.ImageOverlay;
import com.adobe.ayv.articlemodel.ImagePanOverlay;
import com.adobe.ayv.articlemodel.ImageSequenceOverlay;
import com.adobe.ayv.articlemodel.MultiStateOverlay;
import com.adobe.ayv.articlemodel.OnEventOverlayBinding;
import com.adobe.ayv.articlemodel.OpenLinkAction;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.PdfAsset;
import com.adobe.ayv.articlemodel.RasterAsset;
import com.adobe.ayv.articlemodel.ScrollableFrameOverlay;
import com.adobe.ayv.articlemodel.VideoOverlay;
import com.adobe.ayv.articlemodel.WebviewOverlay;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.ArticleViewUtils;
import com.adobe.ayv.collectionview.model.VideoOverlayViewModel;
import com.adobe.ayv.content.LoadPriority;
import com.adobe.ayv.content.MediaPlaybackManager;
import com.adobe.ayv.content.RendererFactory;
import com.adobe.ayv.content.overlays.web.WebOverlayView;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.image.BitmapFactory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.pdf.PdfManager;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ActivityLifecycleService;
import com.adobe.ayv.utils.BitmapUtils;
import com.adobe.ayv.utils.MediaUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The fields are set only by injection, so an instance made with new outside the injector has
 * every one of them null.
 */
@Singleton
public class OverlayFactory {
    @Inject RendererFactory _rendererFactory;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject BitmapUtils _bitmapUtils;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject MediaUtils _mediaUtils;

    /**
     * Branches are tested in order and the first instanceof match wins, so a listed overlay class
     * that extends another listed one must be checked before its parent. An unlisted type, or an
     * image or hyperlink overlay that cannot be built, yields null.
     */
    public IOverlayView contentForOverlay(
            final CollectionContext collectionContext,
            Article article, Overlay overlay,
            IOverlayDataStore dataStore) {
        if (overlay instanceof ImageOverlay) {
            IOverlayView view = contentForImageOverlay(collectionContext, article, (ImageOverlay) overlay);
            return view;
        } else if (overlay instanceof HyperlinkOverlay) {
            IOverlayView view = contentForHyperlinkOverlay(collectionContext, article, (HyperlinkOverlay) overlay, dataStore);
            return view;
        } else if (overlay instanceof MultiStateOverlay) {
            // The factory is passed in so the multi-state view can build further content through
            // it.
            MultiStateOverlayView view = new MultiStateOverlayView(collectionContext, article,
                    (MultiStateOverlay) overlay, dataStore, this, new MultiStateOverlayView.PlaySlideshowTaskFactory(),
                    _signalFactory, _threadUtils);
            return view;
        } else if (overlay instanceof ButtonOverlay) {
            IOverlayView view = contentForButtonOverlay(collectionContext, article, (ButtonOverlay) overlay, dataStore);
            return view;
        } else if (overlay instanceof WebviewOverlay) {
            WebOverlayView view = new WebOverlayView(
                    collectionContext, article, (WebviewOverlay) overlay, dataStore, _signalFactory, _threadUtils);
            return view;
        } else if (overlay instanceof VideoOverlay) {
            // The video view is built from the view model the collection context holds for this
            // overlay and article, not from the overlay itself; the cast throws ClassCastException
            // if that model is of another type.
            VideoOverlayView view = new VideoOverlayView(collectionContext, article,
                    (VideoOverlayViewModel) collectionContext.getOverlay(overlay, article),
                    _activityLifecycleService, _signalFactory);
            return view;
        } else if (overlay instanceof ScrollableFrameOverlay) {
            ScrollableFrameOverlayView view = new ScrollableFrameOverlayView(collectionContext, article, (ScrollableFrameOverlay) overlay, _signalFactory);
            return view;
        } else if (overlay instanceof ImageSequenceOverlay) {
            ImageSequenceOverlayView view = new ImageSequenceOverlayView(collectionContext,
                    article, (ImageSequenceOverlay) overlay, _bitmapUtils, _activityLifecycleService);
            return view;
        } else if (overlay instanceof ImagePanOverlay) {
            IOverlayView view = new ImagePanOverlayView(collectionContext, article, (ImagePanOverlay) overlay, _signalFactory);
            return view;
        } else if (overlay instanceof AudioOverlay) {
            IOverlayView view = new AudioOverlayView(collectionContext,
                    article, (AudioOverlay) overlay, _executor, _activityLifecycleService,
                    _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
            return view;
        }
        return null;
    }

    private IOverlayView contentForImageOverlay(
            final CollectionContext collectionContext,
            final Article article, final ImageOverlay overlay) {
        // Without a main asset no layer can be drawn, so the overlay is logged and skipped with
        // null.
        if (overlay.asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", overlay.id);
            return null;
        }

        // A PDF asset changes three things below: the high-resolution layer uses the PDF renderer,
        // a viewport layer is added, and the final flag passed to every layer is false instead of
        // true.
        final boolean isPdfOverlay = overlay.asset instanceof PdfAsset;

        ImageOverlayView thumbnailView = null;
        if (overlay.thumbnail != null) {
            thumbnailView = new ImageOverlayView(
                    collectionContext.getActivity(), article, overlay, overlay.thumbnail,
                    _rendererFactory.rendererForAsset(article, overlay.thumbnail),
                    LoadPriority.ContentType.OVERLAY_BACKGROUND,
                    _signalFactory, !isPdfOverlay);
        }

        ImageOverlayView hiresView = new ImageOverlayView(
                collectionContext.getActivity(), article, overlay, overlay.asset,
                isPdfOverlay
                ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset) overlay.asset, true, false)
                : _rendererFactory.rendererForAsset(article, overlay.asset),
                LoadPriority.ContentType.OVERLAY, _signalFactory, !isPdfOverlay);

        ImageOverlayView viewportView = null;
        if (isPdfOverlay) {
            // Only PDF overlays get this third layer, drawn from the same asset with the last
            // renderer flag true and loaded at OVERLAY_VIEWPORT priority.
            viewportView = new ImageOverlayView(
                    collectionContext.getActivity(), article, overlay, overlay.asset,
                    _rendererFactory.rendererForPdfAsset(article, (PdfAsset) overlay.asset, true, true),
                    LoadPriority.ContentType.OVERLAY_VIEWPORT,
                    _signalFactory, !isPdfOverlay);
        }

        // The high-resolution view is returned alone only when there is neither a thumbnail nor a
        // viewport. For example, a raster overlay with a thumbnail becomes a crossfade of
        // (thumbnail, hires, null), and a PDF overlay without one becomes (null, hires, viewport).
        IOverlayView result = hiresView;
        if (viewportView != null || thumbnailView != null) {
            result = new CrossfadeOverlayView(
                    collectionContext.getActivity(), LoadPriority.ContentType.OVERLAY,
                    thumbnailView, hiresView, viewportView, _signalFactory, article, overlay, -1);
        }

        // The description goes on whatever view is returned, so when a crossfade wraps the layers
        // it lands on the crossfade's view.
        if (overlay.contentDescriptionForAutomation != null) {
            result.getView().setContentDescription(overlay.contentDescriptionForAutomation);
        }
        return result;
    }

    private ButtonOverlayView contentForHyperlinkOverlay(
            final CollectionContext collectionContext,
            final Article article, final HyperlinkOverlay hyperlinkOverlay,
            IOverlayDataStore dataStore) {
        ButtonOverlayView result;
        // Bounds give both the button geometry and the size of the state images, so a hyperlink
        // without them produces no view.
        if (hyperlinkOverlay.bounds == null) {
            result = null;
        } else {
            // The hyperlink is recast as a button overlay with the same id, bounds and
            // description. Its only behavior is a click binding that opens the hyperlink's URI
            // with its confirmation and in-application settings.
            ButtonOverlay buttonOverlay = new ButtonOverlay(hyperlinkOverlay.id);
            buttonOverlay.bounds = hyperlinkOverlay.bounds;
            buttonOverlay.contentDescriptionForAutomation = hyperlinkOverlay.contentDescriptionForAutomation;

            OnEventOverlayBinding binding =
                    new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            OpenLinkAction openLinkAction = new OpenLinkAction(
                    hyperlinkOverlay.uri, hyperlinkOverlay.requestNavigationConfirmation,
                    hyperlinkOverlay.openInApplication);
            binding.action = openLinkAction;
            buttonOverlay.bindings.add(binding);
            // Each state image is optional and becomes a raster asset sized to the bounds; for
            // example, bounds 200 wide and 50 high give a 200 by 50 Dimension.
            if (hyperlinkOverlay.upStateAssetUri != null) {
                Asset upStateAsset = new RasterAsset(hyperlinkOverlay.upStateAssetUri,
                        hyperlinkOverlay.upStateAssetSource,
                        new Dimension(hyperlinkOverlay.bounds.width(), hyperlinkOverlay.bounds.height()));
                buttonOverlay.normalAsset = upStateAsset;
            }
            if (hyperlinkOverlay.downStateAssetUri != null) {
                Asset downStateAsset = new RasterAsset(hyperlinkOverlay.downStateAssetUri,
                        hyperlinkOverlay.downStateAssetSource,
                        new Dimension(hyperlinkOverlay.bounds.width(), hyperlinkOverlay.bounds.height()));
                buttonOverlay.downAsset = downStateAsset;
            }

            result = contentForButtonOverlay(collectionContext, article, buttonOverlay, dataStore);
        }
        return result;
    }

    private ButtonOverlayView contentForButtonOverlay(
            CollectionContext collectionContext,
            final Article article, final ButtonOverlay buttonOverlay,
            IOverlayDataStore dataStore) {
        ButtonOverlayView buttonOverlayView = new ButtonOverlayView(
                collectionContext, article, buttonOverlay,
                dataStore, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
        return buttonOverlayView;
    }

    /**
     * Builds the content for one state of a multi-state overlay and passes the factory on, so that
     * state's overlays are created through it too.
     */
    StateView createStateView(CollectionContext collectionContext,
                               Article article, MultiStateOverlay.State state,
                               IOverlayDataStore dataStore) {
        StateView stateView = new StateView(
                collectionContext, article, state, dataStore, this, _articleViewUtils, _threadUtils, _signalFactory);
        return stateView;
    }

    RemoteViews getViewForAudioNotification() {
        // The package name comes from the application context, so the numeric layout argument is
        // resolved against this application's resources; each call builds a new RemoteViews.
        return new RemoteViews(MainApplication.getAppContext().getPackageName(), 2130903086);
    }

    NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
        return new NotificationCompat.Builder(context);
    }

}
