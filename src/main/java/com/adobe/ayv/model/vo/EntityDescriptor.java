/*
 * Base of every descriptor: identity (selfHref, entityId, name, version), owning publication,
 * links and timestamps, plus the shell and sideloaded flags. The fields are public and unchecked,
 * so readers must handle any of them being null, except isSideloaded, which as a primitive
 * defaults to false.
 */
package com.adobe.ayv.model.vo;

import java.util.Date;
import java.util.Map;

/**
 * The fields every delivered entity carries, as parsed from the delivery service or built by hand
 * for shells and sideloaded content. A null field means "not supplied".
 */
public class EntityDescriptor {
    public String selfHref;
    public String entityId;
    public String publicationId;
    public String name;
    public String version;

    /** Links by relation name (self, latestVersion, thumbnail, layout, elements, ...). */
    public Map<String, LinkDescriptor> links;

    public Date published;
    public Date created;
    public Date modified;

    /** True when only a link to the entity is known, not the entity itself. */
    public Boolean isShell;

    /** Sideloaded entities live in memory only and are never looked up in the database. */
    public boolean isSideloaded;
}
