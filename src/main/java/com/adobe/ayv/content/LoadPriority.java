/*
 * Orders content loads. compareTo ranks TILE_BACKGROUND below every other type, then a lower
 * lifecycle-state ordinal above a higher one, then a larger sub priority above a smaller one, and
 * last an earlier ContentType constant above a later one. Lifecycle states are only read when
 * neither side or both sides are TILE_BACKGROUND.
 */
package com.adobe.ayv.content;

import com.adobe.ayv.content.delegates.IContentLifecycle;

public class LoadPriority implements Comparable<LoadPriority> {

    /**
     * Declaration order matters: on a tie, OVERLAY_VIEWPORT (ordinal 0) ranks above TILE_VIEWPORT
     * (ordinal 1).
     */
    public enum ContentType {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND,
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority) {
        this._contentType = contentType;
        this._lifecycleState = lifecycleState;
        this._subPriority = subPriority;
    }

    @Override
    public int compareTo(LoadPriority other) {
        // Stays -1 for a null other and for a smaller sub priority.
        int compare = -1;

        if (other != null) {
            // use the content type first (tile background against everything else)
            if (this._contentType == ContentType.TILE_BACKGROUND && other._contentType != ContentType.TILE_BACKGROUND) {
                compare = -1;
            } else if (this._contentType != ContentType.TILE_BACKGROUND && other._contentType == ContentType.TILE_BACKGROUND) {
                compare = 1;
            }  else if(this._lifecycleState.ordinal() > other._lifecycleState.ordinal()) {
                compare = -1;
            } else if(other._lifecycleState.ordinal() > this._lifecycleState.ordinal()) {
                compare = 1;
            } else {
                // finally compare the sub priority, then the content type
                int positionCompare = this._subPriority - other._subPriority;
                if (positionCompare > 0) {
                    compare = 1;
                } else if (positionCompare >= 0) {
                    // Example: with equal sub priorities, this OVERLAY against other
                    // TILE_FOREGROUND gives 3 - 2 = 1, so this ranks higher; the same type gives
                    // 0.
                    compare = other._contentType.ordinal() - _contentType.ordinal();
                }
            }
        }

        return compare;
    }

    public ContentType getContentType() { return _contentType; }
    public IContentLifecycle.LifecycleState getLifecycleState() { return _lifecycleState; }
    public int getSubPriority() { return _subPriority; }

    @Override
    public String toString() {
        return "content type:" + _contentType +
                ", lifecycle state:" + _lifecycleState +
                ", sub priority:" + _subPriority;
    }
}
