/*
 * Reports collection scroll, click, view, open and impression events and keeps the current
 * collection's metrics in _collectionMetrics. Scroll, view and open overwrite that field with the
 * given element. Click and impression describe the element in a fresh NestedMetrics and send the
 * stored collection metrics alongside it unchanged. getStateData exposes the stored map so
 * ArticleEvents and BannerEvents can attach it to their own events.
 */
package com.adobe.ayv.analytics;

import com.adobe.ayv.analytics.metrics.CollectionMetrics;
import com.adobe.ayv.analytics.metrics.NestedMetrics;
import com.adobe.ayv.analytics.metrics.ReferralMetrics;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.joins.CollectionElement;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CollectionEvents
{
   @Inject
   AnalyticsTracker _tracker;

   @Inject
   ReferralMetrics _referralMetrics;

   /**
    * Written only by trackScroll, trackView and trackOpen; read by trackClick, trackImpression and
    * getStateData.
    */
   private CollectionMetrics _collectionMetrics = new CollectionMetrics();

   @Inject
   public CollectionEvents()
   {
      // Empty
   }

   public void trackScroll(CollectionElement element)
   {
      _collectionMetrics.setMetrics(element);
      _referralMetrics.setMetrics(element, ReferralMetrics.GestureType.SCROLL);
      _tracker.trackAction("CollectionScroll",
         _collectionMetrics.getMapForObject(),
         _referralMetrics.getMapForObject());
   }

   /**
    * The clicked element goes into a local NestedMetrics, so the stored collection metrics are
    * sent unchanged beside it.
    */
   public void trackClick(CollectionElement element, CollectionElement parentElement)
   {
      // Set metrics
      NestedMetrics nestedMetrics = new NestedMetrics();
      nestedMetrics.setMetrics(element);

      _referralMetrics.setMetrics(parentElement, ReferralMetrics.GestureType.CLICK);

      _tracker.trackAction("CollectionClick",
         nestedMetrics.getMapForObject(),
         _collectionMetrics.getMapForObject(),
         _referralMetrics.getMapForObject());
   }

   /**
    * Overwrites the stored collection metrics but leaves referral data as last set.
    */
   public void trackView(CollectionElement element)
   {
      // Set metrics
      _collectionMetrics.setMetrics(element);

      // Track state
      _tracker.trackState("CollectionView",
         _collectionMetrics.getPageName(),
         _collectionMetrics.getMapForObject(),
         _referralMetrics.getMapForObject());
   }

   public void trackOpen(CollectionElement element)
   {
      ContentElement<?> contentElement = element.getContentElement();

      // Compares against the name last stored by any setMetrics call, so opening A then A again
      // sends one event, while A, B, A sends three; a trackView or trackScroll of A followed by
      // trackOpen of A also sends nothing.
      if (!contentElement.getName().equals(_collectionMetrics.getCollectionName()))
      {
         // Set metrics
         _collectionMetrics.setMetrics(element);

         // The content element must be a Collection here, otherwise the cast throws
         // ClassCastException.
         Collection collectionElement = (Collection)contentElement;
         // The value returned by incrementViewCount becomes the open count sent with this event,
         // so the count only grows on opens that pass the name check.
         _collectionMetrics.setCollectionOpenCount(collectionElement.incrementViewCount());

         // Track state
         _tracker.trackState("CollectionOpen",
            _collectionMetrics.getPageName(),
            _collectionMetrics.getMapForObject(),
            _referralMetrics.getMapForObject());
      }
   }

   public void trackImpression(CollectionElement element)
   {
      NestedMetrics nestedMetrics = new NestedMetrics();

      // Set metrics
      nestedMetrics.setMetrics(element);

      // Track action
      _tracker.trackAction("CollectionImpression",
         nestedMetrics.getMapForObject(),
         _collectionMetrics.getMapForObject(),
         _referralMetrics.getMapForObject());
   }

   /**
    * Returns the map of the stored collection metrics that ArticleEvents and BannerEvents attach
    * to their events.
    */
   public Map<String, Object> getStateData()
   {
      return _collectionMetrics.getMapForObject();
   }
}
