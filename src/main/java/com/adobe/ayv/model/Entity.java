/*
 * Base for stored, refreshable entities. It holds the shared ORMLite columns, guards them with a
 * read-write lock, and reports field changes as PropertyChange lists on a signal. Fields come
 * either from the database through the no-argument constructor or from a descriptor, and
 * updateWith later merges new descriptors and marks the entity dirty when anything differs.
 * persist() writes through the subclass DAO only while dirty and not sideloaded. postConstruct()
 * must run before any dispatch, because it creates the signal that updateWith and newVersion use.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.OperationOwner;
import com.adobe.ayv.operation.OperationOwnerDelegate;
import com.adobe.ayv.operation.VersionedEntityMimeTypes;
import com.adobe.ayv.operation.refresh.EntityRefreshOperation;
import com.adobe.ayv.operation.update.EntityUpdateCheckOperation;
import com.adobe.ayv.persistence.Persistent;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.ModificationKey;
import com.adobe.ayv.utils.PrimitiveUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * This Entity class is the base class for all the storable and updatable entities within the
 * application. This base class provides overrideable implementations of ways to update and refresh data.
 *
 * @param <T> The inheriting type
 */
public abstract class Entity<T extends Entity> implements OperationOwner, Persistent {
    /**
     * Filled by member injection, not by any constructor, so these are null until injection has
     * run.
     */
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject OperationFactory _operationFactory;
    @Inject HttpUtils _httpUtils;
    @Inject SignalFactory _signalFactory;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;
    @Inject ThreadUtils _threadUtils;
    
    /**
     * Primary key, holding the descriptor's selfHref. updateWith renames the database row when
     * that href changes.
     */
    protected @DatabaseField(columnName = "id", id = true) String _id;
    /**
     * Shares the composite index entityQueryIndex with the published and modified columns.
     */
    @DatabaseField(columnName = "entityId", indexName="entityQueryIndex") private String _entityId;
    @DatabaseField(columnName = "publicationId") private String _publicationId;
    @DatabaseField(columnName = "latestVersion") private String _latestVersionHref;
    @DatabaseField(columnName = "name") private String _name;
    @DatabaseField(columnName = "version") private String _version;
    @DatabaseField(columnName = "published", indexName="entityQueryIndex") private Date _published;
    @DatabaseField(columnName = "created") private Date _created;
    @DatabaseField(columnName = "modified", indexName="entityQueryIndex") private Date _modified;
    @DatabaseField(columnName = "isShell") private boolean _isShell = false;
    
    /**
     * Guards the column fields: getters take the read lock and updateWith takes the write lock.
     * persist takes only the read lock because it changes no fields.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock  = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    private boolean _hasPostConstructed = false;
    
    /**
     * Null until postConstruct runs; dispatching before that throws NullPointerException.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;
    /**
     * True while the stored row matches memory. It starts true for database-loaded entities and
     * false for descriptor-built ones; updateWith clears it on any change and persist sets it.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * While true, persist never writes. It is set only from a sideloaded descriptor.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

    /**
     * Tracks running operations and checks modification keys; the OperationOwner methods at the
     * end forward to it.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * The update-check and refresh monitors are separate. A refresh and an update check can start
     * at the same time, but two of the same kind cannot race to start duplicates.
     */
    protected final Object _updateCheckLock = new Object();
    protected final Object _refreshLock = new Object();
    /**
     * Set once by newVersion and never reset in this class. While it is true, checkForUpdate
     * starts nothing.
     */
    private boolean _isNewerVersionAvailable = false;
    
    /**
     * Final because only constructors set it: false for database-loaded entities, otherwise the
     * descriptor's flag.
     */
    private final boolean _isSideloaded;

    /**
     * Any class that overrides Entity must define a method getInternalDao that returns the Dao for the overriding class.
     * 
     * @return Returns the Dao for the overriding class.
     * @throws SQLException
     */
    protected abstract Dao<T,String> getInternalDao() throws SQLException;
    /**
     * Monitor held around every DAO call in this class; the subclass chooses which object it is.
     */
    protected abstract Object getDatabaseLock();

    /**
     * Exposes the protected DAO lookup to other code. It logs and returns null when the subclass
     * throws SQLException.
     */
    public static Dao<?, String> getDao(Entity<?> caller) {
        Dao<?, String> dao = null;
        try {
            dao = caller.getInternalDao();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get DAO for generic entity");
        }

        return dao;
    }

    /**
     * Used for deserialization.
     */
    public Entity() {
        // A row just loaded from the database already matches storage, so there is nothing to
        // write until a change occurs.
        _persisted.set(true);
        _isSideloaded = false;
    }
    
    /**
     * Does the core simple population of the fields.
     *
     * @param desc This represents the serialization object of this entity.
     */
    public Entity(EntityDescriptor desc) {
        _haveLoadedCurrentStateChangingOperation.set(true);
        
        _id = desc.selfHref;
        _entityId = desc.entityId;
        
        if (desc.publicationId != null) {
            _publicationId = desc.publicationId;
        } else {
            // Falls back to the current publication when the descriptor has none, so
            // MainApplication.getPublication() must be non-null at this point.
            _publicationId = MainApplication.getPublication().getPublicationId();
        }
        
        if(desc.links != null) {
            // browsePageLatestVersion wins when both links exist. With neither link, or with no
            // link map at all, the href stays null.
            if (desc.links.containsKey("browsePageLatestVersion")) {
                _latestVersionHref = desc.links.get("browsePageLatestVersion").href;
            } else if (desc.links.containsKey("latestVersion")) {
                _latestVersionHref = desc.links.get("latestVersion").href;
            }
        }
        
        _name = desc.name;
        _version = desc.version;
        _published = desc.published;
        _created = desc.created;
        _isShell = PrimitiveUtils.safeAssign(desc.isShell);
        
        // A missing publish date becomes the epoch, so newVersion's getTime comparison never
        // dereferences null.
        if (_published == null) {
            _published = new Date(0);
        }

        // Shells get an epoch modified date whatever the descriptor says. Any real entity's
        // modified time then compares as newer in newVersion.
        if (_isShell) {
            _modified = new Date(0);
        } else {
            _modified = desc.modified;
        }
        
        _isSideloaded = desc.isSideloaded;
        _unpersisted.set(desc.isSideloaded); // if this is sideloaded, then we never want it in the database, we just want it to always be in memory.
    }
    
    /**
     * refreshes the entity
     */
    public EntityRefreshOperation refresh() {
        // Holding _refreshLock means two callers cannot both see that no refresh is running and
        // each start one.
        synchronized(_refreshLock) {
	        EntityRefreshOperation refreshOp;
	        Operation<?> op = getCurrentStateChangingOperation();
	        // Reuses a running refresh. Any other kind of state-changing operation, or none, leads
	        // to a new refresh being created and started.
	        if (op instanceof EntityRefreshOperation) {
	            refreshOp = (EntityRefreshOperation) op;
	        }
	        else {
	            op = _operationFactory.createEntityRefreshOperation(this);
	            try {
	                // A DoubleStartException is only logged, and the operation is still returned.
	                op.start(_executor);
	            } catch (Operation.DoubleStartException e) {
	                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
	            }
	            refreshOp = (EntityRefreshOperation) op;
	        }
	        
	        return refreshOp;
        }
    }
    
    /**
     * checks to see if a new version of the entry is available
     */
    public EntityUpdateCheckOperation checkForUpdate() {
        EntityUpdateCheckOperation updateOp = null;
        
        synchronized (_updateCheckLock) {
            // When a newer version is already known, no check runs and null is returned, so
            // callers must handle a null result.
            if (canUpdate()) {
                updateOp = null;
            } else {
    	        Operation<?> op = getCurrentStateChangingOperation();
    	        // Reuses a running update check, on the same pattern as refresh.
    	        if (op instanceof EntityUpdateCheckOperation) {
    	            updateOp = (EntityUpdateCheckOperation) op;
    	        }
    	        else {
    	            op = _operationFactory.createEntityUpdateCheckOperation(this);
    	            try {
    	                op.start(_executor);
    	            } catch (Operation.DoubleStartException e) {
    	                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
    	            }
    	            updateOp = (EntityUpdateCheckOperation) op;
    	        }
            }
        }
        
        return updateOp;
    }
    
    /**
     * Update this based on a descriptor. Not all fields in the entity will be updated. This will only update the super.
     *
     * @param key ModificationKey for locked states.
     * @param updater Object responsible for the update.
     * @param desc Descriptor holding the new values.
     * @param suppressChangeSignal Whether to skip dispatching the changed signal.
     * @return A list of changes.
     */
    public List<PropertyChange<T>> updateWith(ModificationKey key, Object updater, EntityDescriptor desc, boolean suppressChangeSignal) {
        // Rejects a caller without the delegate-approved key before any lock is taken or field
        // touched.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        
        // Holding the write lock across every compare and assignment means readers never see a
        // half-applied descriptor.
        _writeLock.lock();
        List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
        
        try {
            // Only a non-null selfHref that differs triggers a rename. updateId changes the
            // primary key in storage, then refresh reloads this object's fields from that row
            // before the remaining comparisons run.
            if (desc.selfHref != null && !_id.equals(desc.selfHref)) {
                
                changeList.add(new PropertyChange<T>((T) this, "id", _id, desc.selfHref, updater));

                try {
                    synchronized (getDatabaseLock()) {
                        getInternalDao().updateId((T) this, desc.selfHref);
                        getInternalDao().refresh((T) this);
                    }
                } catch (SQLException e) {
                    // A failed rename is only logged; the id change stays in the returned list.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to update the ID of an Entity");
                }
            }
            
            // Every field below follows the same rule: a null descriptor value means no change, so
            // updateWith never clears a field. A differing value is recorded as old to new and
            // then applied. For example, name "A" with desc.name "B" adds a change from A to B,
            // while desc.name null adds nothing.
            if (desc.entityId != null && (_entityId == null || !_entityId.equals(desc.entityId))) {
                changeList.add(new PropertyChange<T>((T) this, "entityId", _entityId, desc.entityId, updater));
                _entityId = desc.entityId;
            }
            
            if (desc.publicationId != null && (_publicationId == null || !_publicationId.equals(desc.publicationId))) {
                changeList.add(new PropertyChange<T>((T) this, "publicationId", _publicationId, desc.publicationId, updater));
                _publicationId = desc.publicationId;
            }
            
            // Unlike the constructor, only latestVersion is consulted here;
            // browsePageLatestVersion is ignored.
            if (desc.links != null && desc.links.get("latestVersion") != null) {
                String newUri = desc.links.get("latestVersion").href;
                if (!newUri.equals(_latestVersionHref)) {
                    changeList.add(new PropertyChange<T>((T) this, "latestVersion", _latestVersionHref, newUri, updater));
                    _latestVersionHref = newUri;
                }
            }
            
            if (desc.name != null && !desc.name.equals(_name)) {
                changeList.add(new PropertyChange<T>((T) this, "name", _name, desc.name, updater));
                _name = desc.name;
            }
            
            if (desc.version != null && !desc.version.equals(_version)) {
                changeList.add(new PropertyChange<T>((T) this, "version", _version, desc.version, updater));
                _version = desc.version;
            }
            
            if (desc.published != null && !desc.published.equals(_published)) {
                changeList.add(new PropertyChange<T>((T) this, "published", _published, desc.published, updater));
                _published = desc.published;
            }
            
            if (desc.created != null && !desc.created.equals(_created)) {
                changeList.add(new PropertyChange<T>((T) this, "created", _created, desc.created, updater));
                _created = desc.created;
            }
            
            if (desc.modified != null && !desc.modified.equals(_modified)) {
                changeList.add(new PropertyChange<T>((T) this, "modified", _modified, desc.modified, updater));
                _modified = desc.modified;
            }
            
            // desc.isShell is a Boolean: null means no change, and equals compares it with the
            // autoboxed current flag.
            if (desc.isShell != null && !desc.isShell.equals(_isShell)) {
                changeList.add(new PropertyChange<T>((T) this, "isShell", _isShell, desc.isShell, updater));
                _isShell = desc.isShell;
            }
            
            //If we don't have a changelist, then we don't need to re-persist and our persisted should stay its reported value.
            if (!changeList.isEmpty()) _persisted.set(false);
            
        } finally {
            // The lock is released before dispatch so listeners can call the getters. The signal
            // fires only for a non-empty list that is not suppressed, and because this sits in
            // finally, it also fires if a later step threw after changes were recorded.
            _writeLock.unlock();
            if (!changeList.isEmpty() && !suppressChangeSignal) _changedSignal.dispatch(changeList);
        }

        // Returns an empty list when nothing differed.
        return changeList;
    }

    public String getId() {
        // Each getter holds the read lock only for one field, so two separate getter calls may see
        // values from different updates.
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public String getEntityId() {
        _readLock.lock();
        try {
            return _entityId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLatestVersionHref() {
    	_readLock.lock();
    	try {
    		return _latestVersionHref;
    	} finally {
    		_readLock.unlock();
    	}
    }
    
    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    public String getVersion() {
    	_readLock.lock();
    	try {
    		return _version;
    	} finally {
    		_readLock.unlock();
    	}
    }
    
    public Date getPublished() {
        _readLock.lock();
        try {
            return _published;
        } finally {
            _readLock.unlock();
        }
    }
    
    public Date getModified() {
        _readLock.lock();
        try {
            return _modified;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Returns the primitive flag autoboxed, so the result is never null.
     */
    public Boolean isShell() {
        _readLock.lock();
        try {
            return _isShell;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSideloaded() {
        _readLock.lock();
        try {
            return _isSideloaded;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Read without the lock; in this class the flag only ever moves from false to true.
     */
    public boolean canUpdate() {
    	return _isNewerVersionAvailable;
    }
    
    /**
     * Compares an EntityDescriptor to the current entity and see if it is for the same item.
     * @param (EntityDescriptor) item to compare against
     * @post none
     * @return (boolean) on whether the current entity is for the same item
     */
    public boolean isSimilar(EntityDescriptor desc) {
        // Throws NullPointerException if this entity's id is null, while a null selfHref simply
        // gives false.
        return getId().equals(desc.selfHref);
    }
    
    /**
     * Compares the current version and modified date to check if this entity can be updated.  This assumes that the given entity
     * is actually for the same entry.  This does not check the IDs!
     * @param newVersion entity to compare against
     * @post none
     */
    public void newVersion(Entity<?> newVersion) {
        // Marks an update as available only once, and only when the version strings differ and the
        // other entity is newer by modified or published time. Example: versions "1" and "2" with
        // modified times 100 and 200 set the flag; equal version strings change nothing, whatever
        // the dates.
        if (!_isNewerVersionAvailable && !newVersion.getVersion().equals(getVersion())
            && (newVersion.getModified().getTime() > this.getModified().getTime()
            || newVersion.getPublished().getTime() > this.getPublished().getTime())) {
            _isNewerVersionAvailable = true;
            // Dispatches a one-entry change list. _persisted is left alone because this flag is
            // not a database column.
            _changedSignal.dispatch(PropertyChange.createList((T) this, "isNewerVersionAvailable", false, true));
        }
    }
    
    public String getPublicationId() {
        _readLock.lock();
        try {
            return _publicationId;
        } finally {
            _readLock.unlock();
        }
    }
    
    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    /* (non-Javadoc)
     * @see com.adobe.ayv.persistence.Persistent#postConstruct()
     */
    @Override
    public void postConstruct() {
        // After this, shouldPostConstruct answers false, so setup happens once per object.
        _hasPostConstructed = true;

        // Needs the injected SignalFactory, so member injection must come before this call.
        _changedSignal = _signalFactory.createSignal();
    }

    /* (non-Javadoc)
     * @see com.adobe.ayv.persistence.Persistent#shouldPostConstruct()
     */
    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }
    
    
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet claims the write, so a concurrent second call sees true and skips. A
            // sideloaded entity is still marked persisted without being written.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                try {
                    synchronized (getDatabaseLock()) {
                        // Inserts the row, or overwrites the existing one, keyed by _id.
                        getInternalDao().createOrUpdate((T) this);
                    }
                } catch (SQLException e) {
                    // Restoring the flag on failure lets a later persist retry.
                    _persisted.set(false);
                    throw e;
                }
                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", getClass().getSimpleName(), _id, Integer.toHexString(hashCode()));
            }
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Parses the JSON of this entity type into a descriptor.
     *
     * @param input
     * @return The populated descriptor
     */
    public abstract EntityDescriptor jsonToDescriptor(InputStream input) throws EntityDeliveryServiceParserException;
    
    public Map<String, Operation<?>> getCurrentOperations() {
        // Lookups and registration are all handled by the delegate, so this class keeps no
        // operation state of its own.
        return _operationOwnerDelegate.getCurrentOperations();
    }

    /* (non-Javadoc)
     * @see com.adobe.ayv.operation.OperationOwner#getCurrentStateChangingOperation()
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /* (non-Javadoc)
     * @see com.adobe.ayv.operation.OperationOwner#registerOperation(com.adobe.ayv.operation.Operation)
     */
    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    /* (non-Javadoc)
     * @see com.adobe.ayv.operation.OperationOwner#operationComplete(com.adobe.ayv.operation.Operation)
     */
    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        // updateWith relies on this result to allow or refuse modification.
        return _operationOwnerDelegate.validateKey(key);
    }
    
    @Override
    public String toString() {
        // Produces the class name, a colon and the id, plus " [shell]" for shells; for example, an
        // entity of class Foo with id abc that is a shell prints Foo:abc [shell].
        String ret = this.getClass().getName()
                + ":"
                + this.getId();
        
        if(this.isShell()) {
            ret += " [shell]";
        }
        
        return ret;
    }
}
