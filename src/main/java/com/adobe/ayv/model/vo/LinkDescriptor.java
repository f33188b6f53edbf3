/*
 * Holds one link: its href, relation name, untyped extra attributes in otherData whose values
 * callers cast by key, and for images the down-sampled renditions.
 */
package com.adobe.ayv.model.vo;

import java.util.Map;

/**
 * A link to another resource. otherData holds the link's further attributes (width and height as
 * strings, entityId, entityName, and for a list of card template links "cardTemplates", a
 * List of CardTemplateDescriptor shells).
 */
public class LinkDescriptor {
    public String href;
    /** The relation name (self, thumbnail, ...). */
    public String name;
    public Map<String, Object> otherData;
    public DownSamplesLinkDescriptor downSamplesDescriptor;
}
