package com.adobe.ayv.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.CollectionEvents;
import com.adobe.ayv.browseview.BrowseViewLayoutManager;
import com.adobe.ayv.browseview.CardAdapter;
import com.adobe.ayv.collectionview.view.DpsRecyclerView;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.CardMatrix;
import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.DistilledCardTemplate;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.joins.LayoutCardTemplate;
import com.adobe.ayv.utils.UiUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * The Browse view: a recycler view that lays out the cards of a collection in a matrix whose
 * number of columns is given by the card matrix.
 */
public class BrowseView
  extends DpsRecyclerView
{
  /*
   * Dependencies
   */
  @Inject
  CollectionEvents _collectionEvents;

  @Inject
  BackgroundExecutor _executor;


  /*
   * Matrix and position
   */
  CardMatrix                   _matrix              = null;
  private BrowseViewLayoutManager _layoutManager;
  private CollectionElement       _collectionElement   = null;

  /*
   * Cell, line, height and margin related fields
   */
  private int   _lateralMarginPx  = -1;
  private int   _topMarginPx      = -1;
  private int   _gutterPx         = -1;
  private Collection _collection      = null;
  private int   _cellWidth        = 0;
  private float _cellAspectRatio  = -1;
  private DisplayMetrics _displayMetrics;
  /*
   * Templates and descriptions
   */
  private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<DistilledCardTemplate>();
  /**
   * Replaced by resetView() once it has been released, so callers must fetch it again with
   * getReadyLatch() after each setAdapter(). It is released only after a measure pass gives a
   * positive cell width and every template is distilled.
   */
  private CountDownLatch _readyLatch = new CountDownLatch(1);

  /**
   * Keeps track of whether it is the Browse View currently of focus or not
   */
  private boolean _isOnFocus = false;

  /**
   * Controls if the Browse View has distilled the templates at least once.
   */
  private boolean _isDistilled = false;

  /**
   * The task that marks the Browse View as ready.
   */
  private final Runnable _invalidateAndReady = new Runnable()
  {
    @Override
    public void run()
    {
      // Runs on the UI thread through post(), so the release comes after the background
      // distillation has finished.
      _readyLatch.countDown();
    }
  };

  /**
   * The task that distills the templates passed to the Browse View.
   */
  private final Runnable _distillTemplatesRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      /*
       * Internally, CardTemplates will distill themselves, but for it they need the current
       * dimensions of the browseView and the current matrix.
       */
      for(LayoutCardTemplate template : _collection.getLayout().getCardTemplates())
      {
        // Runs on the background executor. It fills, in place, the DistilledCardTemplate that
        // setAdapter() stored under each template index. It reads the cell width, so it is only
        // started once onMeasure() has set a positive one.
        template.getCardTemplate().distill(_distilledTemplates.get(template.getCardTemplate().getIndex()), getCellWidth(), getCellHeight(),
                                           getLateralMarginPx(), getGutterPx(), _matrix.getWidth(), _displayMetrics, _matrix);
      }
      _isDistilled = true;
      // Posted rather than counted down here, so the release happens on the UI thread.
      post(_invalidateAndReady);
    }
  };

  public BrowseView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _displayMetrics = context.getResources().getDisplayMetrics();
  }

  @Override
  protected boolean canScrollVertically()
  {
    return (_layoutManager.canScrollVertically());
  }

  @Override
  protected void trackScroll()
  {
    _collectionEvents.trackScroll(_collectionElement);
  }

  public CountDownLatch getReadyLatch()
  {
    return (_readyLatch);
  }

  @Override
  public void setLayoutManager(LayoutManager layout)
  {
    super.setLayoutManager(layout);
    // Any layout manager that is not a BrowseViewLayoutManager fails this cast.
    // canScrollVertically() needs this field to be set first.
    _layoutManager = (BrowseViewLayoutManager) layout;
  }

  @Override
  public void setAdapter(Adapter adapter)
  {
    // The adapter must be a CardAdapter, or these casts throw.
    _matrix = ((CardAdapter) adapter).getCardMatrix();

    _collectionElement = ((CardAdapter) adapter).getCollectionElement();

    _collection = ((CardAdapter) adapter).getCollection();

    // Assuming that the collection already has the templates distilled
    _isDistilled = true;
    for(LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates())
    {
      CardTemplate template = layoutTemplate.getCardTemplate();
      if(template.hasDistilled(_matrix))
      {
        _distilledTemplates.put(template.getIndex(), template.getDistilled(_matrix));
      }
      else
      {
        /*
         * If some template does not have its distilled version, we will create that and ask the
         * BrowseView to distill them all.
         */
        _isDistilled = false;
        _distilledTemplates.put(template.getIndex(), new DistilledCardTemplate());
      }
    }
    ((CardAdapter) adapter).setDistilledTemplates(_distilledTemplates);

    // Clears the margins, gutter, cell width and aspect ratio cached from the previous collection,
    // so the next measure pass recomputes them for this one.
    resetView();
    super.setAdapter(adapter);
  }

  /**
   * Sets _isOnFocus value.
   *
   * @param isOnFocus
   *          A boolean that represents whether this BrowseView is on focus or not.
   */
  public void setIsOnFocus(boolean isOnFocus)
  {
    _isOnFocus = isOnFocus;
  }

  /**
   * Retrieves the value of _isOnFocus.
   *
   * @return Whether this BrowseView is on focus or not.
   */
  public boolean getIsOnFocus()
  {
    return (_isOnFocus);
  }

  /**
   * Calculates the lateral margin from the collection's layout and caches it.
   *
   * @return The lateral margin calculated.
   */
  public int getLateralMarginPx()
  {
    // -1 means "not computed yet". With no collection it stays -1 and is returned as is. A 0
    // forced by onMeasure() stays cached until resetView().
    if(_collection != null && _lateralMarginPx == -1)
    {
      _lateralMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getLateralMargin(), 0, _displayMetrics);
    }
    return (_lateralMarginPx);
  }

  /**
   * Calculates the top margin from the collection's layout and caches it.
   *
   * @return The top margin calculated in pixel units.
   */
  public int getTopMarginPx()
  {
    if(_collection != null && _topMarginPx == -1)
    {
      _topMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getTopMargin(), 0, _displayMetrics);
    }
    return (_topMarginPx);
  }

  /**
   * Calculates the gutter from the collection's layout and caches it.
   *
   * @return The gutter calculated.
   */
  public int getGutterPx()
  {
    if(_collection != null && _gutterPx == -1)
    {
      _gutterPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getGutter(), 0, _displayMetrics);
    }
    return (_gutterPx);
  }

  /**
   * Returns the width of the cells in the Browse View.
   *
   * @return The cell's width in pixel units.
   */
  public int getCellWidth()
  {
    return (_cellWidth);
  }

  /**
   * Tells the number of columns in the Browse View.
   *
   * @return The number of columns in the matrix.
   */
  public int getCellsPerLine()
  {
    return (_matrix.getWidth());
  }

  /**
   * The aspect ratio of the cell, i.e., width over height.
   *
   * @return The aspect ratio of the cells in the matrix.
   */
  public float getCellAspectRatio()
  {

    if(_collection != null)
    {
      // -1 means "not cached yet". With no collection, -1 is returned.
      if(_cellAspectRatio == -1)
      {
        _cellAspectRatio = _collection.getLayout().getCellAspectRatio();
      }
    }

    return (_cellAspectRatio);
  }

  /**
   * The height (in pixel units) of any cell in the matrix of the BrowseView.
   *
   * @return The cell's height in pixel units.
   */
  public int getCellHeight()
  {
    // Integer cell height from width over ratio, e.g. width 300 and ratio 0.75 give 400. With
    // width 0 it is 0.
    return ((int) ((float) _cellWidth / getCellAspectRatio()));
  }

  private void resetView()
  {
    // An unreleased latch is kept, so threads already waiting on it are still released by the next
    // measure pass.
    if(_readyLatch.getCount() == 0)
    {
      _readyLatch = new CountDownLatch(1);
    }
    _lateralMarginPx = -1;
    _topMarginPx = -1;
    _gutterPx = -1;
    _cellWidth = 0;
    _cellAspectRatio = -1;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int width = 0, height = 0;

    if(_matrix != null)
    {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);

      switch(widthMode)
      {
        case MeasureSpec.AT_MOST:
        case MeasureSpec.EXACTLY:
          width = widthSize;
          break;
        case MeasureSpec.UNSPECIFIED:
        default:
          /*
           * This is outside what we understand (or a mistaken use of the class), but as last case,
           * let's lay it out as if we owned every width of which the elements need.
           */
          width = _matrix.getWidth() * 100;
          break;
      }

      int deadSpace = calculateDeadSpace();
      // Requires at least 1 px per column. For example: width 1080, 4 columns, margins 400 and
      // gutter 100 give dead space 800 + 300 = 1100. That is more than 1076, so the margins and
      // gutter are dropped.
      if(deadSpace > (width - _matrix.getWidth()))
      {
        /*
         * This is a special case. If the gutter and margin sizes, actually, are bigger than the
         * device's width, the layout is not usable anymore (any column will have width equal to 0).
         * To make it usable, let's reduce them to 0 and try to layout again.
         */
        _lateralMarginPx = 0;
        // These zeros stay cached, because the getters only recompute on -1, until resetView().
        _gutterPx = 0;
        deadSpace = calculateDeadSpace();
        DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Layout's gutter and margin are too big. Ignoring them to make viewer usable");
        if(width < _matrix.getWidth())
        {
          DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
        }
      }
      // Integer division drops the remainder. For example: width 1080, margins 20 and gutter 10
      // over 4 columns give (1080 - 70) / 4 = 252.
      _cellWidth = (width - deadSpace) / _matrix.getWidth();

      // Top margin plus one gutter and one cell per row, with no bottom margin. For example, top
      // 20, gutter 10 and cell 336 over 2 rows give 20 + 20 + 672 = 712.
      int desiredHeight = getTopMarginPx() + (getGutterPx() * _matrix.getHeight()) + (getCellHeight() * _matrix.getHeight());

      switch(heightMode)
      {
        case MeasureSpec.AT_MOST:
          height = Math.min(desiredHeight, heightSize);
          break;
        case MeasureSpec.EXACTLY:
          height = heightSize;
          break;
        default:
          /*
           * Otherwise, let's lay it out as if we owned every height of which the elements need.
           */
          height = desiredHeight;
          break;
      }

      // Templates are distilled against the cell width, so the view cannot be ready while that
      // width is still 0.
      if(_readyLatch.getCount() > 0 && _cellWidth > 0)
      {
        if(_isDistilled)
        {
          /*
           * The templates had been distilled before. It's not necessary do it again.
           */
          _readyLatch.countDown();
        }
        else
        {
          /*
           * If the templates have been never distilled, it's necessary to run the
           * _distillTemplatesRunnable, which itself will post _invalidateAndReady to count down
           * _readyLatch once all templates are distilled.
           */
          _executor.execute(_distillTemplatesRunnable);
        }
      }
    }
    // Always called. Without a matrix the view measures 0 x 0.
    setMeasuredDimension(width, height);
  }

  /**
   * For example, margin 20, gutter 10 and 4 columns give 40 + 30 = 70.
   */
  private int calculateDeadSpace()
  {
    // Space taken by both lateral margins and the gutters between columns.
    return ((getLateralMarginPx() * 2) + (getGutterPx() * (_matrix.getWidth() - 1)));
  }

  public Collection getCollection()
  {
    return (_collection);
  }
}
