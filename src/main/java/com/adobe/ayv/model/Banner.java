/*
 * Models a banner as a content element stored through ORMLite, with a tap action and a web link.
 * Instances come from a BannerDescriptor or from the database, and postConstruct puts each one
 * into the shared object cache. updateWith merges a new descriptor in steps: the base class
 * collects its own changes silently, then this class adds its two fields under the same write
 * lock, marks the object unpersisted and sends one change signal. Getters read under the read
 * lock.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.vo.BannerDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.persistence.ModelObjectCache;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

/**
 * A banner card in a collection: an image and text that, when tapped, performs its tap action
 * (for example opening its web link).
 */
@DatabaseTable
public class Banner extends ContentElement<Banner> {

    /** One monitor for all banners, returned by getDatabaseLock. */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Shared by all banners; it stays null until getDao first runs.
     */
    static Dao<Banner, String> _dao = null;
    @Inject static PersistenceManager _persistenceManager;

    @Inject EntityDeliveryServiceParser _entityParser;

    @DatabaseField(columnName = "tapAction")
    private String _tapAction;

    @DatabaseField(columnName = "webLinkUrl")
    private String _webLinkUrl;

    /**
     * Created on the first call from the statically injected persistence manager.
     */
    public static Dao<Banner, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Banner.class);
        }
        return _dao;
    }

    /** For ORMLite and the injector. */
    public Banner() {
        super();
    }

    public Banner(BannerDescriptor desc) {
        super(desc);
        // Nulls in the descriptor are copied as they are here, while updateWith skips them.
        _tapAction = desc.tapAction;
        _webLinkUrl = desc.webLinkUrl;
    }

    /**
     * Registers this instance in the object cache, so lookups by id return it.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        // The cast expects the DAO's object cache to be a ModelObjectCache. A SQLException is only
        // logged, and the banner stays out of the cache.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Banner.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
        }
    }

    @Override
    public List<PropertyChange<Banner>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!(desc instanceof BannerDescriptor)) {
            throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
        }
        final BannerDescriptor bannerDescriptor = (BannerDescriptor) desc;

        // The lock is taken before the base update, so the base fields and the banner fields
        // change as one step.
        _writeLock.lock();
        // The base fields are collected without a signal, so one dispatch below covers all.
        List<PropertyChange<Banner>> changes = super.updateWith(key, caller, desc, true);
        try {
            // A null in the descriptor means no change, so a partial descriptor never clears a
            // value; an equal value adds no change either.
            if (bannerDescriptor.tapAction != null && !bannerDescriptor.tapAction.equals(_tapAction)) {
                changes.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, bannerDescriptor.tapAction, caller));
                _tapAction = bannerDescriptor.tapAction;
            }
            if (bannerDescriptor.webLinkUrl != null && !bannerDescriptor.webLinkUrl.equals(_webLinkUrl)) {
                changes.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, bannerDescriptor.webLinkUrl, caller));
                _webLinkUrl = bannerDescriptor.webLinkUrl;
            }
            if (!changes.isEmpty()) {
                // Only flags the banner as needing a save; nothing is written here.
                _persisted.set(false);
            }
        } finally {
            // The lock is released before the dispatch, so listeners never run while the write
            // lock is held.
            _writeLock.unlock();
            // A caller that passes true gets the list back and sends or merges it itself, as this
            // class does with its base class.
            if (!changes.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changes);
            }
        }
        return changes;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parseBanner(json);
    }

    public String getTapAction() {
        _readLock.lock();
        try {
            return _tapAction;
        } finally {
            _readLock.unlock();
        }
    }

    public String getWebLinkUrl() {
        _readLock.lock();
        try {
            return _webLinkUrl;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<Banner, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        // Callers synchronize on this single static object around banner DAO work, as Card does
        // with CollectionElement.DATABASE_LOCK.
        return DATABASE_LOCK;
    }
}
