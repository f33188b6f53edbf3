/*
 * An iterator that returns list items in distance order from a start index. The constructor and
 * every next call ask findNext for the following index and keep it in _nextIndex, so hasNext and
 * getIndexOfNextItem only read that field. _step walks the offset sequence 0, ±1, ±2 and can skip
 * out-of-range offsets, while _visited counts the items actually returned.
 */
package com.adobe.ayv.utils;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list outward from a start index: the start item first, then its neighbours at distance
 * 1, 2, ... on both sides. For start 3, OUTWARD_HIGH_INDEX_FIRST gives 3, 4, 2, 5, 1, ...
 * <p>
 * Without wrap-around a side ends at the list's end and the other side goes on alone. With it the
 * list counts as a ring (index -1 is the last item) and every item is visited once.
 */
public class DpsIterator<T> implements Iterator<T> {

    public enum TraversalType {
        /** At each distance the item after the start comes before the item before it. */
        OUTWARD_HIGH_INDEX_FIRST,
        /** At each distance the item before the start comes before the item after it. */
        OUTWARD_LOW_INDEX_FIRST
    }

    private final List<T> _list;
    private final int _startIndex;
    private final TraversalType _traversalType;
    private final boolean _wrapAround;
    /**
     * The visit order as offsets from the start: 0, then +1/-1 (or -1/+1), +2/-2, ...
     */
    private int _step = 0;
    /**
     * Counts the items already returned; findNext stops when this reaches the list size, which on
     * a ring stops exactly before any index would repeat.
     */
    private int _visited = 0;
    /**
     * Holds the index the next call will return, so the iterator always looks one item ahead; -1
     * marks the end.
     */
    private int _nextIndex;

    public DpsIterator(List<T> list, int startIndex, TraversalType traversalType, boolean wrapAround) {
        _list = list;
        _startIndex = startIndex;
        _traversalType = traversalType;
        _wrapAround = wrapAround;
        // Computing the first index here means an empty list gives hasNext false straight away,
        // because _visited 0 is already at size 0.
        _nextIndex = findNext();
    }

    @Override
    public boolean hasNext() {
        return _nextIndex != -1;
    }

    @Override
    public T next() {
        if (_nextIndex == -1) {
            throw new NoSuchElementException();
        }
        T item = _list.get(_nextIndex);
        // Counted before findNext runs, so the end check inside it sees this item as visited.
        _visited++;
        _nextIndex = findNext();
        return item;
    }

    /**
     * The list index of the item the next call to next() returns, or -1 at the end.
     */
    public int getIndexOfNextItem() {
        return _nextIndex;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts _step into an offset and skips offsets that fall off the list. For example, with
     * size 5, start 3, high first and no wrap-around, steps give 3, 4, 2, then offset +2 (index 5)
     * is skipped, then 1, then +3 (index 6) is skipped, then 0, for the order 3, 4, 2, 1, 0.
     */
    private int findNext() {
        int size = _list.size();
        if (_visited >= size) {
            return -1;
        }
        // Without wrap-around both sides are exhausted once the distance passes the longer side.
        int maxDistance = Math.max(_startIndex, size - 1 - _startIndex);
        while (_wrapAround || (_step + 1) / 2 <= maxDistance) {
            int distance = (_step + 1) / 2;
            // Odd steps are the first side tried at a distance and even steps the second side; the
            // equality sends the odd step to the high side only for OUTWARD_HIGH_INDEX_FIRST.
            boolean high = (_step % 2 == 1) == (_traversalType == TraversalType.OUTWARD_HIGH_INDEX_FIRST);
            int index = _startIndex + (_step == 0 ? 0 : (high ? distance : -distance));
            _step++;
            if (_wrapAround) {
                // On a ring the sides meet after size items, which the check above stops at.
                return ((index % size) + size) % size;
            }
            if (index >= 0 && index < size) {
                return index;
            }
        }
        return -1;
    }
}
