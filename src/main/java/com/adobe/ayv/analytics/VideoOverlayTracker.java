package com.adobe.ayv.analytics;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adds once-only overlay start and stop, plus a play-state machine that drops repeated video
 * events.
 */
public class VideoOverlayTracker extends OverlayTracker
{
   public enum VideoPlayState
   {
      UNINITIALIZED,
      PLAYING,
      PAUSED,
      STOPPED
   }

   /**
    * A concurrent map because the "mediaSettings" checks read it outside the lock.
    */
   protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<>();

   private VideoPlayState _videoPlayState     = VideoPlayState.UNINITIALIZED;
   /**
    * True between a tracked start and the next tracked stop.
    */
   private AtomicBoolean _isOverlayStarted = new AtomicBoolean(false);

   // Guards _videoPlayState
   private final Object _videoPlayStateLock = new Object();

   public VideoOverlayTracker(Overlay overlay, Article article)
   {
      super(overlay, article);

      // Inject
      MainApplication.getApplication().getApplicationGraph().inject(this);
   }

   @Override
   public void trackStart(boolean autoplay)
   {
      // compareAndSet lets only the first start after construction, or after a stop, fire, even
      // when threads race.
      if((_isOverlayStarted.compareAndSet(false, true)))
      {
         super.trackStart(autoplay);
      }
   }

   @Override
   public void trackStop()
   {
      // Ensures the tracker is not trying track for an overlay that was never started
      if(_isOverlayStarted.compareAndSet(true, false))
      {
         super.trackStop();
      }
   }

   /**
    * Fires VideoStart from any state except PLAYING, including after a stop. Progress is in whole
    * seconds rounded up: 12,300 ms gives 13.0.
    */
   public void trackVideoStart(int duration, int currentTime)
   {
      synchronized (_videoPlayStateLock)
      {
         // Settings are created on the first start only. The state never returns to UNINITIALIZED.
         if(_videoPlayState == VideoPlayState.UNINITIALIZED)
         {
            initializeMediaSettings(duration);
         }

         // Prevents this state from firing multiple times
         if(_videoPlayState != VideoPlayState.PLAYING)
         {
            // Set the value for what your player says
            // is the current playback position
            _mediaMetrics.put("progress", Math.ceil(currentTime / 1000.0));

            //Track
            _tracker.trackMedia("VideoStart", _mediaMetrics);

            // Update the current play state
            _videoPlayState = VideoPlayState.PLAYING;
         }
      }
   }

   /**
    * A stop before the first start is dropped with a warning, not queued. After that it fires once
    * until the next start or resume.
    */
   public void trackVideoStop(int currentTime)
   {
      // This check is outside the lock, so it relies on the map being concurrent.
      if (!_mediaMetrics.containsKey("mediaSettings"))
      {
         DpsLog.w(DpsLogCategory.ANALYTICS,"MediaSettings has not yet been initialized. VideoStart was never called");
         return;
      }

      synchronized (_videoPlayStateLock)
      {
         // Prevents this state from firing multiple times
         if(_videoPlayState != VideoPlayState.STOPPED)
         {
            // Set the value for what your player says
            // is the current playback position
            _mediaMetrics.put("progress", Math.ceil(currentTime / 1000.0));

            //Track
            _tracker.trackMedia("VideoStop", _mediaMetrics);

            // Update the current play state
            _videoPlayState = VideoPlayState.STOPPED;
         }
      }
   }

   /**
    * Fires only from PLAYING. A second pause, or a pause after a stop, is dropped.
    */
   public void trackVideoPause(int currentTime)
   {
      if (!_mediaMetrics.containsKey("mediaSettings"))
      {
         DpsLog.w(DpsLogCategory.ANALYTICS,"MediaSettings has not yet been initialized. VideoStart was never called");
         return;
      }

      synchronized (_videoPlayStateLock)
      {
         // Prevents this state from firing multiple times
         if((_videoPlayState != VideoPlayState.PAUSED) && (_videoPlayState != VideoPlayState.STOPPED))
         {
            //Set the value for what your player says
            // is the current playback position
            _mediaMetrics.put("progress", Math.ceil(currentTime / 1000.0));

            //Track
            _tracker.trackMedia("VideoPause", _mediaMetrics);

            // Update the current play state
            _videoPlayState = VideoPlayState.PAUSED;
         }
      }
   }

   /**
    * Same as trackVideoStart but never creates settings. A resume after a stop also fires.
    */
   public void trackVideoResume(int currentTime)
   {
      if (!_mediaMetrics.containsKey("mediaSettings"))
      {
         DpsLog.w(DpsLogCategory.ANALYTICS,"MediaSettings has not yet been initialized. VideoStart was never called");
         return;
      }

      synchronized (_videoPlayStateLock)
      {
         // Prevents this state from firing multiple times
         if(_videoPlayState != VideoPlayState.PLAYING)
         {
            //Set the value for what your player says
            // is the current playback position
            _mediaMetrics.put("progress", Math.ceil(currentTime / 1000.0));

            //Track
            _tracker.trackMedia("VideoResume", _mediaMetrics);

            // Update the current play state
            _videoPlayState = VideoPlayState.PLAYING;
         }
      }
   }

   /**
    * Called under _videoPlayStateLock. Duration is in whole seconds rounded down: 61,900 ms gives
    * 61.0.
    */
   private void initializeMediaSettings(int duration)
   {
      // The overlay id must be a non-null String. The cast throws otherwise, and ConcurrentHashMap
      // rejects a null value.
      if (!_mediaMetrics.containsKey("mediaSettings"))
      {
         // Use the overlay id as the video name
         String videoName = (String) this._overlayMetrics.getData("id");

         // Create your media settings
         MediaSettings mediaSettings = Media.settingsWith(videoName, Math.floor(duration / 1000.0), "Android Native Player", "Android Native Player Id");
         // Milestones are percentages of the duration: 25, 50 and 75.
         mediaSettings.milestones = "25,50,75";
         mediaSettings.segmentByMilestones = true;
         mediaSettings.completeCloseOffsetThreshold = 2;

         // Store in metrics
         _mediaMetrics.put("videoName", videoName);
         // Stored last, because its presence is the flag that the stop, pause and resume methods
         // test.
         _mediaMetrics.put("mediaSettings", mediaSettings);
      }
      else
      {
         DpsLog.w(DpsLogCategory.ANALYTICS,"MediaSettings has already been initialized. MediaSettings should only be initialized once");
      }
   }
}
