/*
 * Turns a manifest.json stream into a ManifestJsonDescriptor with Jackson's tree model. The root
 * must be a JSON object. Each entry of "sharedResources" is appended to a list in array order, and
 * each entry of "resources" is stored in a map keyed by href. Every entry goes through one
 * conversion that requires a textual href and fills md5, length and priority when they are
 * present.
 */
package com.adobe.ayv.articlemodel.parser;

import com.adobe.ayv.model.vo.ManifestJsonDescriptor;
import com.adobe.ayv.model.vo.Resource;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns manifest.json text into a descriptor:
 * <pre>
 * {"sharedResources": [{"href": "..."}],
 *  "resources": [{"href": "...", "md5": "...", "length": 1234, "priority": 0}]}
 * </pre>
 * An article's manifest.json lists the shared resources it uses (each href is a delivery path
 * answered by {"href": selfHref}); a shared resource's manifest.json lists its files. Either list
 * may be missing; other fields are ignored.
 */
@Singleton
public class ManifestJsonParser {
    private final ObjectMapper _mapper;

    @Inject
    public ManifestJsonParser(JsonFactory jsonFactory) {
        // Built from the injected factory, so this mapper reads with that factory's parser
        // settings.
        _mapper = new ObjectMapper(jsonFactory);
    }

    public ManifestJsonDescriptor parse(InputStream in) throws IOException {
        JsonNode root = _mapper.readTree(in);
        // A null root (as from empty input) and a top-level array or scalar are both rejected
        // here.
        if (root == null || !root.isObject()) {
            throw new IOException("manifest.json is not a JSON object");
        }
        ManifestJsonDescriptor descriptor = new ManifestJsonDescriptor();
        descriptor.sharedResources = new ArrayList<Resource>();
        // path() gives a missing node for an absent field, and a missing node iterates as empty,
        // so a manifest without this list yields an empty list.
        for (JsonNode node : root.path("sharedResources")) {
            descriptor.sharedResources.add(toResource(node));
        }
        descriptor.resources = new HashMap<String, Resource>();
        for (JsonNode node : root.path("resources")) {
            Resource resource = toResource(node);
            // A later entry with the same href replaces the earlier one in the map.
            descriptor.resources.put(resource.href, resource);
        }
        return descriptor;
    }

    private static Resource toResource(JsonNode node) throws IOException {
        Resource resource = new Resource();
        // textValue() gives null for any node that is not a JSON string, so a numeric or absent
        // href is rejected below.
        resource.href = node.path("href").textValue();
        if (resource.href == null) {
            throw new IOException("manifest.json entry without href: " + node);
        }
        resource.md5 = node.path("md5").textValue();
        // asLong() gives 0 when the field is missing and parses a numeric string, so "1234" and
        // 1234 both give 1234.
        resource.length = node.path("length").asLong();
        resource.priority = node.path("priority").asInt();
        return resource;
    }
}
