/*
 * Records a collection element's place on the browse grid. Its size in cells is fixed when it is
 * built, and CardMatrix.place sets its row and column. The element reference is transient, so
 * after deserialization getElement reloads it by id under the element's database lock.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.joins.CollectionElement;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * One card of the browse grid: a collection element and the cells it covers. Its size in cells
 * comes from the element's card template; its row and column are given when a CardMatrix places
 * it (-1 until then). Only the element id is serialized; the element is loaded again on use.
 */
public class Card implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient CollectionElement _element;
    private final int _elementId;
    private final int _width;
    private final int _height;
    private int _row = -1;
    private int _column = -1;

    public Card(CollectionElement element) {
        _element = element;
        // Read once here, so the id survives serialization even though the element reference does
        // not.
        _elementId = element.getId();
        CardTemplate template = element.getCardTemplate();
        // An element without a template takes a single cell.
        _width = template != null ? Math.max(1, template.getWidth()) : 1;
        _height = template != null ? Math.max(1, template.getHeight()) : 1;
    }

    public CollectionElement getElement() {
        if (_element == null) {
            try {
                synchronized (CollectionElement.DATABASE_LOCK) {
                    // If this fails, the error is logged and null is returned, and the next call
                    // tries again.
                    _element = CollectionElement.getDao().queryForId(_elementId);
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the CollectionElement of a Card");
            }
        }
        return _element;
    }

    /** Width in cells. */
    public int getWidth() {
        return _width;
    }

    /** Height in cells. */
    public int getHeight() {
        return _height;
    }

    public int getRow() {
        return _row;
    }

    public int getColumn() {
        return _column;
    }

    /**
     * Package-private, so only code in this package, such as CardMatrix.place, can move a card.
     */
    void setPosition(int row, int column) {
        _row = row;
        _column = column;
    }
}
