/*
 * Pushes 30 scroll positions into a BackStackManager and checks that pops return the newest 27 in
 * reverse order, then null, and that clear() empties the stack.
 */
package com.adobe.ayv.collectionview.controller;

import com.adobe.ayv.model.CollectionScrollPosition;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The back stack keeps the 27 latest entries and pops the newest first.
 */
public class BackStackManagerTest {
    @Test
    public void keepsTheLatestEntriesNewestFirst() {
        BackStackManager stack = new BackStackManager();
        assertNull(stack.popFromBackStack());
        for (int i = 0; i < 30; i++) {
            stack.pushToBackStack(null, new CollectionScrollPosition("e" + i));
        }
        // i runs from 29 down to 3, so e0 to e2, the three oldest, were dropped once the limit was
        // passed.
        for (int i = 29; i >= 3; i--) {
            assertEquals("e" + i, ((CollectionScrollPosition) stack.popFromBackStack().getArticlePosition()).getFocusEntityName());
        }
        assertNull(stack.popFromBackStack());

        stack.pushToBackStack(null, new CollectionScrollPosition("x"));
        stack.clear();
        assertNull(stack.popFromBackStack());
    }
}
