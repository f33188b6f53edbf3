package com.adobe.ayv.collectionview.drawer;

import com.adobe.ayv.signal.SignalFactory;

/**
 * Simple model for a single selection.
 *
 * @param <T> the model type to bind
 */
public class Selector<T> {

    private T _selection = null;

    private final SignalFactory.SignalImpl<T> _changeSignal;

    public Selector(SignalFactory signalFactory) {
        this._changeSignal = signalFactory.<T>createSignal();
    }

    /**
     * Check if a particular Model is selected.
     * @param item the item to check
     * @return true if the item is not null and equals the current selection
     */
    public boolean isSelected(T item) {
        // Uses equals, so a null argument is never selected, even when nothing is selected.
        return item != null && item.equals(_selection);
    }

    /**
     * Set new selection. This overrides the old one.
     *
     * @param selection the new selection
     */
    public void setSelection(T selection) {
        // Compares by reference: an equal but distinct object still replaces the selection and
        // dispatches. Setting null clears the selection and dispatches null.
        if(selection != _selection) {
            _selection = selection;
            _changeSignal.dispatch(_selection);
        }
    }

    /**
     * Get currently selected item.
     *
     * @return selection or null
     */
    public T getSelection() {
        return _selection;
    }

}
