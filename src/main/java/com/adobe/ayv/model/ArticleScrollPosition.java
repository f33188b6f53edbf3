/*
 * Holds one fixed scroll position inside an article and compares positions in two ways.
 * equalsIntervalIndexWindow matches on the tile alone. equals and hashCode use all three fields,
 * so positions can serve as hash keys.
 */
package com.adobe.ayv.model;

/**
 * A scroll position inside an article: the focused tile (-1 means the last tile), the pixel
 * offset within it and the zoom scale factor (NaN when unknown).
 */
public class ArticleScrollPosition extends ScrollPosition {
    private static final long serialVersionUID = 1L;

    private final int _focusIndex;
    private final int _pixelOffset;
    private final float _scaleFactor;

    /** A position in a single-tile (HTML) article. */
    public ArticleScrollPosition(int pixelOffset, float scaleFactor) {
        // Delegates with focus index 0, the one tile such an article has.
        this(0, pixelOffset, scaleFactor);
    }

    public ArticleScrollPosition(int focusIndex, int pixelOffset, float scaleFactor) {
        super();
        _focusIndex = focusIndex;
        _pixelOffset = pixelOffset;
        _scaleFactor = scaleFactor;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public int getPixelOffset() {
        return _pixelOffset;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    /** Same tile, whatever the offset and scale within it. */
    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition other) {
        // A null position, or one of another kind, fails the instanceof test and so never matches.
        return other instanceof ArticleScrollPosition && ((ArticleScrollPosition) other)._focusIndex == _focusIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArticleScrollPosition)) {
            return false;
        }
        ArticleScrollPosition other = (ArticleScrollPosition) obj;
        // Float.compare treats two NaN scale factors as equal.
        return other._focusIndex == _focusIndex && other._pixelOffset == _pixelOffset
                && Float.compare(other._scaleFactor, _scaleFactor) == 0;
    }

    @Override
    public int hashCode() {
        // floatToIntBits maps every NaN to the same bits, so two positions with a NaN scale hash
        // alike, just as Float.compare makes them equal. Example: focus 1 and offset 2 give 31 *
        // (31 * 1 + 2) = 1023 before the scale bits are added.
        return 31 * (31 * _focusIndex + _pixelOffset) + Float.floatToIntBits(_scaleFactor);
    }

    @Override
    public String toString() {
        return "ArticleScrollPosition: Focus: " + _focusIndex + ", Offset: " + _pixelOffset + ", Scale: " + _scaleFactor;
    }
}
