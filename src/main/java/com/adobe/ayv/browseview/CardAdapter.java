/*
 * A RecyclerView adapter whose positions are the CardMatrix's card indices. Each position binds a
 * CardView to its card's element, the parent collection element and the distilled values of the
 * element's card template, looked up by template index. While attached to a RecyclerView, the
 * adapter listens to the matrix's paged chunk. Each added page posts a full data-set refresh to
 * the UI thread, and detaching removes both the listener and any refresh still pending.
 */
package com.adobe.ayv.browseview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.model.Card;
import com.adobe.ayv.model.CardMatrix;
import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.DistilledCardTemplate;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * One CardView per card of the matrix, in matrix order, each bound to its element and its
 * template's distilled values. Pages added to the collection's chunk add cards.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    /**
     * Keeps the CardView typed, so binding needs no cast.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;

        CardViewHolder(CardView cardView) {
            super(cardView);
            this.cardView = cardView;
        }
    }

    private final CardMatrix _cardMatrix;
    private final CollectionContext _context;
    private final CollectionElement _collectionElement;
    private final Collection _collection;
    private final ThreadUtils _threadUtils;
    /**
     * Starts empty, so every lookup gives null until setDistilledTemplates is called.
     */
    private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<>();
    /**
     * The chunk actually subscribed to, kept so that detaching unsubscribes from that same chunk.
     */
    private ISignalingPagedChunk _observedChunk = null;

    /**
     * A single instance, so the pending post can be found and removed on detach.
     */
    private final Runnable _notifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    /**
     * Posted, so the collection has placed the new page's cards in the matrix first.
     */
    private final Signal.Handler<List<CollectionElement>> _pageAddedHandler = new Signal.Handler<List<CollectionElement>>() {
        @Override
        public void onDispatch(List<CollectionElement> data) {
            _threadUtils.postOnUiThread(_notifyRunnable, 0, true);
        }
    };

    /**
     * @param collectionElement the element whose content is the collection
     */
    public CardAdapter(CardMatrix cardMatrix, CollectionContext context, CollectionElement collectionElement,
                       Collection collection, ThreadUtils threadUtils) {
        _cardMatrix = cardMatrix;
        _context = context;
        _collectionElement = collectionElement;
        _collection = collection;
        _threadUtils = threadUtils;
    }

    public CardMatrix getCardMatrix() {
        return _cardMatrix;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Collection getCollection() {
        return _collection;
    }

    /**
     * Keyed by CardTemplate index.
     */
    public void setDistilledTemplates(SparseArray<DistilledCardTemplate> distilledTemplates) {
        // Replaces the whole map without notifying, so cards already bound keep their old values
        // until they are bound again.
        _distilledTemplates = distilledTemplates;
    }

    public Card getCard(int position) {
        return _cardMatrix.getCard(position);
    }

    @Override
    public int getItemCount() {
        // The matrix's count is read on every call, so it grows as pages add cards.
        return _cardMatrix.getCount();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(new CardView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        CollectionElement element = _cardMatrix.getCard(position).getElement();
        CardTemplate template = element.getCardTemplate();
        // A card with no template, or whose template index is not in the map, is bound with null
        // distilled values.
        DistilledCardTemplate distilled = template != null ? _distilledTemplates.get(template.getIndex()) : null;
        holder.cardView.bind(_context, _collectionElement, element, distilled);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Subscribed on attach and unsubscribed on detach, so a detached adapter receives no page
        // events.
        _observedChunk = _cardMatrix.getPagedChunk();
        if (_observedChunk != null) {
            _observedChunk.getPageAddedSignal().add(_pageAddedHandler);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (_observedChunk != null) {
            _observedChunk.getPageAddedSignal().remove(_pageAddedHandler);
            _observedChunk = null;
        }
        // A refresh still waiting in the queue is dropped, so none runs after detaching.
        _threadUtils.removeUiThreadRunnable(_notifyRunnable);
    }
}
