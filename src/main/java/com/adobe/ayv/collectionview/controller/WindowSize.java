/*
 * Holds which WindowLocation slots are enabled around a current element, plus an optional center
 * slot, and turns them into a range of element indices. The copy methods fill the flags from
 * another instance, and the side-only copies also choose the center. consumeVerticalSlice cuts the
 * flags down to one column, and the unconsume methods drop slots whose element index falls outside
 * the given first-to-last bounds, then write the covered index range into the caller's array. The
 * center must be set before any slice method runs, since each one switches on it and a null center
 * throws a NullPointerException.
 */
package com.adobe.ayv.collectionview.controller;

public class WindowSize {
    /**
     * One flag per enum constant, indexed by ordinal, so the array always matches the number of
     * WindowLocation values.
     */
    private final boolean[] _locations = new boolean[WindowLocation.values().length];
    /**
     * Null until set directly or picked by a side copy; the slice methods read it to decide which
     * slots to keep.
     */
    private WindowLocation _centerLocation;

    public WindowSize() {
        setLocationsToDisabled();
    }

    public void setCenterLocation(WindowLocation centerLocation) {
        _centerLocation = centerLocation;
    }

    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    public void setLocationsToDisabled() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = false;
        }
    }

    public void setLocationsToInitialValues() {
        for (WindowLocation location : WindowLocation.values()) {
           // All nine constants are declared enabled, so this turns every slot on.
           _locations[location.ordinal()] = location.isEnabled();
        }
    }

    public boolean containsEnabledWindowLocation() {
        for (boolean _location : _locations) {
            if (_location) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only the horizontal neighbours count here; up and down slots are ignored.
     */
    public boolean containsEnabledRightSideWindowLocation() {
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }

    /**
     * Copies the flags only; this instance's center is left as it was.
     */
    public void copyEnabledWindowLocations(WindowSize rhs) {
        for (WindowLocation location : WindowLocation.values()) {
           _locations[location.ordinal()] = rhs.get(location);
        }
    }

    public void copyEnabledRightWindowLocations(WindowSize rhs) {
        // Clear the center so that it ends up on the first enabled location, or null if none is enabled
        _centerLocation = null;

        // values() runs in declaration order, so NEAR_RIGHT is seen before FAR_RIGHT and becomes
        // the center when both are enabled in rhs. For example, with only FAR_RIGHT enabled in
        // rhs, the result has FAR_RIGHT as its only flag and as its center. Every slot not on the
        // right is cleared.
        for (WindowLocation location : WindowLocation.values()) {
            switch(location) {
                case NEAR_RIGHT:
                case FAR_RIGHT:
                    boolean locationEnabled = rhs.get(location);
                    if (locationEnabled && _centerLocation == null) {
                        _centerLocation = location;
                    }

                    _locations[location.ordinal()] = locationEnabled;
                    break;
                default:
                    _locations[location.ordinal()] = false;
                    break;
            }
        }
    }

    public void copyEnabledLeftWindowLocations(WindowSize rhs) {
        // Clear the center so that it ends up on the first enabled location, or null if none is enabled
        _centerLocation = null;

        // Mirrors the right-side copy: NEAR_LEFT wins the center over FAR_LEFT when both are
        // enabled, and every slot not on the left is cleared.
        for (WindowLocation location : WindowLocation.values()) {
            switch(location) {
                case NEAR_LEFT:
                case FAR_LEFT:
                    boolean locationEnabled = rhs.get(location);
                    if (locationEnabled && _centerLocation == null) {
                        _centerLocation = location;
                    }

                    _locations[location.ordinal()] = locationEnabled;
                    break;
                default:
                    _locations[location.ordinal()] = false;
                    break;
            }
        }
    }

    public void consumeVerticalSlice() {
        // A side center keeps only its own flag, unchanged and possibly false; an IN_VIEW center
        // is replaced by the whole middle column, whatever the flags were before. A NEAR_DOWN,
        // NEAR_UP, FAR_DOWN or FAR_UP center reaches the default branch and throws.
        switch(_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                int centerLocationId = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; ++i) {
                    if (i != centerLocationId) {
                        _locations[i] = false;
                    }
                }

                break;
            case IN_VIEW:
                for (int i = 0; i < _locations.length; ++i) {
                    WindowLocation location = WindowLocation.values()[i];
                    switch (location) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            _locations[i] = true;
                            break;
                        default:
                            _locations[i] = false;
                            break;
                    }
                }

                break;
            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * consumedRange needs at least two slots and receives the inclusive first and last consumed
     * element index.
     */
    public void unconsumeAroundVerticalSlice(int[] consumedRange, final int currentElementIndex,
                                             final int firstElementIndex, final int lastElementIndex) {
        switch(_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                int centerLocationId = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; ++i) {
                    if (i == centerLocationId) {
                        // For a side center the range is the current element alone if the center's
                        // flag is set, or -1 to -1 if it is not; all other flags are cleared.
                        if (_locations[i]) {
                            consumedRange[0] = currentElementIndex;
                            consumedRange[1] = currentElementIndex;
                        } else {
                            consumedRange[0] = -1;
                            consumedRange[1] = -1;
                        }
                    } else {
                        _locations[i] = false;
                    }
                }

                break;
            case IN_VIEW:
                // The range starts as the current element and can only grow outward from it, which
                // is why one else-if comparison per index is enough below.
                consumedRange[0] = currentElementIndex;
                consumedRange[1] = currentElementIndex;
                for (int i = 0; i < _locations.length; ++i) {

                    if (!_locations[i]) {
                        continue;
                    }

                    WindowLocation location = WindowLocation.values()[i];
                    int distanceFromInView;

                    switch (location) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            distanceFromInView = location.getDistanceFromInView();
                            // Up and down slots are treated as offsets in the same index sequence.
                            // For example, with current index 5 and bounds 0 to 6, IN_VIEW 5,
                            // NEAR_DOWN 6, NEAR_UP 4 and FAR_UP 3 stay on, while FAR_DOWN 7 is
                            // past the end and is turned off, leaving the range 3 to 6.
                            int elementIndex = (currentElementIndex + distanceFromInView);
                            _locations[i] = _locations[i] && elementIndex >= firstElementIndex && elementIndex <= lastElementIndex;
                            if (_locations[i]) {
                                if (elementIndex < consumedRange[0]) {
                                    consumedRange[0] = elementIndex;
                                } else if (elementIndex > consumedRange[1]) {
                                    consumedRange[1] = elementIndex;
                                }
                            }

                            break;
                        default:
                            _locations[i] = false;
                            break;
                    }
                }

                break;
            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    public void unconsumeAroundHorizontalSlice(int[] consumedRange, final int currentElementIndex,
                                               final int firstElementIndex, final int lastElementIndex) {
        // Every horizontal center is accepted here; a vertical one throws in the default branch.
        switch(_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            case IN_VIEW:
                // we initially assume that the current element is both the start and end index of the consumed range.
                consumedRange[0] = currentElementIndex;
                consumedRange[1] = currentElementIndex;
                // The range starts at the current index even when the center's own flag is off.
                for (int i = 0; i < _locations.length; ++i) {

                    if (!_locations[i]) {
                        continue;
                    }

                    WindowLocation location = WindowLocation.values()[i];

                    switch (location) {
                        case NEAR_RIGHT:
                        case FAR_RIGHT:
                        case NEAR_LEFT:
                        case FAR_LEFT:
                        case IN_VIEW:
                            // Offsets are measured from the center slot, which stands for the
                            // current element. For example, center NEAR_RIGHT (distance 1) and
                            // current index 10 give IN_VIEW 9, FAR_RIGHT 11, NEAR_LEFT 8 and
                            // FAR_LEFT 7, each kept only if it lies inside the bounds.
                            int elementOffset = location.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
                            int elementIndex = (elementOffset + currentElementIndex);
                            _locations[i] = _locations[i] && elementIndex >= firstElementIndex && elementIndex <= lastElementIndex;
                            if (_locations[i]) {
                                if (elementIndex < consumedRange[0]) {
                                    consumedRange[0] = elementIndex;
                                } else if (elementIndex > consumedRange[1]) {
                                    consumedRange[1] = elementIndex;
                                }
                            }

                            break;
                        default:
                            _locations[i] = false;
                            break;
                    }
                }

                break;
            default:
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
        }
    }

    /**
     * Removes from this instance every slot enabled in rhs; slots that are off in rhs keep their
     * value, and the center is unchanged.
     */
    public void disableFrom(WindowSize rhs) {
        for (WindowLocation location : WindowLocation.values()) {
            if (rhs.get(location)) {
                _locations[location.ordinal()] = false;
            }
        }
    }

    public boolean get(WindowLocation location) {
        return _locations[location.ordinal()];
    }

    public void set(WindowLocation location, boolean value) {
        _locations[location.ordinal()] = value;
    }

    @Override
    public String toString() {
        // Lists each slot as NAME:flag in ordinal order and then the center, for example
        // IN_VIEW:true, NEAR_RIGHT:false, and so on, ending with center:null.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _locations.length; ++i) {
            sb.append(WindowLocation.values()[i]).append(":").append(_locations[i]).append(", ");
        }

        sb.append("center:").append(_centerLocation);
        return sb.toString();
    }
}
