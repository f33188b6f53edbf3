package com.adobe.ayv.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton, so all DAOs share one cache and each object is injected once. The type parameters
 * only document a caller's view of the cache; the methods stay generic per call.
 */
@Singleton
public class ModelObjectCache<T, ID> extends ReferenceObjectCache {

    /**
     * Set by field injection after construction, so put must not run before injection is done.
     */
    @Inject
    ObjectGraph applicationGraph;

    @Inject
    public ModelObjectCache() {
        // True selects weak references, so cached objects can be collected once nothing else holds
        // them.
        super(true);
    }

    /**
     * Entrypoint for the dagger injection mechanism to be used with new persistent objects
     *
     * @see com.j256.ormlite.dao.ReferenceObjectCache#put(Class, Object, Object)
     */
    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        // Putting the instance that is already cached does nothing, so it is never injected twice.
        // A different instance under the same id replaces it and may be injected.
        T obj = get(clazz, id);
        if (obj != data) {
            super.put(clazz, id, data);
            // Injection comes before postConstruct, so postConstruct can rely on injected fields.
            if (data instanceof Persistent && ((Persistent) data).shouldPostConstruct()) {
                applicationGraph.inject(data);
                ((Persistent) data).postConstruct();
            }
        }
    }

    /**
     * This method is used to put an object in the ObjectCache without injection.
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
        // Same replacement rule as put, but skips injection and postConstruct.
        T obj = get(clazz, id);
        if (obj != data) {
            super.put(clazz, id, data);
        }
    }
}
