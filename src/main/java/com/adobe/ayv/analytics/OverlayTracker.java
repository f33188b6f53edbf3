/*
 * Reports start, stop and URL-click actions for one overlay within an article, each carrying
 * overlay and article metrics built once in the constructor. The constructor injects _tracker
 * through the application graph itself, so an instance made with new is ready to track as soon as
 * it returns. trackView sends nothing here. VideoOverlayTracker overrides start and stop so that
 * each is sent only once per start and stop pair.
 */
package com.adobe.ayv.analytics;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.metrics.ArticleMetrics;
import com.adobe.ayv.analytics.metrics.OverlayMetrics;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.model.Article;

import javax.inject.Inject;

public class OverlayTracker
{
   @Inject
   AnalyticsTracker _tracker;

   protected Overlay        _overlay;
   protected Article        _article;
   protected OverlayMetrics _overlayMetrics;
   protected ArticleMetrics _articleMetrics;

   public OverlayTracker(Overlay overlay, Article article)
   {
      // Inject
      MainApplication.getApplication().getApplicationGraph().inject(this);

      _overlay = overlay;
      _article = article;

      // Built once and reused by every track call on this instance.
      _overlayMetrics = new OverlayMetrics(_overlay);
      _articleMetrics = new ArticleMetrics(_article);
   }

   public void trackView()
   {
      // Do nothing
   }

   public void trackStart(boolean autoplay)
   {
      // Autoplay selects ENGAGEMENT_AUTO_PLAY and any other start selects
      // ENGAGEMENT_USER_INITIATED as the third map; the rest of the event is identical.
      if(autoplay)
      {
         // Track Action
         _tracker.trackAction("OverlayStart",
            _overlayMetrics.getMapForObject(),
            _articleMetrics.getMapForObject(),
            OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject());
      }
      else
      {
         // Track Action
         _tracker.trackAction("OverlayStart",
            _overlayMetrics.getMapForObject(),
            _articleMetrics.getMapForObject(),
            OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject());
      }
   }

   public void trackStop()
   {
      // Track Action
      _tracker.trackAction("OverlayStop",
         _overlayMetrics.getMapForObject(),
         _articleMetrics.getMapForObject());
   }

   /**
    * The url and destination are passed through to trackURLClick together with the overlay and
    * article maps.
    */
   public void trackUrlClick(String url, AnalyticsTracker.UrlDestination destination)
   {
      _tracker.trackURLClick(url,
            destination,
            _overlayMetrics.getMapForObject(),
            _articleMetrics.getMapForObject());
   }
}
