/*
 * Builds the views that show a tile's content or an HTML element's content. contentForTile picks a
 * path by the tile's content type: raster content yields a crossfade of an optional thumbnail
 * background and a foreground, PDF content adds a viewport layer, and any other content yields
 * null. Each layer is an AssetView that pairs the asset with a renderer from the injected
 * RendererFactory and a load-priority content type. getContentForHtmlUri instead wraps a URI in an
 * HtmlAssetView, and every view receives the injected SignalFactory.
 */
package com.adobe.ayv.content;

import android.app.Activity;
import android.net.Uri;

import com.adobe.ayv.articlemodel.PdfAsset;
import com.adobe.ayv.articlemodel.RasterAsset;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {
  /**
   * These fields are package-visible so the generated adapter can assign them directly. They stay
   * null until its injectMembers runs, so an instance built with the bare constructor cannot serve
   * any of these methods.
   */
  @Inject RendererFactory _rendererFactory;
  @Inject SignalFactory _signalFactory;
  @Inject ActivityLifecycleService _activityLifecycleService;

  @Inject
  public ContentFactory() {}

  public CrossfadeView contentForTile(
      Article article, Tile tile, Activity activity) {
    // Stays null when the tile is null or its content is neither a RasterAsset nor a PdfAsset, so
    // callers must handle a null result.
    CrossfadeView rv = null;
    if (tile != null) {
      RasterAsset thumbnailAsset = null;

      // A thumbnail of any other type is ignored, which leaves the tile without a background
      // layer.
      if (tile.getTileData().browseThumbnail instanceof RasterAsset) {
        thumbnailAsset = (RasterAsset) tile.getTileData().browseThumbnail;
      }

      if (tile.getTileData().content instanceof RasterAsset) {
        rv = contentForRasterAsset(article, (RasterAsset) tile.getTileData().content,
            thumbnailAsset, activity);
      }
      else if (tile.getTileData().content instanceof PdfAsset) {
        rv = contentForPdfAsset(article, (PdfAsset) tile.getTileData().content,
            thumbnailAsset, activity);
      }
    }

    return rv;
  }

  private CrossfadeView contentForRasterAsset(Article article, RasterAsset rasterAsset,
      RasterAsset thumbnailAsset, Activity activity) {

    AssetView tileBackground = null;
    if (thumbnailAsset != null) {
      IRenderer backgroundRenderer = _rendererFactory.rendererForAsset(article, thumbnailAsset);
      tileBackground = new AssetView(activity, thumbnailAsset,
          backgroundRenderer, LoadPriority.ContentType.TILE_BACKGROUND,
          _signalFactory);
    }

    IRenderer foregroundRenderer = _rendererFactory.rendererForAsset(article, rasterAsset);
    AssetView tileForeground = new AssetView(activity, rasterAsset,
        foregroundRenderer, LoadPriority.ContentType.TILE_FOREGROUND,
        _signalFactory);

    // Raster tiles get no viewport layer; only the PDF path supplies one.
    AssetView tileViewport = null; 
    
    int defaultCrossfadeMs = -1;

    // The CrossfadeView as a whole is tagged TILE_BACKGROUND while each layer carries its own
    // content type; defaultCrossfadeMs of -1 is passed through unchanged.
    CrossfadeView crossfadeView =  new CrossfadeView(activity,
        LoadPriority.ContentType.TILE_BACKGROUND, tileBackground, tileForeground,
        tileViewport, _signalFactory, defaultCrossfadeMs);

    return crossfadeView;
  }

  private CrossfadeView contentForPdfAsset(Article article, PdfAsset pdfAsset,
      RasterAsset thumbnailAsset, Activity activity) {
    
    // As in the raster path, a tile without a raster thumbnail gets no background layer.
    DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "%s -- %s", pdfAsset.uri.toString(), thumbnailAsset != null ? thumbnailAsset.uri.toString() : null);

    AssetView tileBackground = null;
    if (thumbnailAsset != null) {
      IRenderer backgroundRenderer = _rendererFactory.rendererForAsset(article, thumbnailAsset);
      tileBackground = new AssetView(activity, thumbnailAsset,
          backgroundRenderer, LoadPriority.ContentType.TILE_BACKGROUND,
          _signalFactory);
    }

    // The foreground and the viewport render the same PdfAsset and differ only in the last flag
    // passed to rendererForPdfAsset: false here, true for the viewport.
    IRenderer foregroundRenderer = _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, false);
    AssetView tileForeground = new AssetView(activity, pdfAsset,
        foregroundRenderer, LoadPriority.ContentType.TILE_FOREGROUND,
        _signalFactory);

    IRenderer viewportRenderer = _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, true);
    AssetView tileViewport = new AssetView(activity, pdfAsset,
        viewportRenderer, LoadPriority.ContentType.TILE_VIEWPORT,
        _signalFactory);
    
    int defaultCrossfadeMs = -1;

    CrossfadeView crossfadeView =  new CrossfadeView(activity,
        LoadPriority.ContentType.TILE_BACKGROUND, tileBackground, tileForeground,
        tileViewport, _signalFactory, defaultCrossfadeMs);

    return crossfadeView;
  }

  public HtmlAssetView getContentForHtmlUri(CollectionContext parent, CollectionElement collectionElement, Uri uri,
      boolean isMigrated) {
    DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
    
    /*
     * Get a named anchor for this HTML asset
     */
    String namedAnchor = ((Article) collectionElement.getContentElement()).getAndResetNamedAnchor();
    
    // The anchor above is fetched through a cast that assumes the element's content is an Article;
    // any other content type throws ClassCastException before a view is built.
    HtmlAssetView digitalAssetView = new HtmlAssetView(parent, 
        collectionElement, uri, LoadPriority.ContentType.TILE_FOREGROUND, namedAnchor, 
        _signalFactory, isMigrated);
 
    return digitalAssetView; 
  }
}
