/*
 * Defines what a controller for article content in the collection view must provide, and tracks
 * whether that content is ready to display. Subclasses call setReadyToDisplay as loading
 * progresses. The flag is held atomically, and each real change is sent once through a signal to
 * the handlers registered with addReadyToDisplayHandler.
 */
package com.adobe.ayv.collectionview.controller;

import android.view.View;

import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractArticleContentViewController
{
	protected final CollectionContext _context;
	// Handlers registered through this controller; each one is added to the signal only once
	private final Set<Signal.Handler<Boolean>> _readyToDisplayHandlers = new HashSet<>();
	private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
	/**
	 * Starts false, so a first setReadyToDisplay(false) dispatches nothing.
	 */
	private final AtomicBoolean _isReadyToDisplay = new AtomicBoolean(false);

	public AbstractArticleContentViewController(CollectionContext context, SignalFactory signalFactory)
	{
		_context = context;
		_readyToDisplaySignal = signalFactory.createSignal();
	}

	abstract View getView();
	abstract void setMaxDimensions(Dimension maxDimension);
	abstract void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean isVisible);
	abstract void setImmediateVisibility(boolean isVisible);
	public abstract void setContentScaleToDefault();
	abstract void unloadController();
	abstract void updateWindowSize(WindowSize windowSize);
	abstract  void onLifecycleUpdateStarting();
	abstract void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState);
	abstract boolean addMemoryEstimate(WindowLocation windowLocation);

	public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler)
	{
		if(_readyToDisplayHandlers.add(handler))
		{
			_readyToDisplaySignal.add(handler);
		}
	}

	public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler)
	{
		// Only a handler held in the set is removed from the signal, so removing one that was
		// never added through this controller leaves the signal unchanged.
		if(_readyToDisplayHandlers.remove(handler))
		{
			_readyToDisplaySignal.remove(handler);
		}
	}

	public boolean isReadyToDisplay()
	{
		return _isReadyToDisplay.get();
	}

	protected void setReadyToDisplay(boolean isReady)
	{
		// compareAndSet succeeds only when the stored value is the opposite of isReady, so
		// repeated calls with the same value dispatch nothing; for example, calls with true, true,
		// false dispatch true and then false.
		if(_isReadyToDisplay.compareAndSet(!isReady, isReady))
		{
			_readyToDisplaySignal.dispatch(isReady);
		}
	}
}
