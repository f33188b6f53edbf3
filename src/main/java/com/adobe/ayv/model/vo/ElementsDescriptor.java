/*
 * Holds one page of elements typed as ContentDescriptor, so callers test the concrete subclass;
 * links keys the neighbouring pages by name.
 */
package com.adobe.ayv.model.vo;

import java.util.List;
import java.util.Map;

/**
 * One page of a collection's elements, with the next and prev links of the neighbouring pages.
 */
public class ElementsDescriptor {
    /** ArticleDescriptor, CollectionDescriptor or BannerDescriptor instances. */
    public List<ContentDescriptor> elements;
    public Integer totalNumberOfItems;
    public Map<String, LinkDescriptor> links;
}
