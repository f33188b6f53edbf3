/*
 * Describes one drawer row: its ItemType and an optional payload in extra, which is a
 * CollectionElement, an AuthenticationModel or a logo href, depending on the type.
 */
package com.adobe.ayv.collectionview.drawer;

public class DrawerMenuItem {
    public static enum ItemType {
        BRANDING_IMAGE,
        COLLECTION_ELEMENT,
        SIGN_IN,
        SETTINGS,
        DIVIDER,
        TEST_ACTIVITY
    }

    public final ItemType type;
    public final Object extra;

    public DrawerMenuItem(ItemType type, Object extra) {
        this.type = type;
        this.extra = extra;
    }

    /**
     * For rows that carry no payload, such as dividers and settings.
     */
    public DrawerMenuItem(ItemType type) {
        this.type = type;
        this.extra = null;
    }

}
