/*
 * Hosts one HTML article inside a collection view, building its web view lazily and firing
 * analytics when the article gains focus. The constructor injects dependencies and subscribes to
 * the fragment-resumed and named-anchor signals, and unloadController unsubscribes them. The host
 * drives the controller through setDistanceFromFocusArticle, where a distance of 0 means the
 * article is focused, and through setContentLifecycle, which creates the web view on the first
 * state other than EXIT_FAR and forwards each state to the view's lifecycle delegate. Content
 * readiness marks the controller ready to display, and vertical scroll ends are reported as scroll
 * events.
 */
package com.adobe.ayv.collectionview.controller;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.ArticleEvents;
import com.adobe.ayv.analytics.CollectionEvents;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.content.ContentFactory;
import com.adobe.ayv.content.HtmlAssetView;
import com.adobe.ayv.content.IContent;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.ChangeSignalMessage;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.webview.DpsAbstractWebView;

import javax.inject.Inject;

public class HtmlArticleContentViewController extends AbstractArticleContentViewController
                                              implements DpsAbstractWebView.ScrollListener {

	@Inject
	ArticleViewUtils _articleViewUtils;

	@Inject
	ContentFactory _contentFactory;

	// track the distance of the current article being displayed
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;

	/**
	 * Plain container that gives each visible child the container's full bounds, so the web view
	 * fills whatever size setMaxDimensions assigns.
	 */
	private static class HtmlAssetViewContainer extends ViewGroup{

		public HtmlAssetViewContainer(Activity activity) {
			super(activity);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			setMeasuredDimension(width, height);

			for (int i = 0; i < this.getChildCount(); ++i) {
				View child = this.getChildAt(i);
				// Children are capped at the container size rather than forced to it; the final
				// size comes from onLayout.
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				              MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = this.getWidth();
			int height = this.getHeight();
			for(int i=0; i < this.getChildCount(); ++i){
				View child = this.getChildAt(i);
				// GONE children keep their old bounds; every other child, including INVISIBLE
				// ones, is stretched to the container's width and height.
				if(child.getVisibility() != View.GONE){
					child.layout(0, 0, width, height);
				}
			}
		}
	}

	/**
	 * Stays null until setContentLifecycle first receives a state other than EXIT_FAR, and goes
	 * back to null on unload.
	 */
	private HtmlAssetView _webView = null;
	private final HtmlAssetViewContainer _webViewContainer;
	private final CollectionElement _collectionElement;
	private final Article _article;
	private final Uri _webViewUri;
	private final CollectionEvents _collectionEvents;
	private final ArticleEvents _articleEvents;
	private final Signal.Handler<Void> _fragmentResumedHandler;

	public HtmlArticleContentViewController(CollectionContext context, CollectionElement collElem,
	                                        int articlePosition, SignalFactory signalFactory,
	                                        CollectionEvents collectionEvents,
	                                        ArticleEvents articleEvents) {
		super(context, signalFactory);
		// Injection must come before the uri lookup below, because _articleViewUtils is only set
		// by the injector.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_collectionElement = collElem;
		// The collection element's content must be an Article, or this cast throws
		// ClassCastException.
		_article = (Article) _collectionElement.getContentElement();
		_distanceFromFocusArticle = articlePosition;
		_webViewUri = _articleViewUtils.getHtmlArticleUri(_article);
		_webViewContainer = new HtmlAssetViewContainer(context.getActivity());
		_collectionEvents = collectionEvents;
		_articleEvents = articleEvents;
		// Only counts as a new view when the resume happens while this article is the focused one.
		_fragmentResumedHandler = new Signal.Handler<Void>() {
			@Override
			public void onDispatch(Void data) {
				if(_distanceFromFocusArticle == 0){
					onFocus();
				}
			}
		};

		// track focus again whenever the fragment resumes while this article is the focused one
		_context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
		// The handler field is set by its initializer before this constructor body runs, so it is
		// non-null here.
		_article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);

		// An article created already in focus fires its open and view events at once, since
		// setDistanceFromFocusArticle only fires them on a change to 0.
		if(_distanceFromFocusArticle == 0){
			onFocus();
		}
	}

	@Override
	public View getView() {
		return _webViewContainer;
	}

	@Override
	public void setMaxDimensions(Dimension dimensions) {
		// These articles fill the parent; other articles keep their own aspect ratio and are
		// scaled to fit.
		if (_articleViewUtils.isJupiterHtmlArticle(_article)) {
			_webViewContainer.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else {
			// Scale the publication dimension to match the desired dimensions
			Dimension pubDimensions = _article.getDimensions();
			// The smaller ratio keeps the whole page inside the bounds; for example, bounds of
			// 1000x2000 and a 500x500 article give min(2, 4) = 2, so the layout is 1000x1000.
			float scale = Math.min((float) dimensions.width / pubDimensions.width,
			                       (float) dimensions.height / pubDimensions.height);

			ViewGroup.LayoutParams p =
			    new ViewGroup.LayoutParams((int) (pubDimensions.width * scale),
			                               (int) (pubDimensions.height * scale));
			_webViewContainer.setLayoutParams(p);
		}
	}

	@Override
	public void unloadController() {
		// Saves the element's state before the view is torn down.
		_collectionElement.backgroundPersist();
		if (_webView != null) {
			_webView.getLifecycleDelegate().onExitFar();
			_webView.removeScrollListener(this);
			_webView = null;
			_webViewContainer.removeAllViews();
		}
		// Removing the handlers here stops them from firing after unload; setContentLifecycle adds
		// them back when it handles EXIT_FAR.
		_context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
		_article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
	}

	@Override
	public void setImmediateVisibility(boolean webIsActive) {
		// do nothing
	}

	@Override
	public void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean enableAnimations) {

		// if we are leaving the full screen view of the article
		if(_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0){
			// Example: going from distance 0 to 2 saves the element, while going from 0 to 0 does
			// nothing.
			_collectionElement.backgroundPersist();
		}
		// if we are entering the full screen view of the article
		else if(_distanceFromFocusArticle != distanceFromFocusArticle && distanceFromFocusArticle == 0){
			// Example: going from 1 to 0 fires onFocus once; a repeated 0 fails the inequality and
			// fires nothing.
			onFocus();
		}

		_distanceFromFocusArticle = distanceFromFocusArticle;
	}

	private void onFocus(){
		// track the article open event
		CollectionElement parentCE = _context.getCollectionElement();
		// The collection-open event is sent only when there is a parent collection element; the
		// article view event is always sent.
		if(parentCE != null){
			_collectionEvents.trackOpen(parentCE);
		}
		// track the article view event
		_articleEvents.trackView(_collectionElement);
	}

	@Override
	public void onLifecycleUpdateStarting() {
		// do nothing
	}

	@Override
	public boolean addMemoryEstimate(WindowLocation location) {
		// Always reports that the memory estimate was added, without recording any size.
		return true;
	}

	@Override
	public void updateWindowSize(WindowSize remainingSpace) {
		// Each HTML article takes up exactly one vertical slice of the remaining window.
		remainingSpace.consumeVerticalSlice();
	}

	@Override
	public void setContentLifecycle(WindowLocation location,
	                                IContentLifecycle.LifecycleState lifecycleState) {
		// EXIT_FAR tears down the web view but keeps the signal handlers attached. Every other
		// state first makes sure the web view exists, then forwards the state.
		if (lifecycleState == IContentLifecycle.LifecycleState.EXIT_FAR) {
			unloadController();
			// Adds back the handlers that unloadController just removed, so focus tracking and
			// anchor jumps keep working while the view is unloaded.
			_context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
			_article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
		}
		else {
			// The view is created on demand for any non-EXIT_FAR state, including OUTSIDE, before
			// the state is forwarded.
			if (_webView == null) {
				_webView = _contentFactory.getContentForHtmlUri(_context, _collectionElement,
				                                                _webViewUri, _article.isMigrated());
				_webView.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				_webView.addScrollListener(this);
				_webViewContainer.addView(_webView);
				_webView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
				/*
				 * Process the ready state immediately in case the content is already ready
				 * before the handler was added.
				 */
				_readyHandler.onDispatch(_webView);
			}

			// The NEAR and FAR states are forwarded with a fixed first argument of 0.
			switch (lifecycleState) {
				case IN_VIEW:
					_webView.getLifecycleDelegate().onInView();
					break;
				case NEAR:
					_webView.getLifecycleDelegate().onNear(0, location);
					break;
				case FAR:
					_webView.getLifecycleDelegate().onFar(0, location);
					break;
				case OUTSIDE:
					_webView.getLifecycleDelegate().onOutside();
					break;
				// EXIT_FAR never reaches this point because it is handled above, so only an enum
				// value without a case can land here.
				default:
					throw new IllegalStateException("Unhandled lifecycle state: " + lifecycleState);
			}

		}
	}

	@Override
	public void setContentScaleToDefault() {
		// do nothing
	}

	// track vertical scrolling of the html article
	@Override
	public void onScrollEnd(DpsAbstractWebView.Direction y_direction) {
		// Only vertical scroll ends are tracked; any other direction is ignored.
		if (y_direction == DpsAbstractWebView.Direction.DOWN || y_direction == DpsAbstractWebView.Direction.UP) {
			_articleEvents.trackScroll(_collectionElement);
		}
	}

	/*
	 * Signal.Handler implementations
	 */

	private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = 
	    new Signal.Handler<ChangeSignalMessage<String>>() {
		    
		    @Override
		    public void onDispatch(ChangeSignalMessage<String> data) {
			    Object sender = data.getSender();
			    // Anchor changes are dropped while the web view is unloaded.
			    if (sender instanceof Article && _webView != null) {
				    Article article = (Article) sender;
				    // Reading the anchor also clears it, so each change is navigated to at most
				    // once.
				    String namedAnchor = article.getAndResetNamedAnchor();
				    _webView.navToNamedAnchor(namedAnchor);
			    }
		    }
	    };

	private final Signal.Handler<IContent> _readyHandler = 
	    new Signal.Handler<IContent>() {
		    @Override
		    public void onDispatch(IContent data) {
			    // Readiness is only ever set to true here; partial states are ignored, and this
			    // handler never sets it back to false.
			    if (data.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL) {
				    setReadyToDisplay(true);
			    }
		    }
		};
}
