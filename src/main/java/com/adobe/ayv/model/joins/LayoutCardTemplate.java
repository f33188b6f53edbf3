/*
 * Stores a join row linking one Layout to one CardTemplate, with the pair unique in the table.
 * Both references are loaded lazily from their own tables on first access, unless the constructor
 * received full objects. After postConstruct subscribes to the card template's change signal, a
 * width or height change invalidates the linked layout. persist writes the row once and skips
 * later calls unless a write failed, using the same _persisted and _unpersisted flags as
 * CollectionElement.
 */
package com.adobe.ayv.model.joins;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.Layout;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.persistence.Persistent;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class LayoutCardTemplate implements Persistent {
    @Inject
    static PersistenceManager _persistenceManager;
    public static final Object DATABASE_LOCK = new Object();
    static Dao<LayoutCardTemplate, Integer> _dao = null;
    public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException {
        if(_dao == null)
            _dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
        return _dao;
    }

    @DatabaseField(generatedId = true)
    private int _id;

    private boolean _hasPostConstructed = false;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Lazy-load flags for the two foreign references; both are set to true up front when the
     * constructor receives full objects.
     */
    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
    /**
     * _persisted ends up false only for objects built with the two-argument constructor, since the
     * no-argument constructor marks loaded rows as saved.
     */
    private AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    LayoutCardTemplate() {
        super();
        // loaded from the database, so already persisted
        _persisted.set(true);
    }

    /**
     * layoutId and cardTemplateId form a unique combination and share queryIndex, so a layout
     * links a given card template at most once.
     */
    @DatabaseField(columnName = "layoutId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
    private Layout _layout;

    /**
     * On first access, replaces the id-only Layout that ORMLite puts in a foreign field with a
     * full row. A failed query is logged and the flag stays set, so no retry follows.
     */
    public Layout getLayout() {
        if(!_hasLoadedLayout.getAndSet(true) && _layout != null) {
            synchronized(Layout.DATABASE_LOCK) {
                try {
                    _layout = Layout.getDao().queryForId(_layout.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
                }
            }
        }

        _readLock.lock();
        try {
            return _layout;
        } finally { _readLock.unlock(); }
    }

    @DatabaseField(columnName = "cardTemplateId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
    private CardTemplate _cardTemplate;

    /**
     * Same scheme as getLayout, but against the CardTemplate table and its lock.
     */
    public CardTemplate getCardTemplate() {
        if(!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
            synchronized(CardTemplate.DATABASE_LOCK) {
                try {
                    _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                }
            }
        }

        _readLock.lock();
        try {
            return _cardTemplate;
        } finally { _readLock.unlock(); }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Every width or height entry in a change batch invalidates the layout. A batch holding both a
     * width and a height change therefore calls invalidate twice.
     */
    private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler = new Signal.Handler<List<PropertyChange<CardTemplate>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CardTemplate>> data) {
            for(PropertyChange<CardTemplate> change : data) {
                if(change.getPropertyName().equals("width") || change.getPropertyName().equals("height")) {
                    getLayout().invalidate();
                }
            }
        }
    };

    /**
     * Subscribes the handler to the linked card template's changes. For rows loaded from the
     * database, getCardTemplate may query the database here.
     */
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
    }

    /**
     * Takes full objects, so both lazy-load flags are set, and _persisted stays false so the first
     * persist() creates the row.
     */
    public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
        _layout = layout;
        _cardTemplate = cardTemplate;

        // preload
        _hasLoadedLayout.set(true);
        _hasLoadedCardTemplate.set(true);
    }

    /**
     * The read lock plus getAndSet lets only one caller write, and a failed write clears
     * _persisted so a later call can retry. When _unpersisted is set, the write is skipped
     * entirely.
     */
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // Don't persist if we've been invalidated.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                try {
                    synchronized(DATABASE_LOCK) {
                        getDao().createOrUpdate(this);
                    }
                } catch (SQLException e) {
                    _persisted.set(false);
                    throw e;
                }
            }
        } finally {
            _readLock.unlock();
        }
    }
}
