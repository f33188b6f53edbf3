/*
 * Reports article scroll, click, view and impression events to the analytics tracker, each built
 * from article and content metrics filled from a CollectionElement. Scroll and view write into the
 * metric objects held in fields, so each call overwrites what the previous one stored, while click
 * and impression fill local metric objects and leave the fields as they were. The injected
 * ReferralMetrics is updated by scroll and click with a gesture type and is attached to every
 * event. Click, view and impression also attach the collection state from CollectionEvents.
 */
package com.adobe.ayv.analytics;

import com.adobe.ayv.analytics.metrics.ArticleMetrics;
import com.adobe.ayv.analytics.metrics.ContentMetrics;
import com.adobe.ayv.analytics.metrics.ReferralMetrics;
import com.adobe.ayv.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleEvents
{
   @Inject
   AnalyticsTracker _tracker;

   @Inject
   CollectionEvents _collectionEvents;

   @Inject
   ReferralMetrics _referralMetrics;

   /**
    * Shared by trackScroll and trackView only; each of those calls replaces what the last one set.
    */
   private ArticleMetrics  _articleMetrics  = new ArticleMetrics();
   private ContentMetrics  _contentMetrics  = new ContentMetrics();

   @Inject
   public ArticleEvents()
   {
   }

   public void trackScroll(CollectionElement element)
   {
      // Set article and content metrics
      _articleMetrics.setMetrics(element);
      _contentMetrics.setMetrics(element);

      // Scroll records the scrolled element itself as the referral source, whereas trackClick
      // records the parent element.
      _referralMetrics.setMetrics(element, ReferralMetrics.GestureType.SCROLL);

      // Track Action
      _tracker.trackAction("ArticleScroll",
         _articleMetrics.getMapForObject(),
         _contentMetrics.getMapForObject(),
         _referralMetrics.getMapForObject());
   }

   /**
    * Local metric objects keep a click on this element from replacing the article and content data
    * that trackScroll or trackView left in the fields.
    */
   public void trackClick(CollectionElement element, CollectionElement parentElement)
   {
      // Set article and content metrics
      ArticleMetrics articleMetrics           = new ArticleMetrics();
      ContentMetrics contentMetrics           = new ContentMetrics();

      articleMetrics.setMetrics(element);
      contentMetrics.setMetrics(element);

      // Referral data comes from parentElement with the CLICK gesture and stays set in
      // _referralMetrics for later events that attach it.
      _referralMetrics.setMetrics(parentElement, ReferralMetrics.GestureType.CLICK);

      // Track Action
      _tracker.trackAction("ArticleClick",
         articleMetrics.getMapForObject(),
         contentMetrics.getMapForObject(),
         _collectionEvents.getStateData(),
         _referralMetrics.getMapForObject());
   }

   /**
    * View does not update referral metrics, so it sends whatever the last setMetrics call on
    * _referralMetrics left there.
    */
   public void trackView(CollectionElement element)
   {
      // Set metrics
      _articleMetrics.setMetrics(element);
      _contentMetrics.setMetrics(element);

      // Track State
      _tracker.trackState("ArticleView",
         _articleMetrics.getPageName(),
         _articleMetrics.getMapForObject(),
         _contentMetrics.getMapForObject(),
         _collectionEvents.getStateData(),
         _referralMetrics.getMapForObject());
   }

   /**
    * Same pattern as trackClick, but the referral metrics are sent as they stand without being
    * updated.
    */
   public void trackImpression(CollectionElement element)
   {
      ArticleMetrics articleMetrics = new ArticleMetrics();
      ContentMetrics contentMetrics = new ContentMetrics();

      articleMetrics.setMetrics(element);
      contentMetrics.setMetrics(element);

      // Track Action
      _tracker.trackAction("ArticleImpression",
         articleMetrics.getMapForObject(),
         contentMetrics.getMapForObject(),
         _collectionEvents.getStateData(),
         _referralMetrics.getMapForObject());
   }
}
