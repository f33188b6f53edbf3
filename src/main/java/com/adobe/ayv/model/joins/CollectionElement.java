/*
 * Maps one entry of a collection's content to a database row: the owning Collection, the content's
 * identifier and type, its chunk and index position, a sort value, a card template and a scroll
 * position. The Collection and CardTemplate references are loaded lazily on first access. The
 * content element is fetched by identifier unless a sideloaded instance was handed to the
 * constructor. A read/write lock guards the mutable fields, while the _persisted and _unpersisted
 * flags decide whether persist() writes a row and whether unpersist() deletes it. Changes to
 * isReady and scrollPosition go out on _changedSignal, which exists only after postConstruct has
 * run.
 */
package com.adobe.ayv.model.joins;

import android.os.Trace;

import com.adobe.ayv.collectionview.controller.NavigationController;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Banner;
import com.adobe.ayv.model.Card;
import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.ScrollPosition;
import com.adobe.ayv.model.enums.EntityType;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationOwner;
import com.adobe.ayv.operation.OperationOwnerDelegate;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.persistence.Persistent;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ModificationKey;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.performance.DpsTimeTracker;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent {
    /**
     * Set by static injection; getDao reads it on its first call to build the DAO, which is then
     * reused.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * persist and unpersist hold this monitor around their DAO calls, so writes and deletes of
     * these rows do not overlap.
     */
    public static final Object DATABASE_LOCK = new Object();
    static Dao<CollectionElement, Integer> _dao = null;
    public static Dao<CollectionElement, Integer> getDao() throws SQLException {
        if(_dao == null)
            _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
        return _dao;
    }

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField(columnName = "sortValue")
    private String _sortValue = null;
	/**
	 * Cached result of getContentElement. The VIEW branch overwrites it on every call, while other
	 * types fill it once.
	 */
	private ContentElement<?> _contentElement = null;
	
	private boolean _hasPostConstructed = false;

	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    @Inject BackgroundExecutor _executor;
	
	protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;
	@Inject SignalFactory _signalFactory;

    private Card _card = null;
    
    /**
     * Stays -1 until setViewableIndex assigns a position.
     */
    private int _viewableIndex = -1;

	/**
	 * Holds the operation bookkeeping that the OperationOwner methods forward to.
	 */
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * Each flag guards a one-time lazy load of a foreign reference. The constructor with arguments
     * sets both to true because it receives full objects.
     */
    private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);
    private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    /**
     * _persisted true means no write is pending: setters clear it to mark the row dirty, and
     * persist sets it before writing. _unpersisted becomes true after unpersist, or when the
     * element is built as not persisted; from then on persist writes nothing.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    
    private boolean _isReady = false;
    private ContentElement<?> _sideloadedContentElement = null;
    
    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }
    
    /**
     * Article and Banner use getId, and Collection uses getEntityId. Any other ContentElement
     * subtype yields null, which is then stored as the identifier.
     */
    private String getIdentifier(ContentElement contentElement) {
        return (contentElement instanceof Article) ? contentElement.getId() :
                (contentElement instanceof Banner) ? contentElement.getId() :
                        (contentElement instanceof Collection) ? contentElement.getEntityId() : null;
    } 

	/**
	 * Package-private no-argument constructor, used by the inject adapter and by ORMLite when it
	 * builds objects from rows.
	 */
	CollectionElement() {
		super();
        // loaded from the database, so already persisted
        _persisted.set(true);
	}

    /**
     * collectionId, chunkId and index form a unique combination, so two elements of one collection
     * cannot occupy the same chunk and index. With contentElementId they share the
     * contentQueryIndex index.
     */
    @DatabaseField(columnName = "collectionId", foreign = true, indexName = "contentQueryIndex", uniqueCombo = true)
    private Collection _collection;

    @DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex")
    private String _contentElementIdentifier;

    @DatabaseField(columnName = "contentElementType")
    private EntityType _contentElementType;

    @DatabaseField(columnName = "chunkId", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _chunkId;
    
    @DatabaseField(columnName = "index", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _index;
    
    @DatabaseField(columnName = "cardTemplateId", foreign = true)
    private CardTemplate _cardTemplate;
    
    /**
     * Stored as one serialized value rather than as separate columns.
     */
    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;
    
    /**
     * Builds an element from in-memory objects. Unlike the no-argument constructor, it leaves
     * _persisted false.
     */
    public CollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int index, String sortValue, CardTemplate cardTemplate, boolean persisted) {
        super();

        _collection = collection;
        _contentElementIdentifier = getIdentifier(contentElement);
        _contentElementType = EntityType.parse(contentElement);

        _chunkId = chunkId;
        _index = index;
        _sortValue = sortValue;

        _cardTemplate = cardTemplate;
        
        // both _collection and _cardTemplate set
        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);
        
        // With persisted=true the row stays dirty, so the first persist() creates it. With
        // persisted=false, _unpersisted is set, which stops persist() from ever writing and makes
        // unpersist() skip its delete.
        _unpersisted.set(persisted ? false : true);
        
        // sideload
        if (contentElement.isSideloaded())
        	_sideloadedContentElement = contentElement;
    }
    
    /**
     * For a row loaded from the database, _collection first holds the id-only object ORMLite
     * builds for a foreign field, so the first call replaces it with a full query. The flag is set
     * before the query, so a failed query is only logged, and later calls return the id-only
     * object without retrying. Synchronizing on the flag makes a second caller wait until the
     * first load has finished.
     */
    public Collection getCollection() {
        synchronized (_hasLoadedCollection) {
            if(!_hasLoadedCollection.getAndSet(true) && _collection != null) {
                synchronized(Collection.DATABASE_LOCK) {
                    try {
                        _collection = Collection.getDao().queryForId(_collection.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _collection;
        } finally { _readLock.unlock(); }
    }

    /**
     * A sideloaded element is returned directly, without the lock or any query. Otherwise VIEW
     * entries are looked up in the Collection table by entityId on every call, taking the most
     * recently modified and then published row. Other types are queried by identifier once and
     * then cached. A SQLException is logged and yields null.
     */
    public ContentElement<?> getContentElement() {
    	if (_sideloadedContentElement != null)
    		return _sideloadedContentElement;
    	else {
    		_readLock.lock();
            DpsTimeTracker timeTracker = null;
            // Timing runs only when the PERFORMANCE log category is enabled; the label separates
            // VIEW lookups from other types.
            if(DpsLogCategory.PERFORMANCE.isEnabled()) {
                if(_contentElementType == EntityType.VIEW) timeTracker = new DpsTimeTracker("CollectionElement.getContentElement VIEW", true, 0);
                else timeTracker = new DpsTimeTracker("CollectionElement.getContentElement DEFAULT", true, 0);
                timeTracker.start();
            }
        	Trace.beginSection("getContentElement");
    		try {
    	        switch (_contentElementType) {
            	case VIEW:
            		synchronized (Collection.DATABASE_LOCK) {
                        _contentElement = Collection.getDao().queryBuilder().orderBy("modified", false).orderBy("published", false).where().eq("entityId", _contentElementIdentifier).queryForFirst();
                        return _contentElement;
                    }
                default:
                    if (_contentElement == null)
                        _contentElement = ContentElement.queryById(_contentElementIdentifier);
            		return _contentElement;
            	}
    		} catch (SQLException e) {
    			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem getting a ContentElement");
    		} finally {
                if(timeTracker != null) timeTracker.end();
            	Trace.endSection();
                _readLock.unlock();
    		}
    		return null;
    	}
    }

    /**
     * Clearing _persisted makes the next persist() write the new chunk. The write lock keeps
     * persist, which holds the read lock, from saving a half-updated element.
     */
    public void setChunkId(int chunkId) {
        _writeLock.lock();
        try {
            _chunkId = chunkId;
            _persisted.set(false);
        } finally { _writeLock.unlock(); }
    }

    public int getChunkId() {
        _readLock.lock();
        try {
            return _chunkId;
        } finally { _readLock.unlock(); }
    }

    public int getIndex() {
        _readLock.lock();
        try {
            return _index;
        } finally { _readLock.unlock(); }
    }

    /**
     * Example: setIndex(3) followed by two persist() calls issues a single createOrUpdate, because
     * the first persist sets _persisted back to true.
     */
    public void setIndex(int index) {
        _writeLock.lock();
        try {
            _index = index;
            _persisted.set(false);
        } finally { _writeLock.unlock(); }
    }
    
    public int getViewableIndex() {
        _readLock.lock();
        try {
        	return _viewableIndex;
        } finally { _readLock.unlock(); }
    }
    
    /**
     * The viewable index is not a database column, so changing it leaves _persisted alone.
     */
    public void setViewableIndex(int viewableIndex) {
        _writeLock.lock();
        try {
        	_viewableIndex = viewableIndex;
        } finally { _writeLock.unlock(); }
    }
    
    /**
     * Loads the content element, which may hit the database. A null result counts as viewable
     * because null is not a Banner.
     */
    public boolean isViewable() {
    	return !(getContentElement() instanceof Banner);
    }
    
    public int getId() {
        _readLock.lock();
        try {
            return _id;
        } finally { _readLock.unlock(); }
    }
    
    public String getSortValue() {
        _readLock.lock();
        try {
            return _sortValue;
        } finally { _readLock.unlock(); }
    }

    /**
     * Same lazy-load scheme as getCollection, but against the CardTemplate table and its lock.
     */
    public CardTemplate getCardTemplate() {
        synchronized (_hasLoadedCardTemplate) {
            if(!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
                synchronized(CardTemplate.DATABASE_LOCK) {
                    try {
                        _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try {
            return _cardTemplate;
        } finally { _readLock.unlock(); }
    }

    public boolean isReady() {
    	return _isReady;
    }
    
    /**
     * Returns null until postConstruct has run.
     */
    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal() {
        return _changedSignal;
    }
    
    /**
     * Runs persist on the injected executor. A failure is only logged, so the caller gets no
     * error.
     */
    public void backgroundPersist() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
                }
            }
        });
    }

    /**
     * force always dispatches. When the old and new values are both non-null and differ, the new
     * value is stored and marked dirty, and the signal also fires if their interval index windows
     * differ. When exactly one is null, the value is stored and marked dirty, but the signal fires
     * only if force is set. When both are null, nothing changes. For example, with force false,
     * replacing a position by one that keeps the same interval index window stores it without
     * dispatching.
     */
    public void setScrollPosition(ScrollPosition scrollPosition, NavigationController.ScrollDescriptor scrollDescriptor, boolean force) {
        boolean dispatch = force;
        _writeLock.lock();
        ScrollPosition oldValue = _scrollPosition;
        try {
            if(_scrollPosition != null || scrollPosition != null) {
                if(_scrollPosition != null && scrollPosition != null) {
                    if(!_scrollPosition.equals(scrollPosition)) {
                        // dispatch only when the interval index window changed
                        dispatch |= !_scrollPosition.equalsIntervalIndexWindow(scrollPosition);
                        _scrollPosition = scrollPosition;
                        _persisted.set(false);
                    }
                }
                else {
                    _scrollPosition = scrollPosition;
                    _persisted.set(false);
                }
            }
        } finally { _writeLock.unlock(); }
        // Dispatching after the unlock means handlers run without this element's write lock held,
        // so other threads can read the element meanwhile.
        if(dispatch) {
            _changedSignal.dispatch(PropertyChange.createList(this, "scrollPosition", oldValue, scrollPosition, scrollDescriptor));
        }
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally { _readLock.unlock(); }
    }
    
    /**
     * A change list is built only when the value actually flips, so setting the same value twice
     * dispatches once.
     */
    public void setReady(boolean ready) {
    	List<PropertyChange<CollectionElement>> changes = null;
    	if (ready != _isReady) {
    		changes = PropertyChange.createList(this, "isReady", _isReady, ready);
    		_isReady = ready;
    	}
    	if (changes != null && !changes.isEmpty())
    		_changedSignal.dispatch(changes);
	}
    
	@Override
	public void postConstruct() {
		// Creates the signal that setReady and setScrollPosition dispatch on; until this runs,
		// shouldPostConstruct returns true.
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
	}
	
	/*
     *  Persistent Implementation
     */
        
	public void persist() throws SQLException {
        // Only the read lock is taken, so concurrent persist calls can enter, but getAndSet on
        // _persisted lets just one of them write. On failure the flag is cleared before the
        // exception is rethrown, so a later call retries.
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

    public void unpersist() throws SQLException {
        // The write lock waits for any running persist to finish before the delete. getAndSet
        // makes the delete happen once, however often unpersist is called.
        _writeLock.lock();
        try {
            if(!_unpersisted.getAndSet(true)) {
                synchronized(DATABASE_LOCK) {
                    getDao().delete(this);
                }
                _persisted.set(true); //<-- Prevents persisting a second time.
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /*
     *  OperationOwner Implementation
     */
    
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        // Registration and completion go through the write lock, while
        // getCurrentStateChangingOperation and validateKey read the delegate without locking.
        _writeLock.lock();
        try {
            _operationOwnerDelegate.registerOperation(operation);
        } finally {
            _writeLock.unlock();
        }
    }
    
    @Override
    public void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try {
            _operationOwnerDelegate.operationComplete(operation);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(ModificationKey key) {
    	return _operationOwnerDelegate.validateKey(key);
    }

    /**
     * True when the element has neither an owning collection nor sideloaded content; the fields
     * are read without the lock.
     */
    public boolean isTopLevelCollection() {
        return (_collection == null && _sideloadedContentElement == null);
    }
}
