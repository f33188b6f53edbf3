/*
 * A tappable frame that forwards taps to the view controller set on it. The constructor injects
 * the executor from the application graph and installs a click listener. That listener calls the
 * controller's onUpdatePillTapped when a controller is present. The constructor also builds a
 * gesture listener, exposed through getOnGestureListener, that consumes down and up events. It
 * turns a single tap into performClick, so gesture-driven taps reach the same click path.
 */
package com.adobe.ayv.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.collectionview.controller.AbstractEntityViewController;
import com.adobe.ayv.collectionview.gesture.HasOnGestureListener;
import com.adobe.ayv.collectionview.gesture.OnGestureListener;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import javax.inject.Inject;

public class UpdatePill
  extends FrameLayout
  implements HasOnGestureListener
{
  @Inject
  BackgroundExecutor          _executor;

  private AbstractEntityViewController _viewController;

  private OnGestureListener _gestureListener;

  public UpdatePill(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    // Injection runs inside the constructor, so _executor is set before any other method of the
    // pill can run.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    addOnClickListener();

    _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
      @Override
      public boolean onDown(MotionEvent e)
      {
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e)
      {
        performClick();
        return true;
      }

      @Override
      public boolean onUp(MotionEvent ev)
      {
        return true;
      }
    };
  }

  public void setViewController(AbstractEntityViewController viewController)
  {
    _viewController = viewController;
  }

  private void addOnClickListener()
  {
    this.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Taps that arrive before setViewController, or after it is given null, are ignored.
        if(_viewController != null)
        {
          _viewController.onUpdatePillTapped(UpdatePill.this);
        }
      }
    });
  }


  @Override
  public OnGestureListener getOnGestureListener()
  {
    return (_gestureListener);
  }

}
