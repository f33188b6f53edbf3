/*
 * Reports banner click and impression actions to the analytics tracker. Each method fills a new
 * BannerMetrics from the given element per call. It pairs that with the collection state from
 * CollectionEvents and the injected referral metrics.
 */
package com.adobe.ayv.analytics;

import com.adobe.ayv.analytics.metrics.BannerMetrics;
import com.adobe.ayv.analytics.metrics.ReferralMetrics;
import com.adobe.ayv.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BannerEvents
{
   @Inject
   AnalyticsTracker _tracker;

   @Inject
   CollectionEvents _collectionEvents;

   @Inject
   ReferralMetrics _referralMetrics;

   private BannerMetrics _bannerMetrics = new BannerMetrics();

   @Inject
   public BannerEvents()
   {
   }

   public void trackClick(CollectionElement element, CollectionElement parentElement)
   {
      // Set metrics
      BannerMetrics metrics = new BannerMetrics();
      metrics.setMetrics(element);

      // Click overwrites the referral data with the parent element and the CLICK gesture before
      // sending it, whereas trackImpression sends the referral data as last set.
      _referralMetrics.setMetrics(parentElement, ReferralMetrics.GestureType.CLICK);

      // Track Action
      _tracker.trackAction("BannerClick",
         metrics.getMapForObject(),
         _collectionEvents.getStateData(),
         _referralMetrics.getMapForObject());
   }

   public void trackImpression(CollectionElement element)
   {
      // Set metrics
      BannerMetrics metrics = new BannerMetrics();
      metrics.setMetrics(element);

      // Track Action
      _tracker.trackAction("BannerImpression",
         metrics.getMapForObject(),
         _collectionEvents.getStateData(),
         _referralMetrics.getMapForObject());
   }
}
