/*
 * Base controller for one entity in the collection view. It places the entity's view beside its
 * neighbours and tracks its distance from the focused element and whether it is visible. When that
 * distance becomes zero, it tells the HUD which content is in focus. It also lays a splash screen,
 * a paywall or an update pill over the entity view. Subclasses supply the view and handle
 * downloads and lifecycle, then call onFinishedDownloading to notify listeners on the
 * finished-downloading signal. Update-property handlers show the pill, and tapping the pill
 * restarts the collection activity at the top-level content.
 */
package com.adobe.ayv.collectionview.controller;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.browseview.view.UpdatePill;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.paywall.PaywallView;
import com.adobe.ayv.collectionview.view.EntityView;
import com.adobe.ayv.collectionview.view.SplashScreenView;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.DynamicSizedImageHref;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

public abstract class AbstractEntityViewController
{
	protected final ViewFactory _viewFactory;
	private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedDownloadingSignal;
	protected final CollectionContext _context;
	protected final BackgroundExecutor _backgroundExecutor;
	protected final ThreadUtils _threadUtils;
	protected final DeviceUtils _deviceUtils;
	protected final CollectionElement _collectionElement;

	/**
	 * Field injection fills this after construction, so it is still null while the constructor
	 * runs.
	 */
	@Inject AuthenticationModel _authenticationModel;

	private ContentElement _contentElement = null;
	private WindowSize _windowSize = new WindowSize();
	protected Dimension _maxDimension = null;
	private boolean _isVisible = false;
	/**
	 * Integer.MAX_VALUE stands for no known distance; unloadController restores it, so any later
	 * real distance, including zero, counts as a change.
	 */
	private int _distanceFromFocusElement = Integer.MAX_VALUE;
	/**
	 * Together with a null _maxDimension, -1 makes the first setMaxDimensions call apply its
	 * layout.
	 */
	private int _entityIndex = -1;

	private SplashScreenView _splashScreenView = null;

	/**
	 * Only ever set to true, so the splash title and thumbnail are set at most once per
	 * controller, however often showSplashScreen runs.
	 */
	private boolean _splashScreenMetadataShown = false;

	private PaywallView _paywallView = null;
	protected UpdatePill _updatePill = null;
	/**
	 * volatile makes a value written through setPreventNewDownloads visible to reads on other
	 * threads.
	 */
	protected volatile boolean _preventNewDownloads = false;

	public AbstractEntityViewController(CollectionContext context,
										CollectionElement collectionElement,
										ContentElement content,
										int initialDistanceFromFocusElement,
										boolean preventNewDownloads,
										ViewFactory viewFactory,
										BackgroundExecutor backgroundExecutor,
										ThreadUtils threadUtils,
										DeviceUtils deviceUtils,
										SignalFactory signalFactory)
	{
		// The check comes before setContentElement, which uses _context when the initial distance
		// is zero.
		if (context == null)
			throw new IllegalArgumentException("Context must not be null");

		_context = context;
		_distanceFromFocusElement = initialDistanceFromFocusElement;
		_preventNewDownloads = preventNewDownloads;
		_viewFactory = viewFactory;
		_backgroundExecutor = backgroundExecutor;
		_threadUtils = threadUtils;
		_deviceUtils = deviceUtils;
		_collectionElement = collectionElement;

		this._finishedDownloadingSignal = signalFactory.<AbstractEntityViewController>createSignal();

		// Called last, so the distance and collection element are already set; with an initial
		// distance of 0 the HUD gets the focus content at once, while null content changes nothing
		// because the field already starts null.
		setContentElement(content);
	}

	public abstract EntityView getView();
	void setMaxDimensions(Dimension maxDimension, int entityIndex)
	{
		// Relays the view out only when Dimension.equals reports a new size or the index changes,
		// which skips redundant setLayoutParams calls.
		if (_maxDimension == null || !_maxDimension.equals(maxDimension) || _entityIndex != entityIndex)
		{
			_maxDimension = maxDimension;
			_entityIndex = entityIndex;

			// Entities are laid out side by side, each one as wide as the maximum dimension
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(_maxDimension.width, _maxDimension.height);
			// Example: width 768 at index 2 puts the left edge at 1536, directly after the
			// entities at indexes 0 and 1.
			params.leftMargin = _maxDimension.width * entityIndex;
			View view = getView();
			view.setLayoutParams(params);
		}
	}

	void setDistanceFromFocusCollectionElement(final int distanceFromFocusElement, boolean isVisible)
	{
		// Visibility is stored on every call, even when the distance is unchanged.
		_isVisible = isVisible;

		if (distanceFromFocusElement != _distanceFromFocusElement)
		{
			_distanceFromFocusElement = distanceFromFocusElement;

			// The HUD is updated only on the move to zero, not on repeated calls that stay at
			// zero.
			if (_distanceFromFocusElement == 0)
			{
				_context.getHudViewController().setFocusContent(_collectionElement, _contentElement);
			}
		}
	}

	protected void setContentElement(ContentElement content)
	{
		// Compares references, so an equal but distinct object still counts as new content.
		if (_contentElement != content)
		{
			_contentElement = content;

			if (_distanceFromFocusElement == 0)
			{
				_context.getHudViewController().setFocusContent(_collectionElement, _contentElement);
			}
		}
	}

	void setArticleScaleToDefault() {}
	void updateFlattenedArticlePosition(int distanceFromCurrentEntity) {}
	void setImmediateVisibility(boolean isVisible) { _isVisible = isVisible; }
	public void unloadController()
	{
		// With the distance back at MAX_VALUE, a later call with distance 0 updates the HUD again.
		_distanceFromFocusElement = Integer.MAX_VALUE;
		_isVisible = false;
	}

	WindowSize getWindowSize() { return _windowSize; }
	void updateWindowSize(WindowSize windowSize)
	{
		// Takes one vertical slice from the window size passed in; this controller's own
		// _windowSize is not touched here.
		windowSize.consumeVerticalSlice();
	}

	void onLifecycleUpdateStarting() {}
	abstract void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState);

	boolean addMemoryEstimate(WindowLocation windowLocation) { return true; }

	void setPreventNewDownloads(boolean preventNewDownloads) { this._preventNewDownloads = preventNewDownloads; }

	abstract boolean hasFinishedDownloading();
	protected final void onFinishedDownloading()
	{
		// Sends this controller as the payload, so a listener shared by several controllers can
		// tell which one finished.
		this._finishedDownloadingSignal.dispatch(this);
	}

	public Signal getFinishedDownloadingSignal()
	{
		return this._finishedDownloadingSignal;
	}

	// These methods are intended to be overridden by sub classes
	// Get the title for display in the splash screen / paywall
	protected String getTitle() { return null; }
	// Get the author for display in the paywall
	protected String getAuthor() { return null; }
	protected DynamicSizedImageHref getThumbnailUrl() { return null; }

	protected void showSplashScreen(boolean showMetadata)
	{
		if (_splashScreenView == null)
		{
			_splashScreenView = _viewFactory.createSplashScreenView(_context.getActivity(), getView());
			// If a paywall exists, the splash is inserted at the paywall's index, which puts it
			// beneath the paywall in drawing order; otherwise MATCH_PARENT, which is -1, is used
			// as the index and appends it as the last child.
			getView().addView(_splashScreenView, _paywallView == null ? RelativeLayout.LayoutParams.MATCH_PARENT : getView().indexOfChild(_paywallView));
		}
		else
		{
			_splashScreenView.setVisibility(View.VISIBLE);
		}

		// Needs _contentElement to be set, because its id is read for the thumbnail.
		if (showMetadata && !_splashScreenMetadataShown)
		{
			_splashScreenMetadataShown = true;
			_splashScreenView.setTitle(getTitle());
			_splashScreenView.setImageViewUrl(_contentElement.getId(), getThumbnailUrl());
		}
	}

	protected void hideSplashScreen(SplashScreenView.AnimationType animationType)
	{
		if (_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE)
		{
			// Animates only when the entity is visible and attached to a window; otherwise it is
			// hidden at once without animation.
			if (_isVisible && _splashScreenView.isAttachedToWindow())
			{
				_splashScreenView.animate(animationType);
			}
			else
			{
				_splashScreenView.setVisibility(View.GONE);
			}
		}
	}

	protected SplashScreenView getSplashScreenView()
	{
		return _splashScreenView;
	}

	protected void showPaywall(CollectionElement collectionElement)
	{
		if (_paywallView == null)
		{
			// Built from the collection and content of the element passed in, while the thumbnail
			// id below comes from this controller's own _contentElement.
			_paywallView = _viewFactory.createPaywallView(_context.getActivity(), getView(), collectionElement.getCollection(), collectionElement.getContentElement());
			_paywallView.setTitle(getTitle());
			_paywallView.setAuthor(getAuthor());
			_paywallView.setImageViewUrl(_contentElement.getId(), getThumbnailUrl());
			// An index of -1 appends the paywall as the top child, above any splash screen.
			getView().addView(_paywallView, RelativeLayout.LayoutParams.MATCH_PARENT);

			if (_isVisible)
			{
				// A 500 ms fade from transparent to opaque; fillAfter keeps the opaque end state
				// after it finishes.
				AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(500);
				animation.setFillAfter(true);
				animation.setRepeatCount(0);
				animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation ignoredAnimation)
					{
						// Once faded in, the paywall covers the entity, so any splash beneath it
						// is faded out and hidden.
						_paywallView.clearAnimation();
						if(_splashScreenView != null)
						{
							hideSplashScreen(SplashScreenView.AnimationType.FADE_AND_HIDE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
				_paywallView.setAnimation(animation);
			}
			else if (_splashScreenView != null)
			{
				// Without the fade, the splash is hidden straight away.
				_splashScreenView.setVisibility(View.GONE);
			}
		}
		else
		{
			_paywallView.setVisibility(View.VISIBLE);
		}

		// Runs on every call, both when the paywall is created and when an existing one is shown
		// again.
		_paywallView.updateAuthenticationState();
	}

	protected void hidePaywall()
	{
		if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE)
		{
			if (_isVisible && _paywallView.isAttachedToWindow())
			{
				_paywallView.hidePaywall();
			}
			else
			{
				_paywallView.setVisibility(View.GONE);
			}
		}
	}

	protected void showUpdatePill()
	{
		if (_updatePill == null)
		{
			_updatePill = _viewFactory.createUpdatePill(_context.getActivity(), getView());
			_updatePill.setViewController(this);

			getView().addView(_updatePill, RelativeLayout.LayoutParams.MATCH_PARENT);

			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)_updatePill.getLayoutParams();
			// Moves the pill below the action bar and status bar; for example, a top margin of 8
			// with bars of 56 and 24 gives 88.
			int margin = mlp.topMargin + _deviceUtils.getActionBarHeight(_context.getActivity()) + _deviceUtils.getStatusBarHeight();
			mlp.setMargins(mlp.leftMargin, margin, mlp.rightMargin, mlp.bottomMargin);

			_updatePill.setVisibility(View.VISIBLE);
		}
		else
		{
			_updatePill.setVisibility(View.VISIBLE);
		}
	}

	protected void hideUpdatePill()
	{
		if (_updatePill != null)
		{
			_updatePill.setVisibility(View.GONE);
		}
	}

	protected boolean needsUpdatePill()
	{
		// True only for the top-level element, and only when either the publication or the drawer
		// collection reports that it can update.
		return _context.isTopLevelElement() && (_context.getPublication().canUpdate() || _context.getDrawerCollection().canUpdate());
	}

	protected final Signal.Handler<List<PropertyChange<Collection>>> _tlcCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Collection>> changes) {
			// If we find that the TLC has a newer version, show the update pill
			for (PropertyChange<Collection> change : changes)
			{
				// Matches only an isNewerVersionAvailable change whose new value is true; the new
				// value is expected to be a Boolean.
				if ("isNewerVersionAvailable".equals(change.getPropertyName()) && (Boolean)change.getNewValue())
				{
					// Posts the view change to the UI thread; several matching changes in one list
					// post several calls, and each one just shows the same single pill.
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showUpdatePill();
						}
					});
				}
			}
		}
	};

	protected final Signal.Handler<List<PropertyChange<Publication>>> _publicationCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<Publication>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Publication>> changes) {
			// If we find that the Publication has a newer version, show the update pill
			for (PropertyChange<Publication> change : changes)
			{
				if ("isNewerVersionAvailable".equals(change.getPropertyName()) && (Boolean)change.getNewValue())
				{
					_threadUtils.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showUpdatePill();
						}
					});
				}
			}
		}
	};

	private final Runnable _resetWorld = new Runnable()
	{
		@Override
		public void run()
		{
			// set scroll position to default
			CollectionElement topLevelElement = MainApplication.getPublication().getTopLevelContent();
			// Resets the saved scroll position to its default and persists that in the background
			// before the activity is relaunched.
			topLevelElement.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
			topLevelElement.backgroundPersist();

			// launch collection activity with the top level navigation loadat
			LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelElement.getId(), null, null, null, null, null, null, null);

			Intent intent = new Intent(_context.getActivity(), CollectionActivity.class);
			intent.putExtra("load_at", loadAt);

			// NEW_TASK together with CLEAR_TASK empties the existing task, so the new collection
			// activity is the only one in it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			_context.getActivity().startActivity(intent);
		}
	};

	public void onUpdatePillTapped(UpdatePill pill)
	{
		// Repeats the needsUpdatePill condition and also requires the tap to come from this
		// controller's own pill, so any other pill does nothing.
		if(pill == _updatePill && _context.isTopLevelElement()
		   && (_context.getPublication().canUpdate() || _context.getDrawerCollection().canUpdate()))
		{
			_threadUtils.runOnUiThread(_resetWorld);
		}
	}

	public CollectionElement getCollectionElement()
	{
		return _collectionElement;
	}
}
