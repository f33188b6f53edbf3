/*
 * Carries a parsed manifest. Resource does not override equals or hashCode, so
 * articleSharedResources matches keys by object identity: look it up with the same Resource
 * objects held in sharedResources.
 */
package com.adobe.ayv.model.vo;

import com.adobe.ayv.model.joins.ArticleSharedResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed manifest.json. For an article it lists the shared resources it uses; for a shared
 * resource it lists the files, keyed by href. articleSharedResources records which shared
 * resource entries are already joined to the article.
 */
public class ManifestJsonDescriptor {
    public List<Resource> sharedResources;
    public Map<String, Resource> resources;
    public Map<Resource, ArticleSharedResource> articleSharedResources = new HashMap<Resource, ArticleSharedResource>();
}
