/*
 * Holds the publication's title and sharing flag; topLevelContent starts as an empty map rather
 * than null, so callers can look up by key without a null check.
 */
package com.adobe.ayv.model.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * The publication: its title and the top-level content, given either as links
 * (topLevelContentBrowsePage, ...) or embedded under topLevelContent, topLevelTabletContent or
 * topLevelPhoneContent.
 */
public class PublicationDescriptor extends EntityDescriptor {
    public String title;
    public Boolean socialSharingEnabled;
    public Map<String, CollectionDescriptor> topLevelContent = new HashMap<String, CollectionDescriptor>();
}
