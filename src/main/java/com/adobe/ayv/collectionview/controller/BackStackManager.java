/*
 * Keeps a bounded last-in-first-out history of collection elements, each paired with the scroll
 * position of its article, so a caller can push an entry when leaving a view and pop it to return.
 * Push, pop and clear all lock the manager, so calls from different threads cannot interleave.
 */
package com.adobe.ayv.collectionview.controller;

import com.adobe.ayv.model.ScrollPosition;
import com.adobe.ayv.model.joins.CollectionElement;

import java.util.Stack;

public class BackStackManager {
    private Stack<BackStackEntry> _backStacks;

    public BackStackManager() {
        _backStacks = new Stack<>();
    }

    /**
     * The trim runs before the push, so the stack never holds more than 27 entries. At 27 entries,
     * index 0 (the oldest) is removed to leave 26, and the push brings the count back to 27.
     */
    public synchronized void pushToBackStack(CollectionElement element, ScrollPosition articlePosition) {
        // drop the oldest entry once the stack grows past its limit
        if (_backStacks.size() > 26)
            _backStacks.remove(0);

        BackStackEntry entry = new BackStackEntry(element, articlePosition);
        _backStacks.push(entry);
    }

    /**
     * Returns null instead of throwing when the stack is empty, so callers must check the result
     * for null.
     */
    public synchronized BackStackEntry popFromBackStack() {
        return _backStacks.empty() ? null : _backStacks.pop();
    }

    public synchronized void clear() {
        _backStacks.clear();
    }

    public static class BackStackEntry {
        private final CollectionElement _element;
        private final ScrollPosition _articlePosition;

        public BackStackEntry(CollectionElement element, ScrollPosition articlePosition) {
            _element = element;
            _articlePosition = articlePosition;
        }

        public CollectionElement getElement() {
            return _element;
        }

        public ScrollPosition getArticlePosition() {
            return _articlePosition;
        }
    }
}
