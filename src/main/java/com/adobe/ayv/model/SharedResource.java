/*
 * Models a persisted set of assets shared across articles, stored in an ORMLite table. Each row
 * holds the manifest href, a random local storage id with matching permanent and temporary
 * directories, the last access time and a bit mask of download progress. Static injection must
 * supply the persistence manager and signal factory before any instance is created. Every instance
 * builds its change signal from the factory during field initialization, and getDao lazily creates
 * the DAO from the manager. Getters take the read lock; setters check a modification key, then
 * take the write lock and clear the persisted flag when a stored value changes. The getOrCreate
 * methods return the current state-changing operation when it already has the requested type,
 * otherwise a new one from the operation factory.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.model.vo.ManifestJsonDescriptor;
import com.adobe.ayv.model.vo.SharedResourceDescriptor;
import com.adobe.ayv.operation.FileListDownloadOperation;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.article.SharedResourceDownloadOperation;
import com.adobe.ayv.operation.article.SharedResourceJsonDownloadOperation;
import com.adobe.ayv.operation.article.SharedResourceJsonParseOperation;
import com.adobe.ayv.persistence.ModelObjectCache;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.persistence.Persistent;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Represents a set of assets that are shared across articles.
 */
@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent
{
    /**
     * Filled by SharedResource$$StaticInjection; null until that runs.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    static SignalFactory _signalFactory;

    /**
     * Shared by all instances; created on the first getDao call and reused afterwards.
     */
    static Dao<SharedResource, String> _dao = null;

    public static Dao<SharedResource, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            // Dereferences the injected manager, so static injection must already have happened.
            _dao = _persistenceManager.createDao(SharedResource.class);
        }
        return _dao;
    }

    /* package */ SharedResource()
    {
        // Used by the ORM and by the inject adapter; unlike the descriptor constructor it
        // generates no storage id or directories, which come from the database row instead.
        super();
    }

    public SharedResource(final SharedResourceDescriptor sharedResourceDescriptor)
    {
        super(sharedResourceDescriptor);

        // Each new resource gets a random UUID as its storage id, which names both its permanent
        // and temporary directories, e.g. <external files>/<uuid> and <cache>/<uuid>.
        _localStorageId = UUID.randomUUID().toString();
        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        _root = new File(externalFilesDir, _localStorageId);

        File externalStorage = MainApplication.getAppContext().getExternalCacheDir();
        // If external cache storage is unavailable, a warning is logged and the internal cache
        // directory is used, so the temp root is still placed under a cache directory.
        if (externalStorage == null)
        {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
            externalStorage = MainApplication.getAppContext().getCacheDir();
        }
        _tempRoot = new File(externalStorage, _localStorageId);
        // The descriptor's own href is kept as the location of the manifest JSON.
        _manifestJsonHref = sharedResourceDescriptor.selfHref;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // silentPut registers this instance in the DAO's object cache under its id; the cache must
        // be a ModelObjectCache or the cast throws ClassCastException.
        try
        {
            ((ModelObjectCache) getInternalDao().getObjectCache()).silentPut(SharedResource.class, getId(), this);
        }
        catch (SQLException e)
        {
            // Only logged: the object stays usable but is not in the cache.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an SharedResource to the ModelObjectCache");
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException
    {
        // Returns null for every input, so callers get no descriptor from this entity's JSON.
        return null;
    }

    public void setManifestJson(final ModificationKey modificationKey,
                                final Object source,
                                final ManifestJsonDescriptor value)
    {
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException(
                    "You must have the modificationKey in order to modify this item");
        }

        // Changes are collected under the lock and dispatched after it is released, so listeners
        // run without this object's write lock held.
        final List<PropertyChange<SharedResource>> propertyChanges = new ArrayList<>();
        _writeLock.lock();
        try
        {
            // Compares by reference: an equal but distinct descriptor still counts as a change,
            // while passing the current object again dispatches nothing.
            if (value != _manifestJson)
            {
                propertyChanges.add(new PropertyChange<SharedResource>(this, "manifestJson",
                                                                       _manifestJson, value, source));
                // Kept only in memory: it has no database column, and this setter leaves the
                // persisted flag alone.
                _manifestJson = value;
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        if (!propertyChanges.isEmpty())
        {
            _changedSignal.dispatch(propertyChanges);
        }

    }

    public ManifestJsonDescriptor getManifestJson()
    {
        _readLock.lock();
        try
        {
            return _manifestJson;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /*
     * MODEL USES
     */
    public static final Object DATABASE_LOCK = new Object();

    @Override
    protected Dao<SharedResource, String> getInternalDao() throws SQLException
    {
        // Lets Entity reach this class's shared static DAO.
        return getDao();
    }

    @Override
    protected Object getDatabaseLock()
    {
        // One monitor for every SharedResource, handed to Entity for its database access.
        return DATABASE_LOCK;
    }

    // META DATA

    public String getManifestJsonHref()
    {
        _readLock.lock();
        try
        {
            return _manifestJsonHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Get the root.
     *
     * @return The local storage root directory.
     */
    public File getRoot()
    {
        _readLock.lock();
        try
        {
            return _root;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Get the temporary local storage root.
     *
     * @return The temporary local storage root directory.
     */
    public File getTempRoot()
    {
        _readLock.lock();
        try
        {
            return _tempRoot;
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
            // Installed means the JSON_RESOURCES bit (4) is set, whatever the other bits are; e.g.
            // flags 6 (JSON and JSON_RESOURCES) gives true, flags 2 gives false.
            return (_downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Check if the assets have been downloaded
     *
     * @param downloadParts The parts of the download to check. Please see its documentation for
     * details.
     *
     * @return true if the specified parts have been downloaded
     */
    public boolean isDownloaded(DownloadPart... downloadParts)
    {
        _readLock.lock();
        try
        {
            // An empty argument list is rejected rather than treated as trivially true.
            if (downloadParts.length == 0)
            {
                throw new IllegalArgumentException("Must specify at least one part");
            }

            // Every listed part must be set; the loop returns false at the first missing bit and
            // reaches the final true only after all parts pass.
            for (DownloadPart downloadPart : downloadParts)
            {
                switch (downloadPart)
                {
                    // NOTHING ends the check at once, answering only whether no bit is set and
                    // ignoring parts after it; e.g. isDownloaded(NOTHING, JSON) with flags 0
                    // returns true.
                    case NOTHING:
                    {
                        if (_downloadFlags == 0)
                        {
                            return true;
                        }
                        return false;
                    }
                    case JSON:
                    case JSON_RESOURCES:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                    {
                        // Bit test against the part's mask, e.g. flags 3 with JSON (mask 2) gives
                        // 2 and passes, while flags 1 gives 0 and returns false.
                        if ((_downloadFlags & downloadPart.mask) == 0)
                        {
                            return false;
                        }
                        break;
                    }
                    default:
                    {
                        // Every current DownloadPart is handled above, so this only fires if a
                        // part is added to the enum without a case here.
                        throw new IllegalArgumentException("Unhandled download part: " + downloadPart);
                    }
                }
            }
        }
        finally
        {
            // Runs on every exit path, including the early returns and the exceptions above.
            _readLock.unlock();
        }

        return true;
    }

    public void setDownloaded(ModificationKey modificationKey, DownloadPart... downloadParts)
    {
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException(
                    "You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try
        {
            // Snapshot used afterwards to decide whether the entity needs saving.
            final int preUpdate = _downloadFlags;
            // Parts are applied in order, so (JSON, DOWNLOAD_INITIATED) ends at flags 1 while
            // (DOWNLOAD_INITIATED, JSON) ends at 3.
            for (DownloadPart downloadPart : downloadParts)
            {
                switch (downloadPart)
                {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                    {
                        // These parts replace the whole mask instead of adding a bit, so setting
                        // DOWNLOAD_INITIATED after JSON leaves flags at 1 and drops JSON.
                        _downloadFlags = downloadPart.mask;
                        break;
                    }
                    case JSON:
                    case JSON_RESOURCES:
                    {
                        // Recording a JSON part while a purge is marked first resets flags to 0,
                        // dropping the purge marker; e.g. flags 8 then JSON yields 2, while flags
                        // 1 then JSON yields 3.
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0)
                        {
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }
                        // OR keeps the bits already set, so JSON then JSON_RESOURCES gives 6.
                        _downloadFlags |= downloadPart.mask;
                        break;
                    }
                    default:
                    {
                        throw new IllegalArgumentException("Unhandled install part: " + downloadPart);
                    }
                }
            }

            // Only a real change marks the entity unsaved, so repeating the same parts causes no
            // write.
            if (preUpdate != _downloadFlags)
            {
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Get the operation used to download the JSON of the shared resource.
     *
     * @param collection The collection
     * @param article The article
     *
     * @return The operation
     */
    public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(final Collection collection,
                                                                                               final Article article) throws IOException
    {
        // The check of the current operation and any creation happen under one monitor, so they do
        // not interleave with other getOrCreate calls on this resource.
        synchronized (_stateChangingOperationLock)
        {
            SharedResourceJsonDownloadOperation sharedResourceJsonDownloadOperation;
            Operation<?> op = getCurrentStateChangingOperation();

            //reuse the current operation if it is of this type, otherwise create a new one
            if (op instanceof SharedResourceJsonDownloadOperation)
            {
                sharedResourceJsonDownloadOperation = (SharedResourceJsonDownloadOperation) op;
            }
            else
            {
                // The collection and article are used only when a new operation is created; a
                // reused one keeps whatever it was created with.
                op = _operationFactory.createSharedResourceJsonDownloadOperation(collection, article, this);
                sharedResourceJsonDownloadOperation = (SharedResourceJsonDownloadOperation) op;
            }

            return sharedResourceJsonDownloadOperation;
        }
    }


    /**
     * Get the operation used to parse the entire shared resource.
     *
     * @return The operation
     */
    public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation()
    {
        synchronized (_stateChangingOperationLock)
        {
            SharedResourceJsonParseOperation sharedResourceJsonParseOperation;
            Operation<?> op = getCurrentStateChangingOperation();

            //reuse the current operation if it is of this type, otherwise create a new one
            if (op instanceof SharedResourceJsonParseOperation)
            {
                sharedResourceJsonParseOperation = (SharedResourceJsonParseOperation) op;
            }
            else
            {
                // Created with this resource as its only input.
                op = _operationFactory.createSharedResourceJsonParseOperation(this);
                sharedResourceJsonParseOperation = (SharedResourceJsonParseOperation) op;
            }

            return sharedResourceJsonParseOperation;
        }
    }

    /**
     * Get the operation used to download the entire shared resource.
     *
     * @param downloadTaskProgressListener The listener to inform whenever progress occurs
     *
     * @return The operation
     */
    public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(final FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener) throws IOException
    {
        synchronized (_stateChangingOperationLock)
        {
            SharedResourceDownloadOperation sharedResourceDownloadOperation;
            Operation<?> op = getCurrentStateChangingOperation();

            //reuse the current operation if it is of this type, otherwise create a new one
            if (op instanceof SharedResourceDownloadOperation)
            {
                sharedResourceDownloadOperation = (SharedResourceDownloadOperation) op;
            }
            else
            {
                // A reused download operation keeps its original progress listener, so the
                // listener passed here has no effect in that case.
                op = _operationFactory.createSharedResourceDownloadOperation(this, downloadTaskProgressListener);
                sharedResourceDownloadOperation = (SharedResourceDownloadOperation) op;
            }

            return sharedResourceDownloadOperation;
        }
    }

    /**
     * Set the time this object was last accessed.
     *
     * @param modificationKey - key with permission to modify this object
     * @param lastAccessedTime The time
     */
    @Override
    public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime)
    {
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException(
                    "You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try
        {
            // Equal times leave the persisted flag untouched, avoiding a needless save.
            if (_lastAccessedTime != lastAccessedTime)
            {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Return the time this object was last accessed.
     *
     * @return The time
     */
    @Override
    public long getLastAccessedTime()
    {
        _readLock.lock();
        try
        {
            return _lastAccessedTime;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId()
    {
        _readLock.lock();
        try
        {
            return _localStorageId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * There are parts of downloading the shared resource. Identify those parts here
     */
    public enum DownloadPart
    {
        /**
         * We haven't started downloading yet
         */
        NOTHING(0),

        /**
         * We have at-least started downloading
         */
        DOWNLOAD_INITIATED(1),

        /**
         * Shared source and asset JSON has been downloaded.
         */
        JSON(2),

        /**
         * The resources of the shared resource have been downloaded.
         */
        JSON_RESOURCES(4),

        /**
         * We are in the process of deleting all assets for this shared resource
         */
        PURGE_IN_PROGRESS(8);

        /**
         * Bit value of the part; NOTHING is 0 and so cannot be tested with a bit AND, which is why
         * isDownloaded compares the whole mask for it.
         */
        public final int mask;

        DownloadPart(int mask)
        {
            this.mask = mask;
        }
    }

    /*
     * STATE VARIABLES
     */
    // The part of this resource that has been downloaded
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;

    // META DATA
    @DatabaseField(columnName = "manifestJsonHref")
    protected String _manifestJsonHref;

    // The local storage id
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;

    // The local storage root dir
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    // The last access time of this object
    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;

    // The temp local storage root dir
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;

    /*
     * LOCKS
     */

    // Reader-writer-lock for this object
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    /**
     * Read and write views of one lock: getters may hold the read side together, while setters
     * hold the write side alone.
     */
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * Monitor used only by the getOrCreate methods, independent of the read-write lock.
     */
    private final Object _stateChangingOperationLock = new Object();

    /**
     * Not a database field, so an instance loaded from the database has null here until
     * setManifestJson runs.
     */
    private ManifestJsonDescriptor _manifestJson = null;

    /**
     * Initialized during construction, including construction by the ORM, so _signalFactory must
     * already be injected or creating any SharedResource throws NullPointerException.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal = SharedResource._signalFactory.createSignal();

}
