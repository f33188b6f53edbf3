/*
 * Holds the inputs for opening a collection view: a Type that picks the lookup, plus the element
 * id, entity type and name, anchor fragment, publication, top level collection and sideload
 * directories. NavigationController.createLoadAt is one producer; it fills the publication and top
 * level fields from its current context. Consumers read the fields through getters, and toString
 * gives a short form for logs.
 */
package com.adobe.ayv.collectionview.controller;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Where a CollectionActivity or CollectionFragment opens: how to find the element, and the
 * publication and top level collection it belongs to. It travels in intents and bundles as
 * "load_at". Only the element id changes after construction.
 */
public class LoadAt implements Serializable {
    /**
     * A fixed serial version, so serialized instances stay readable while the class stays
     * compatible; changing the value makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public enum Type {
        /** the publication's top level content, or the element id once it is known */
        LOAD_VIA_TOP_LEVEL_CONTENT,
        /** a stored collection element, by id */
        LOAD_VIA_ELEMENT_ID,
        /** an entity searched for by type and name in the collection */
        LOAD_VIA_FIND_ELEMENT,
        /** an entity fetched by type and name into a sideloaded collection */
        LOAD_VIA_GET_ENTITY,
        /** articles read from the sideload directories */
        LOAD_VIA_SIDELOADING
    }

    private final Type _type;
    /**
     * Not final, so setElementId can fill it in after construction, for example once a top level
     * content lookup has found the element.
     */
    private int _elementId;
    private final String _entityType;
    private final String _entityName;
    private final String _fragment;
    private final String _publicationId;
    /**
     * Boxed, so null can mean no top level element, whereas elementId uses -1 for none.
     */
    private final Integer _topLevelCollectionElementId;
    private final String _topLevelCollectionId;
    /**
     * Declared as the Serializable ArrayList type, so the field can be serialized;
     * NavigationController passes null.
     */
    private final ArrayList<String> _sideloadDirs;

    /**
     * @param elementId -1 for none
     * @param fragment  the anchor inside the entity; null or "0" for none
     */
    public LoadAt(Type type, int elementId, String entityType, String entityName, String fragment,
                  String publicationId, Integer topLevelCollectionElementId, String topLevelCollectionId,
                  ArrayList<String> sideloadDirs) {
        _type = type;
        _elementId = elementId;
        _entityType = entityType;
        _entityName = entityName;
        _fragment = fragment;
        _publicationId = publicationId;
        _topLevelCollectionElementId = topLevelCollectionElementId;
        _topLevelCollectionId = topLevelCollectionId;
        _sideloadDirs = sideloadDirs;
    }

    public Type getType() {
        return _type;
    }

    public int getElementId() {
        return _elementId;
    }

    public void setElementId(int elementId) {
        _elementId = elementId;
    }

    public String getEntityType() {
        return _entityType;
    }

    public String getEntityName() {
        return _entityName;
    }

    public String getFragment() {
        return _fragment;
    }

    public String getPublicationId() {
        return _publicationId;
    }

    public Integer getTopLevelCollectionElementId() {
        return _topLevelCollectionElementId;
    }

    public String getTopLevelCollectionId() {
        return _topLevelCollectionId;
    }

    /**
     * Returns the held list itself, so changes made by the caller show up in this LoadAt.
     */
    public ArrayList<String> getSideloadDirs() {
        return _sideloadDirs;
    }

    @Override
    public String toString() {
        // For example, LOAD_VIA_FIND_ELEMENT, element 5, "article", "intro" and fragment "top"
        // give "LoadAt[LOAD_VIA_FIND_ELEMENT, element 5, article/intro#top]". Null entity fields
        // print as "null/null", and the publication, top level and sideload fields are left out.
        return "LoadAt[" + _type + ", element " + _elementId + ", " + _entityType + "/" + _entityName
                + (_fragment != null ? "#" + _fragment : "") + "]";
    }
}
