/*
 * Keyed by state name; nested overlays live only inside a State, never in the tile's own overlay
 * list.
 */
package com.adobe.ayv.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named states of which one is shown at a time; each state holds its own child overlays. The
 * states keep the article's order, and the first is shown first.
 */
public class MultiStateOverlay extends Overlay {
    public final Map<String, State> states = new LinkedHashMap<String, State>();

    public MultiStateOverlay(String id) {
        super(id);
    }

    public static class State {
        /**
         * Filled in document order from the <overlay> elements inside a <state>.
         */
        public final List<Overlay> children = new ArrayList<Overlay>();
    }
}
