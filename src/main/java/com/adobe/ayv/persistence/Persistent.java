/*
 * Lets model objects finish their setup after ORMLite loads them.
 */
package com.adobe.ayv.persistence;

/**
 * A model object stored through ORMLite. ModelObjectCache injects an object read from the database
 * and then calls postConstruct, unless shouldPostConstruct says it has already run.
 */
public interface Persistent {
    void postConstruct();

    boolean shouldPostConstruct();
}
