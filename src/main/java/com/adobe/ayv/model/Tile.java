/*
 * Represents one indexed tile of an article, stored in an ORMLite table with a generated integer
 * id, an installed flag and a foreign key to its article; the tile data itself is held only in
 * memory. Tiles built from TileData start unsaved, while tiles loaded by the ORM start as
 * persisted and fetch their full article on the first getArticle call. postConstruct must run
 * before any setter, validateKey or operation method, since it creates the change signal and the
 * operation delegate those methods use. persist writes the row only when something changed and the
 * tile was not created for a sideloaded article.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.articlemodel.TileData;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationOwner;
import com.adobe.ayv.operation.OperationOwnerDelegate;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.persistence.Persistent;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ModificationKey;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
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
public class Tile implements OperationOwner, Persistent
{
    @Inject
    BackgroundExecutor _executor;

    /**
     * Shared by all tiles; created on the first getDao call.
     */
    static Dao<Tile, Integer> _dao = null;

    public static Dao<Tile, Integer> getDao() throws SQLException
    {
        if (_dao == null)
        {
            // Integer.class names the id type, matching the generated int id column.
            _dao = _persistenceManager.createDao(Tile.class, Integer.class);
        }
        return _dao;
    }

    /**
     * Constructor for ormlite.
     */
    public Tile()
    {
        super();

        // Rows read by the ORM already match the database, so they start as saved and persist
        // writes nothing until a setter changes them.
        _persisted.set(true);
    }

    public Tile(TileData tileData,
                Article article)
    {
        super();

        // A tile built in memory already holds its full article, so the lazy load in getArticle is
        // skipped.
        _haveLoadedCurrentStateChangingOperation.set(true);
        _hasLoadedArticle.set(true);

        _tileData = tileData;
        _index = tileData.index;
        _article = article;
        // Starts installed if the article reports itself installed or is sideloaded; the field is
        // false before this, so the OR acts as a plain assignment.
        _isInstalled |= _article.isInstalled(false) || article.isSideloaded();

        // Tiles of a sideloaded article are never written by persist.
        _unpersisted.set(article.isSideloaded());
    }

    public TileData getTileData()
    {
        _readLock.lock();
        try
        {
            return _tileData;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getIndex()
    {
        _readLock.lock();
        try
        {
            return _index;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Article getArticle()
    {
        // Only the first call reloads; the ORM-filled _article holds just the foreign id, which is
        // used to query the full Article under Article's database lock.
        if (!_hasLoadedArticle.getAndSet(true))
        {
            String articleId = _article.getId();
            synchronized (Article.DATABASE_LOCK)
            {
                try
                {
                    _article = Article.getDao().queryForId(articleId);
                }
                catch (SQLException e)
                {
                    // On failure the id-only article stays in place, and because the flag is
                    // already set no later call retries.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Article from Database");
                }
            }
        }

        _readLock.lock();
        try
        {
            return _article;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isInstalled()
    {
        _readLock.lock();
        try
        {
            return _isInstalled;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setTileData(ModificationKey modificationKey, TileData tileData)
    {
        // Accepts the tile's own key or its article's key, whereas setInstalled accepts only the
        // tile's key.
        if (!validateKey(modificationKey) && !_article.validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try
        {
            if (_tileData != tileData)
            {
                TileData oldTileData = _tileData;
                _tileData = tileData;

                // Dispatched while the write lock is held, so listeners run inside it; tile data
                // has no column, yet the change still clears the persisted flag.
                _changedSignal.dispatch(PropertyChange.createList(this, "tileData", oldTileData, tileData));
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public void setInstalled(ModificationKey modificationKey, boolean isInstalled)
    {
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try
        {
            if (_isInstalled != isInstalled)
            {
                _isInstalled = isInstalled;
                // _isInstalled already holds the new value, so !_isInstalled is the old one; e.g.
                // going from true to false reports old true, new false.
                _changedSignal.dispatch(PropertyChange.createList(this, "isInstalled", !_isInstalled, isInstalled));
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /*
     * ENTITY USES
     */

    @Override
    public void postConstruct()
    {
        // Makes shouldPostConstruct return false afterwards, so callers that check it run this
        // setup once per instance.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();

        // getArticle may query the database here for a tile loaded by the ORM.
        _operationOwnerDelegate = new OperationOwnerDelegate(getArticle())
        {
            @Override
            public synchronized boolean validateKey(ModificationKey modificationKey)
            {
                // For a sideloaded article the delegate's own check applies; otherwise a key
                // passes only when it is the same object as the delegate's _modificationKey.
                return Tile.this._article.isSideloaded() ? super.validateKey(modificationKey) : modificationKey == _modificationKey;
            }
        };
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    public void persist() throws SQLException
    {
        _readLock.lock();
        try
        {
            // getAndSet marks the tile saved before writing, so two concurrent persist calls
            // cannot both write; for a sideloaded tile the flag becomes true even though nothing
            // is written.
            if (!_persisted.getAndSet(true) && !_unpersisted.get())
            {
                try
                {
                    synchronized (DATABASE_LOCK)
                    {
                        // createOrUpdate inserts a new row or updates the one with the same id,
                        // under the monitor shared by all tiles.
                        getDao().createOrUpdate(this);
                    }
                }
                catch (SQLException e)
                {
                    // Restores the unsaved state so a later persist retries the write.
                    _persisted.set(false);
                    throw e;
                }
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        // Reads the delegate without taking this tile's lock, unlike registerOperation and
        // operationComplete.
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.registerOperation(operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.operationComplete(operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(ModificationKey modificationKey)
    {
        // Throws NullPointerException if postConstruct has not run, since the delegate is created
        // there.
        return _operationOwnerDelegate.validateKey(modificationKey);
    }

    /**
     * Fields used by ORMLite
     */
    @DatabaseField(columnName = "id", generatedId = true)
    protected int _id;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * One monitor for all tiles, taken around the DAO write in persist.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * This object will broadcast a signal whenever something has changed on this object
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<Tile>>> _changedSignal;

    /**
     * The OperationOnwerDelegate to use as a mixin for this class
     */
    private OperationOwnerDelegate _operationOwnerDelegate;

    @DatabaseField(columnName = "isInstalled")
    private boolean _isInstalled = false;

    /**
     * Has no column: a tile reloaded from the database has null here until setTileData runs.
     */
    private TileData _tileData = null;

    // Reader-writer-lock for this object
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Plain boolean, set only in postConstruct.
     */
    private boolean _hasPostConstructed = false;

    /**
     * True if we have saved any changes made to the persisted state of this entity.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * True if this Tile must not be saved to the database because its article is side loaded.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * True once the current state changing operation is considered loaded.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

    /**
     * True we have attempted to load the article from the database.
     */
    private AtomicBoolean _hasLoadedArticle = new AtomicBoolean(false);

    /**
     * Together with the index this forms a unique pair in tileQueryIndex, so the table holds at
     * most one tile row per article and index.
     */
    @DatabaseField(foreign = true, columnName = "articleId", indexName = "tileQueryIndex", uniqueCombo = true)
    private Article _article;

    @DatabaseField(columnName = "index", indexName = "tileQueryIndex", uniqueCombo = true)
    private int _index;
}
