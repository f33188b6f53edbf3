/*
 * Two marketplace choices, GOOGLE or NONE, with no attached data.
 */
package com.adobe.ayv.model.enums;

public enum Marketplace {

    GOOGLE,
    NONE
}
