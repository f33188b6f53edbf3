/*
 * Captures where a collection view is scrolled: the left and right indices of the visible window,
 * the focused index and entity name, and the chunk and element list they came from.
 * getViewablePosition looks up an element's place in that list by name. equals and
 * equalsIntervalIndexWindow compare indices and focus name but never the chunk or the elements.
 * hashCode uses only the focus name, so it stays consistent with both comparisons. Custom
 * serialization stores just a version long and the focus name.
 */
package com.adobe.ayv.model;

import android.annotation.SuppressLint;

import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * This class represents a scroll position in a collection. It holds the left and right indices
 * of the visible window, the focus index and the name of the focused entity, together with the
 * chunk and the viewable elements it was created from.
 *
 * <p>Only the focus entity name is serialized.</p>
 */
public class CollectionScrollPosition extends ScrollPosition {
    /**
     * Besides versioning the class, this value is written as the leading long of the stream by
     * writeObject, and readObject reads and discards it.
     */
    private static final long serialVersionUID = 304l;

    private int _focusIndex = 0;
    private String _focusEntityName = null;
    private int _leftIndex = 0;
    private int _rightIndex = 0;

    /**
     * Set only by the six-argument constructor; the name-only constructor leaves this and the
     * element list null.
     */
    private ISignalingPagedChunk _chunk;
    private List<CollectionElement> _viewableElements;

    public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex,
                                    String focusEntityName, ISignalingPagedChunk chunk,
                                    List<CollectionElement> viewableElements) {
        super();

        _leftIndex = leftIndex;
        _rightIndex = rightIndex;
        _focusIndex = focusIndex;
        _focusEntityName = focusEntityName;
        _chunk = chunk;
        _viewableElements = viewableElements;
    }

    /**
     * Leaves all three indices at 0 and the chunk and element list null, so getViewablePosition on
     * such a position always returns -1.
     */
    public CollectionScrollPosition(String focusEntityName) {
        super();

        _focusEntityName = focusEntityName;
    }

    public int getLeftIndex() {
        return _leftIndex;
    }

    public int getRightIndex() {
        return _rightIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public String getFocusEntityName() {
        return _focusEntityName;
    }

    public ISignalingPagedChunk getChunk() {
        return _chunk;
    }

    public List<CollectionElement> getViewableElements() {
        return _viewableElements;
    }

    /**
     * Walks the list in order and returns the zero-based index of the first element whose content
     * element name equals elementInfo. For example, names [a, b, c] and "b" give 1. Returns -1
     * when elementInfo or the list is null or nothing matches.
     */
    public int getViewablePosition(String elementInfo) {
        int position = 0;

        if (elementInfo != null && _viewableElements != null) {
            for (CollectionElement element : _viewableElements) {
                if (elementInfo.equals(element.getContentElement().getName()))
                    return position;

                ++position;
            }
        }

        return -1;
    }

    @Override
    public boolean equals(Object a) {
        if (this == a)
            return true;

        // Anything that is not a CollectionScrollPosition, including null, yields false. The focus
        // name test below is null-safe, and two null names count as equal.
        CollectionScrollPosition a_csp = (a instanceof CollectionScrollPosition) ? (CollectionScrollPosition)a : null;

        if (a_csp == null )
            return false;

        // The chunk is not taken into account.
        return (a_csp._leftIndex == this._leftIndex
                && a_csp._rightIndex == this._rightIndex
                && a_csp._focusIndex == this._focusIndex
                && (a_csp._focusEntityName == this._focusEntityName || (this._focusEntityName != null && this._focusEntityName.equals(a_csp._focusEntityName))));
    }


    // Like equals, but without comparing the focus index
    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition a) {
        // Returns false for null or another ScrollPosition type. The focus index is ignored, so
        // positions with the same window and name but different focus match.
        CollectionScrollPosition a_csp = (a instanceof CollectionScrollPosition) ? (CollectionScrollPosition)a : null;

        return (a_csp != null
                && a_csp._leftIndex == this._leftIndex
                && a_csp._rightIndex == this._rightIndex
                && (a_csp._focusEntityName == this._focusEntityName || (this._focusEntityName != null && this._focusEntityName.equals(a_csp._focusEntityName))));
    }

    @Override
    public int hashCode() {
        // Built only from the focus name, so positions that are equal under either comparison
        // share a hash; a null name hashes to -1.
        return _focusEntityName == null ? -1 : _focusEntityName.hashCode();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);

        // A null name is written as an empty string, and readObject maps an empty string back to
        // null, so both null and "" come back as null.
        out.writeUTF(_focusEntityName == null ? "" : _focusEntityName);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The version is read but not used
        in.readLong();

        _focusEntityName = in.readUTF();

        if (Strings.isNullOrEmpty(_focusEntityName))
            _focusEntityName = null;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // With Left 2, Right 5, Focus 3 and name x this gives "CollectionScrollPosition: Left: 2,
        // Right: 5, Focus: 3, Focus entity name: x"; a subclass prints its own simple name.
        return String.format("%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s", getClass().getSimpleName(), _leftIndex, _rightIndex, _focusIndex, _focusEntityName);
    }
}
