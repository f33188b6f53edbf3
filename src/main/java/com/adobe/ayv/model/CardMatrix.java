/*
 * Keeps a collection's browse grid in two forms: a list of cards in the order they were placed,
 * and a table of rows mapping each cell to the card that covers it. A layout pass calls isFree and
 * then place for each card. The grid only grows downward and never shrinks. Methods that touch the
 * lists are synchronized on the matrix, and getPagedChunk rebuilds the transient chunk from its
 * stored id.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The browse grid of a collection: a fixed number of columns and as many rows as the placed
 * cards need. LayoutAlgorithm places the cards of the paged chunk it follows; the browse view
 * reads them back by index or by cell. Stored serialized with its Collection: the chunk is kept
 * as its id and loaded again on first use.
 */
public class CardMatrix implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Used to load the chunk of a deserialized matrix by its integer id. */
    @Inject static PersistenceManager _persistenceManager;

    private transient ISignalingPagedChunk _pagedChunk;
    /**
     * -1 means there is no chunk to reload: either none was set or it was not a PagedChunk.
     */
    private int _pagedChunkId = -1;

    private final int _width;
    private final List<Card> _cards = new ArrayList<Card>();
    /** One array per row; each cell holds the card covering it or null. */
    private final List<Card[]> _rows = new ArrayList<Card[]>();

    public CardMatrix(ISignalingPagedChunk chunk, int cellsPerRow) {
        _width = cellsPerRow;
        setPagedChunk(chunk);
    }

    public synchronized ISignalingPagedChunk getPagedChunk() {
        // Reloads only when the chunk was lost to serialization and an id is known. A failed load
        // is logged and leaves null, so the next call tries again.
        if (_pagedChunk == null && _pagedChunkId != -1) {
            try {
                synchronized (PagedChunk.DATABASE_LOCK) {
                    _pagedChunk = _persistenceManager.createDao(PagedChunk.class, Integer.class).queryForId(_pagedChunkId);
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the PagedChunk of a CardMatrix");
            }
        }
        return _pagedChunk;
    }

    public synchronized void setPagedChunk(ISignalingPagedChunk chunk) {
        _pagedChunk = chunk;
        // Only a PagedChunk has an id to keep. Any other chunk is lost on serialization and comes
        // back as null.
        _pagedChunkId = chunk instanceof PagedChunk ? ((PagedChunk) chunk).getId() : -1;
    }

    /** Number of cards placed. */
    public synchronized int getCount() {
        return _cards.size();
    }

    /** Number of columns. */
    public int getWidth() {
        return _width;
    }

    /** Number of rows in use. */
    public synchronized int getHeight() {
        return _rows.size();
    }

    /** The index-th card placed. */
    public synchronized Card getCard(int index) {
        return _cards.get(index);
    }

    /**
     * True when a width x height block at (row, column) lies within the columns and covers no
     * placed card. Rows below the current height are free.
     */
    public synchronized boolean isFree(int row, int column, int width, int height) {
        // A block that starts below the current last row passes, because place adds the rows it
        // needs.
        if (row < 0 || column < 0 || column + width > _width) {
            return false;
        }
        // Stops at the last existing row. For example, a block 3 high at row 4 in a 5-row grid
        // checks only row 4.
        for (int r = row; r < Math.min(row + height, _rows.size()); r++) {
            for (int c = column; c < column + width; c++) {
                if (_rows.get(r)[c] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Places the card with its top left cell at (row, column), adding rows as needed. The caller
     * checks isFree first.
     */
    public synchronized void place(Card card, int row, int column) {
        // Adds empty rows until the card's bottom row exists. For example, a card 2 high at row 3
        // in a 3-row grid adds rows 3 and 4.
        while (_rows.size() < row + card.getHeight()) {
            _rows.add(new Card[_width]);
        }
        for (int r = row; r < row + card.getHeight(); r++) {
            for (int c = column; c < column + card.getWidth(); c++) {
                // Every covered cell points to the same card, so isFree sees all of them as taken.
                _rows.get(r)[c] = card;
            }
        }
        card.setPosition(row, column);
        // Card indexes follow placement order.
        _cards.add(card);
    }
}
