/*
 * Two screen orientations whose toString gives a capitalised label, so PORTRAIT prints as
 * "Portrait".
 */
package com.adobe.ayv.model.enums;

public enum Orientation {

    PORTRAIT("Portrait"), LANDSCAPE("Landscape");

    String _orientation;

    Orientation(String orientation) {
        _orientation = orientation;
    }

    @Override
    public String toString() {
        return _orientation;
    }
}
