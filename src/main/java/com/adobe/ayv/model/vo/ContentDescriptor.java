/*
 * Adds title, abstract, taxonomy, author and ad fields to the entity fields; articles, collections
 * and banners extend it, and ElementsDescriptor lists them by this type.
 */
package com.adobe.ayv.model.vo;

import java.util.List;

/**
 * The metadata shared by articles, collections and banners.
 */
public class ContentDescriptor extends EntityDescriptor {
    public String title;
    public String shortTitle;
    public String longAbstract;
    public String shortAbstract;
    public String category;
    public String department;
    public String author;
    public String authorUrl;
    public Boolean isAd;
    public List<String> productIds;

    /** Position of the element within its collection's ordering; set on collection elements. */
    public String sortValue;
}
