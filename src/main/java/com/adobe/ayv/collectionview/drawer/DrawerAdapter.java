/*
 * Feeds a RecyclerView navigation drawer with rows built from the drawer collection's leading
 * chunk, plus a brand logo, dividers, sign-in and settings rows. The constructor subscribes to
 * change signals on the top-level element, the drawer collection, the leading chunk and the auth
 * model. Chunk, page and auth changes rerun _updateDrawer on the UI thread, which rebuilds the
 * rows and then the selection. A scroll-position change moves the shared Selector to the focused
 * element, which holders read when bound. Further pages load on the executor one request at a
 * time, and loading continues while each request completes and the chunk stays incomplete.
 */
package com.adobe.ayv.collectionview.drawer;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.ayv.R;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.drawer.DrawerMenuItem.ItemType;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.CollectionScrollPosition;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.CollectionLoadMoreElementsOperation;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.operation.exceptions.OperationException;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder> {

	/**
	 * Shared with every holder this adapter creates: updateSelection writes it, and
	 * DrawerItemHolder.bindMenuItem reads it to decide which row is highlighted.
	 */
	private final Selector<CollectionElement> _selector;
	private final CollectionElement _topLevelCollectionElement;
	/**
	 * Rows in display order, rebuilt by updateList and indexed by adapter position in
	 * onBindViewHolder, getItemViewType and getSelectedIndex.
	 */
	private final List<DrawerMenuItem> _drawerItems;
	private ThreadUtils _threadUtils;
	private final CollectionContext _context;
	private AuthenticationModel _authModel;
	private SettingsService _settingsService;
	private Executor _executor;
	private ImageView _brandImage;
	/**
	 * Cleared when Glide fails to load the logo and set again when the publication's logo changes;
	 * while false, updateList leaves out the brand row and its divider.
	 */
	private boolean _showBrandImage = true;

	/**
	 * True while a load-more task is queued or running, so repeated calls do not queue a second
	 * task for the same chunk.
	 */
	private final AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);

	public DrawerAdapter(
			final CollectionElement topLevelCollectionElement,
			final ThreadUtils threadUtils,
			final SignalFactory signalFactory,
			final CollectionContext context,
			AuthenticationModel authenticationModel,
			SettingsService settingsService,
			Executor executor) {

		_topLevelCollectionElement = topLevelCollectionElement;
		_threadUtils = threadUtils;
		_selector = new Selector<CollectionElement>(signalFactory);
		_drawerItems = new ArrayList<DrawerMenuItem>();
		_context = context;
		_authModel = authenticationModel;

		// These handlers are instance fields whose initializers run before the constructor body,
		// so they are already set when registered here.
		_topLevelCollectionElement.getChangedSignal()
				.add(_collectionElementChangeHandler);
		_context.getDrawerCollection().getChangedSignal()
				.add(_collectionChangeHandler);
		_context.getDrawerCollection().getLeadingChunk().getPageAddedSignal()
				.add(_pageAddedHandler);
		_authModel.getChangedSignal().add(_authChangeHandler);

		_settingsService = settingsService;
		_executor = executor;

		// Called directly on the constructing thread rather than through runOnUiThread, so the
		// first rows and selection exist before any signal fires.
		_updateDrawer.run();
		loadMoreElementsIfNecessary();
	}

	/**
	 * Row order is: brand image and divider (only with a logo), the viewable elements, a divider,
	 * sign-in (only with authentication), then settings. For example, a logo, 3 elements and
	 * authentication give 8 rows. A shell collection leaves the list empty.
	 */
	private synchronized void updateList() {
		// Starting from an empty list lets every signal rebuild the whole drawer without duplicate
		// rows.
		_drawerItems.clear();
		Collection collection = _context.getDrawerCollection();
		if (!collection.isShell()) {
			ISignalingPagedChunk elements = collection.getLeadingChunk();

			if (_showBrandImage && _context.getPublication().getLogoHref() != null && !_context.getPublication().getLogoHref().isEmpty()) {
				_drawerItems.add(new DrawerMenuItem(ItemType.BRANDING_IMAGE, _context.getPublication().getLogoHref()));
				_drawerItems.add(new DrawerMenuItem(ItemType.DIVIDER));
			}

			if (elements != null) {
				// Iterates over a copy of the viewable elements, so changes to the chunk during
				// the loop do not affect it.
				ArrayList<CollectionElement> viewableElements = new ArrayList<>(elements.getViewableElements());
				for (CollectionElement element : viewableElements) {
					ContentElement<?> contentElement = element.getContentElement();
					// Content that is neither an Article nor a Collection gets no row.
					if (contentElement instanceof Article) {
						//don't show articles hidden from the browse page
						if(!((Article) contentElement).hideFromBrowsePage()){
							_drawerItems.add(new DrawerMenuItem(ItemType.COLLECTION_ELEMENT, element));
						}
					} else if (contentElement instanceof Collection) {
						_drawerItems.add(new DrawerMenuItem(ItemType.COLLECTION_ELEMENT, element));
					}
				}
				// The trailing divider, sign-in and settings rows are added only when the chunk is
				// non-null, so a null chunk yields at most the brand rows.
				_drawerItems.add(new DrawerMenuItem(ItemType.DIVIDER));

				if (_authModel.hasAuthentication()) {
					_drawerItems.add(new DrawerMenuItem(ItemType.SIGN_IN, _authModel));
				}
				_drawerItems.add(new DrawerMenuItem(ItemType.SETTINGS));

			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * viewType follows getItemViewType: 0 is a text row, 1 a divider, 2 the brand image.
	 */
	@Override
	public DrawerItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		DrawerItemHolder holder = null;
		if (viewType == 0) {
			TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row_item, parent, false);
			holder = new DrawerItemHolder(view, _selector, _context.getActivity());
		} else if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_panel_divider, parent, false);
			holder = new DrawerItemHolder(view, _selector, _context.getActivity());
		} else if (viewType == 2) {
			// Kept in a field so refreshBrandImage, including later runs triggered by a logo
			// change, loads into the most recently created brand view.
			_brandImage = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_panel_brand_page, parent, false);

			refreshBrandImage();

			_context.getPublication().getChangedSignal().add(_publicationChangeHandler);


			holder = new DrawerItemHolder(_brandImage, _selector, _context.getActivity());
		}
		return holder;
	}

	private void refreshBrandImage() {

		// The delivery URL is built on the executor, and its IOException is handled there; only
		// the Glide load is moved back to the UI thread.
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String url = _settingsService.createDeliveryUrl(
							_context.getPublication().getId(), _context.getPublication().getLogoHref());

					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Activity activity = _context.getActivity();
							// Glide refuses loads for a destroyed activity, so the load is skipped
							// once the activity is gone.
							if (!activity.isDestroyed()) {

								// DiskCacheStrategy.SOURCE keeps the originally downloaded image
								// on disk instead of the resized result.
								Glide.with(activity).load(url).crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener<String, GlideDrawable>() {
									@Override
									public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

										// A failed logo load removes the brand row and its divider
										// by rebuilding the list with the flag off.
										_showBrandImage = false;
										updateList();
										notifyDataSetChanged();

										// Returning false leaves Glide to finish its normal
										// failure handling on the target.
										return false;
									}

									@Override
									public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
										// Returning false lets Glide set the drawable on
										// _brandImage itself, with the cross-fade.
										return false;
									}
								}).into(_brandImage);
							}
						}
					});

				} catch (IOException e) {
					// The brand row stays in the list without a loaded image; nothing is retried
					// until the logo changes.
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load thumbnail url");
				}
			}
		});
	}

	@Override
	public void onBindViewHolder(DrawerItemHolder holder, int pos) {
		holder.bindMenuItem(_drawerItems.get(pos));
	}

	@Override
	public int getItemCount() {
		return _drawerItems.size();
	}

	/**
	 * Selects the chunk element at the top-level element's focus index, defaulting to 0 with no
	 * scroll position. For example, focus index 2 with 5 viewable elements selects the third
	 * element, while focus index 5 changes nothing.
	 */
	private void updateSelection() {

		Collection collection = _context.getDrawerCollection();
		if(collection.isShell()){
			return;
		}
		ISignalingPagedChunk chunk = collection.getLeadingChunk();
		if(chunk == null || chunk.getViewableElements() == null){
			return;
		}

		CollectionScrollPosition position = (CollectionScrollPosition) _topLevelCollectionElement.getScrollPosition();
		int index = (position==null) ? 0 : position.getFocusIndex();

		if (chunk.currentViewableSize() > index) {
			CollectionElement focusElement = chunk.getViewableElement(index);
			_selector.setSelection(focusElement);
			// The rebind is posted so it runs on the UI thread, whichever thread changed the
			// scroll position.
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}


	}

	/**
	 * Finds the row of the selected element by equality, because the brand rows and hidden
	 * articles offset row positions from chunk indices. For example, with a logo, the first
	 * element sits at row 2. Returns -1 when nothing is selected or the element has no row.
	 */
	public int getSelectedIndex(){
		int index = -1;
		CollectionElement selection = _selector.getSelection();
		if(selection!=null) {
			int i = 0;
			for (DrawerMenuItem menuItem : _drawerItems) {
				if(menuItem.type.equals(ItemType.COLLECTION_ELEMENT)){
					if(menuItem.extra.equals(selection)){
						index = i;
						break;
					}
				}
				i++;
			}

		}
		return index;
	}

	/**
	 * Every type other than DIVIDER and BRANDING_IMAGE maps to 0, the text-row layout.
	 */
	@Override
	public int getItemViewType(int position){
		int rtn = 0;
		DrawerMenuItem item = _drawerItems.get(position);
		switch(item.type){
			case DIVIDER:
				rtn=1;
				break;
			case BRANDING_IMAGE:
				rtn=2;
				break;
			default:
				break;
		}
		return rtn;
	}

	/**
	 * Public way to resume paging, for example after an earlier load did not complete.
	 */
	public void updateIfNeeded(){
		loadMoreElementsIfNecessary();
	}

	private final Signal.Handler<List<PropertyChange<CollectionElement>>>
			_collectionElementChangeHandler =
			new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
				@Override
				public void onDispatch(List<PropertyChange<CollectionElement>> data) {
					for (PropertyChange<CollectionElement> change : data) {
						// Only scrollPosition changes matter; other property changes on the
						// element are ignored.
						if (change.getPropertyName().equals("scrollPosition")) {
							updateSelection();
						}
					}
				}
			};

	/**
	 * The rows are rebuilt before the selection is updated, so the rebind posted by
	 * updateSelection sees the new list.
	 */
	private final Runnable _updateDrawer = new Runnable() {
		@Override
		public void run() {
			updateList();
			updateSelection();
		}
	};
	private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangeHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Collection>> data) {
			for (PropertyChange<Collection> change : data) {
				// Only changes to the collection's chunks trigger a rebuild.
				if (change.getPropertyName().equals("chunks")) {
					_threadUtils.runOnUiThread(_updateDrawer);
				}
			}
		}
	};
	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
			for (PropertyChange<AuthenticationModel> change : data) {
				// Reacts to whether authentication exists, which adds or removes the sign-in row;
				// sign-in state itself is handled by the holder.
				if (change.getPropertyName().equals("hasAuthentication")) {
					_threadUtils.runOnUiThread(_updateDrawer);
				}
			}
		}
	};
	private final Signal.Handler<List<CollectionElement>> _pageAddedHandler = new Signal.Handler<List<CollectionElement>>() {
		@Override
		public void onDispatch(List<CollectionElement> data) {
			// A new page adds viewable elements, so the drawer is rebuilt whatever the payload.
			_threadUtils.runOnUiThread(_updateDrawer);
		}
	};

	private Signal.Handler<List<PropertyChange<Publication>>> _publicationChangeHandler = new Signal.Handler<List<PropertyChange<Publication>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Publication>> data) {

			for (PropertyChange<Publication> change : data) {
				// Re-enables the brand row and reloads the image. The row list is not rebuilt
				// here, so a brand row hidden after a failure returns at the next updateList.
				if (change.getPropertyName().equals("logo")) {

					_showBrandImage = true;
					refreshBrandImage();
				}
			}
		}
	};

	/**
	 * Requests the next page of the leading chunk on the executor when the chunk is incomplete,
	 * then repeats after each completed request until isComplete is true.
	 */
	private void loadMoreElementsIfNecessary() {

		final Collection drawerCollection = _context.getDrawerCollection();
		final ISignalingPagedChunk elements = drawerCollection.getLeadingChunk();

		if (!elements.isComplete()) {
			// Only the caller that flips the flag from false to true queues a task; other calls
			// return at once.
			if (_isLoadMoreRequested.compareAndSet(false, true)) {
				_executor.execute(new Runnable() {
					@Override
					public void run() {
						CollectionLoadMoreElementsOperation op = null;
						// A null operation means no load was started, so the flag is just reset.
						op = drawerCollection.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
						if (op != null) {
							try {
								op.waitForCompletion();
							} catch (OperationException e) {
								DpsLog.w(DpsLogCategory.BROWSE_VIEW, "DRAWER Load more operation exception: %s", e.getMessage());
								e.printStackTrace();

							} catch (InterruptedException e) {
								DpsLog.w(DpsLogCategory.BROWSE_VIEW, " DRAWER Load more operation interrupted: %s", e.getMessage());
								e.printStackTrace();
							} finally {
								// The flag is cleared before the recursive call so that call can
								// claim it again. A final state other than COMPLETED stops paging
								// until this method is called again, for example through
								// updateIfNeeded.
								_isLoadMoreRequested.set(false);
								// keep loading pages until the chunk is complete
								if (op.getState() == OperationState.COMPLETED) {
									loadMoreElementsIfNecessary();
								}
							}
						} else {
							_isLoadMoreRequested.set(false);
						}
					}
				});

			}
		}
	}
}
