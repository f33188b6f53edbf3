/*
 * Describes a collection as parsed: how opening it behaves (openTo, readingPosition,
 * horizontalNavigation) and, when embedded, its element page, layout and card templates.
 */
package com.adobe.ayv.model.vo;

import java.util.List;

/**
 * A collection (a "view" of the delivery service). Elements, layout and card templates may be
 * embedded; otherwise they are reached through the elements and layout links.
 */
public class CollectionDescriptor extends ContentDescriptor {
    /** contentView or browsePage */
    public String openTo;
    /** reset or retain */
    public String readingPosition;
    public Boolean horizontalNavigation;

    public ElementsDescriptor elements;
    public LayoutDescriptor layout;
    public List<CardTemplateDescriptor> cardTemplates;
}
