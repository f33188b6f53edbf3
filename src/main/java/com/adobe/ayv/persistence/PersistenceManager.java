/*
 * Hands out DAOs whose tables are ensured to exist and whose reads go through the shared object
 * cache.
 */
package com.adobe.ayv.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the ORMLite DAOs of the model classes over the application database. Every DAO shares
 * the one ModelObjectCache, so an object read twice is the same instance and objects read from
 * the database are injected.
 */
@Singleton
public class PersistenceManager {
    private final ApplicationOpenHelper _openHelper;
    private final ModelObjectCache _objectCache;

    @Inject
    public PersistenceManager(final ApplicationOpenHelper openHelper, final ModelObjectCache objectCache) {
        _openHelper = openHelper;
        _objectCache = objectCache;
    }

    /**
     * Shortcut for model classes whose id column is a String.
     */
    public <T> Dao<T, String> createDao(final Class<T> clazz) throws SQLException {
        return createDao(clazz, String.class);
    }

    /**
     * Creates the class's table from its annotations if the database lacks it (the open helper
     * creates no tables itself), then its DAO.
     */
    public synchronized <T, ID> Dao<T, ID> createDao(final Class<T> clazz, final Class<ID> idClass) throws SQLException {
        final ConnectionSource connectionSource = _openHelper.getConnectionSource();
        TableUtils.createTableIfNotExists(connectionSource, clazz);
        final Dao<T, ID> dao = DaoManager.createDao(connectionSource, clazz);
        dao.setObjectCache(_objectCache);
        return dao;
    }
}
