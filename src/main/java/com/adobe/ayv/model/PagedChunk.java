/*
 * Keeps one stored window of a collection's elements: an ordered list of CollectionElements plus
 * links to the previous and next pages held by the delivery service. loadMore fetches one of those
 * links over HTTP, parses it and passes the result to consumeDescriptor. That method creates the
 * entities, inserts the new elements at the front or the end, saves them in batches and updates
 * the links. It then asks the owning CollectionChunks to merge overlapping chunks, saves the chunk
 * and fires the page-added signal. Elements are read from the database on first access, and the
 * viewable list is rebuilt from them. The read/write lock guards the links and persist state,
 * _elementsLock guards both element lists, and DATABASE_LOCK serializes writes to this table.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.ViewerExceptionCode;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.joins.LayoutCardTemplate;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.model.vo.BannerDescriptor;
import com.adobe.ayv.model.vo.CardTemplateDescriptor;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.model.vo.ContentDescriptor;
import com.adobe.ayv.model.vo.ElementsDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationOwnerDelegate;
import com.adobe.ayv.operation.exceptions.DistributionException;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.persistence.Persistent;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk;
import com.adobe.ayv.utils.DatabaseUtils;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.ModificationKey;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * ORMLite maps the annotated fields to table columns; the collection is stored by its id in the
 * collectionId column.
 */
@DatabaseTable
public class PagedChunk implements Persistent, ISignalingPagedChunk, Iterable<CollectionElement> {

    /**
     * Created on first use by getDao() and shared by every instance.
     */
    static Dao<PagedChunk, String> _dao = null;
    /**
     * Held around every create, update or delete on this table, so writes from different chunks
     * run one at a time.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Owning chunk set. It is asked to merge overlapping chunks after each consumed page, so it
     * must be set before consumeDescriptor runs.
     */
    private CollectionChunks _chunks;
    @Inject
    static EntityDeliveryServiceParser _entityParser;
    @Inject
    static HttpUtils _httpUtils;
    @Inject
    static PersistenceManager _persistenceManager;
    @Inject
    static SettingsService _settingsService;
    @Inject
    static SignalFactory _signalFactory;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DatabaseUtils _databaseUtils;

    @DatabaseField(generatedId = true, columnName = "id")
    protected int _id;
    @DatabaseField(columnName = "prevPage")
    private String _prevPage;
    @DatabaseField(columnName = "nextPage")
    private String _nextPage;
    @DatabaseField(columnName = "totalSize")
    private int _totalSize;
    @DatabaseField(columnName = "pageSize")
    private int _pageSize;
    @DatabaseField(columnName = "collectionId", foreign = true)
    private Collection _collection;
    /**
     * Guards the prev/next links and the persist and unpersist paths; the element lists use
     * _elementsLock instead.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    final protected Object _elementsLock = new Object();
    private boolean _hasPostConstructed = false;
    /**
     * True when the stored row matches memory. Setters and init clear it, and persist() sets it
     * again.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Once true, persist() never writes this chunk.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    /**
     * Cached result of isComplete(); it can go from false to true but never back.
     */
    private boolean _isComplete = false;

    // List of pagedCollection elements. These are views of child elements which can be iterated over.
    private final LinkedList<CollectionElement> _elements = new LinkedList<CollectionElement>();
    /**
     * False until the element list has been filled, either from the database or in memory.
     */
    private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);

    // Signal for notifying listeners when new pages have been added
    private final SignalFactory.SignalImpl<List<CollectionElement>> _pageAddedSignal = _signalFactory.createSignal();

    // List of viewable elements. These are views of child elements which can be iterated over.
    private final LinkedList<CollectionElement> _viewableElements = new LinkedList<CollectionElement>();
    /**
     * False until getViewableElements() has built the viewable list once; after that,
     * consumeDescriptor keeps the list current.
     */
    private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * The DAO comes from the statically injected persistence manager, so static injection must
     * have run first.
     */
    public static Dao<PagedChunk, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(PagedChunk.class);
        }
        return _dao;
    }

    /**
     * No-argument constructor for rows read from the table. The fields already match the stored
     * row, so the chunk starts clean and its elements are loaded lazily from the database.
     */
    public PagedChunk() {
        _persisted.set(true);
    }

    /**
     * In-memory chunk: its element list starts empty and counts as loaded, so getElements() never
     * queries the database for it.
     */
    public PagedChunk(CollectionChunks chunks, boolean persisted){
        //elements created in memory
        _haveLoadedCurrentStateChangingOperation.set(true);
        _chunks = chunks;
        _collection = chunks.getCollection();
        // With persisted false, _unpersisted is set, and persist() then never writes this chunk.
        _unpersisted.set((!persisted) ? true : false);
        _hasLoadedElements.set(true);
    }


    /**
     * Fills a fresh chunk from a parsed first page; members must already be injected, because
     * consumeDescriptor uses the entity factory and database helpers.
     */
    public void init(ElementsDescriptor elementsDesc) {
        consumeDescriptor(elementsDesc, ISignalingPagedChunk.LoadMoreOption.INIT);
        // A missing item count leaves the total open-ended as Integer.MAX_VALUE.
        if (null != elementsDesc.totalNumberOfItems)
            _totalSize = elementsDesc.totalNumberOfItems;
        else
            _totalSize = Integer.MAX_VALUE;
        // Counts every descriptor on the page, including those skipped for having no card
        // template: a page of 20 with 2 skipped gives 20 here but adds only 18 elements.
        _pageSize = elementsDesc.elements.size();

        // consumeDescriptor may already have saved the chunk before the sizes were set, so it is
        // marked dirty again and the next persist() writes the sizes.
        _persisted.set(false);
    }

    /**
     * Replaces the elements with the given list and skips the database load. Both sizes become the
     * list length, so 5 elements give a total size and a page size of 5.
     */
    public void init(List<CollectionElement> elements) {
        synchronized (_elementsLock) {
            _hasLoadedElements.set(true);

            _elements.clear();
            _elements.addAll(elements);
        }
        _totalSize = _elements.size();
        _pageSize = _totalSize;
        _persisted.set(false);
    }

    public int getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPrevPage() {
        _readLock.lock();
        try {
            return _prevPage;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Marks the chunk dirty so the new link reaches the table on the next persist().
     */
    public void setPrevPage(String prevPage) {
        _writeLock.lock();
        try {
            _prevPage = prevPage;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    public String getNextPage() {
        _readLock.lock();
        try {
            return _nextPage;
        } finally {
            _readLock.unlock();
        }
    }

    public void setNextPage(String nextPage) {
        _writeLock.lock();
        try {
            _nextPage = nextPage;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        if (null == _chunks && null != _collection) {
            _chunks = _collection.getChunks();
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Writes the row only when it is dirty and not unpersisted. The getAndSet runs first, so an
     * unpersisted chunk is still marked clean without a write.
     */
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                try {
                    synchronized (DATABASE_LOCK) {
                        getDao().createOrUpdate(this);
                    }
                } catch (SQLException e) {
                    // Marks the chunk dirty again so a later call retries the write.
                    _persisted.set(false);
                    throw e;
                }
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Deletes the row at most once; later calls do nothing.
     */
    public void unpersist() throws SQLException {
        _writeLock.lock();
        try {
            if (!_unpersisted.getAndSet(true)) {
                synchronized (DATABASE_LOCK) {
                    getDao().delete(this);
                }
                // Marks the chunk clean, so persist() has nothing left to write.
                _persisted.set(true);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Returns the live list rather than a copy; consumeDescriptor inserts into it directly. The
     * first call loads the rows for this collection and chunk id, sorted by index.
     */
    @Override
    public LinkedList<CollectionElement> getElements() {
        synchronized (_elementsLock) {
            if (!_hasLoadedElements.getAndSet(true)) {
                // Taken inside _elementsLock; other code that takes both locks has to take them in
                // this order.
                synchronized (CollectionElement.DATABASE_LOCK) {
                    try {
                        List<CollectionElement> elements = CollectionElement.getDao()
                                .queryBuilder()
                                .orderBy("index", true)
                                .where()
                                .eq("collectionId", _collection)
                                .and()
                                .eq("chunkId", _id)
                                .query();
                        _elements.clear();
                        _elements.addAll(elements);
                    } catch (SQLException e) {
                        // The loaded flag is already set, so a failed query is not retried and the
                        // list keeps its earlier contents.
                        DpsLog.e(DpsLogCategory.DATABASE, e,
                                "Unable to load CollectionElements for Collection: " + _collection);
                    }
                }
            }
        }
        return _elements;
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        synchronized (_elementsLock) {
            if (!_hasLoadedViewableElements.getAndSet(true)) {
                reindexViewableElements();
            }
        }
        return _viewableElements;
    }

    /**
     * Rebuilds the viewable list from every element in order and numbers the viewable ones from
     * zero. For example, A viewable, B hidden and C viewable give A index 0 and C index 1, and B
     * is left out.
     */
    void reindexViewableElements() {
        synchronized (_elementsLock) {
            _viewableElements.clear();
            int startViewableIndex = 0;
            for (CollectionElement ce : getElements()) {
                if (ce.isViewable()) {
                    // An index is only written when it differs, so unchanged elements are not
                    // modified.
                    if (ce.getViewableIndex() != startViewableIndex) {
                        ce.setViewableIndex(startViewableIndex);
                    }
                    _viewableElements.add(ce);
                    startViewableIndex++;
                }
            }
        }
    }

    @Override
    public int currentSize() {
        return getElements().size();
    }

    @Override
    public int currentViewableSize() {
        return getViewableElements().size();
    }

    @Override
    public int pageSize() {
        return _pageSize;
    }

    /**
     * Positions count viewable elements only, so index 1 in the example above is C; an
     * out-of-range index throws from LinkedList.get.
     */
    @Override
    public CollectionElement getViewableElement(int index) {
        return getViewableElements().get(index);
    }

    @Override
    public Signal<List<CollectionElement>> getPageAddedSignal() {
        return _pageAddedSignal;
    }

    @Override
    public Iterator<CollectionElement> iterator() {
        return getElements().iterator();
    }

    /**
     * A chunk is complete when both of its links are null, meaning no page lies before or after
     * it.
     */
    @Override
    public boolean isComplete() {
        if (!_isComplete) {
            // once complete, the chunk stays complete even if its prev and next links change later
            _isComplete = (null == getPrevPage() && null == getNextPage());
        }
        return _isComplete;
    }


    @Override
    public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        String loadMore = (option == LoadMoreOption.NEXT) ? getNextPage() : getPrevPage();
        if (null != loadMore) {
            // Request the link provided via the paged collection contract
            Request req = null;
            try {
                req = _httpUtils.createRequestBuilder()
                        .url(_settingsService.createDeliveryUrl(loadMore))
                        .build();
                // Runs the HTTP call synchronously on the calling thread.
                Response resp = _httpUtils.getHttpClient().newCall(req).execute();
                try {
                if (!resp.isSuccessful())
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "There was a problem requesting a page from a paged collection", null, req.url(), resp.code());

                // Parse the response, including in it in the collection pagination, and dispatch listeners
                ElementsDescriptor elementsDesc = _entityParser.parseElements(resp.body().byteStream());
                consumeDescriptor(elementsDesc, option);
                } finally {
                    // Closed in every case, including after a failed status or a parse error.
                    resp.body().close();
                }
            } catch (IOException e) {
                // Transport failures carry -1 instead of an HTTP status.
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "IOException when requesting a page from a paged collection", e, (req == null) ? null : req.url(), -1);
            } catch (EntityDeliveryServiceParserException e) {
                throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, req.url(), -1);
            }
        }
    }

    /**
     * Fetches and parses one page at the given delivery path without changing any chunk. A 404
     * becomes NOT_FOUND and any other failed status becomes BAD_RESPONSE, each carrying the status
     * code.
     */
    public static ElementsDescriptor loadAt(String elementPath) throws DistributionException {
        Request req = null;
        try {
            req = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(elementPath)).build();
            Response resp = _httpUtils.getHttpClient().newCall(req).execute();
            try {
            ElementsDescriptor elements = null;
            if (resp.isSuccessful()) {
                elements = _entityParser.parseElements(resp.body().byteStream());
            }else {
                if (resp.code() == 404) {
                    throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), (req == null) ? null : req.url(), resp.code());
                } else {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), (req == null) ? null : req.url(), resp.code());
                }
            }
            return elements;
            } finally {
                resp.body().close();
            }
        } catch (IOException e) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "IOException when requesting a page from a paged collection", e, (req == null) ? null : req.url(), -1);
        } catch (EntityDeliveryServiceParserException e) {
            throw new DistributionException(ViewerExceptionCode.PARSE_ERROR, "EntityDeliveryServiceParserException when parsing a page from a paged collection", e, req.url(), -1);
        }
    }

    /*
    *   Utility method for consuming a parsed descriptor. Creates elements, stores, and indexes them.
    *   Additionally, updates prev/next references and fires listeners for the new page.
    * */
    private void consumeDescriptor(ElementsDescriptor elementsDesc, LoadMoreOption option) {
        int startIndex;
        LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<CollectionElement>();
        List<ContentElement> contentElementsAdded = new ArrayList<ContentElement>();
        Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<ContentElement, ContentDescriptor>();

        // 1. Create the elements
        for (ContentDescriptor descriptor : elementsDesc.elements) {
            // Only article, collection and banner descriptors produce an element; any other type
            // is dropped.
            ContentElement<?> elementToAdd = null;

            if (descriptor instanceof ArticleDescriptor) {
                elementToAdd = _entityFactory.getOrCreateArticle((ArticleDescriptor) descriptor);

            } else if (descriptor instanceof CollectionDescriptor) {
                elementToAdd = _entityFactory.getOrCreateCollection((CollectionDescriptor) descriptor);

            } else if (descriptor instanceof BannerDescriptor) {
                elementToAdd = _entityFactory.getOrCreateBanner((BannerDescriptor) descriptor);

            }
            // Only the descriptor is kept for each created element, so later steps can read its
            // card template link and sort value.
            if (null != elementToAdd
                    && null != descriptor.links.get("cardTemplate"))  // ignore the element that don't has card templates
            {
                contentElementsAdded.add(elementToAdd);
                elementsAddedMap.put(elementToAdd, descriptor);
            }
        }

        // When every descriptor was dropped, nothing below runs, so the links, merge, save and
        // signal are all left unchanged.
        if (!contentElementsAdded.isEmpty()) {

            //calculate the start index
            if (LoadMoreOption.PREV == option) {
                //increase the index of the elements that are already in the current chunk
                int offset = contentElementsAdded.size();
                // On PREV, the existing elements shift by the number of new ones so the new ones
                // can take the front. With indexes 0 to 4 and 3 new elements, the existing ones
                // move to 3 to 7 and the new ones get 0 to 2.
                for (CollectionElement element : getElements()) {
                    int index = element.getIndex();
                    element.setIndex(index + offset);
                }
                // The shifted indexes are saved before the new elements are inserted.
                _databaseUtils.persistCollectionElementsInBatch(getElements());
                startIndex = 0;
            } else {
                //append after the existing elements
                startIndex = getElements().size();
            }

            // Maps each template name in the collection's layout to its template. A link whose
            // entityName matches none of them gives a null template.
            Map<String, CardTemplate> cardMap = new HashMap<String, CardTemplate>();
            for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
                CardTemplate template = layoutTemplate.getCardTemplate();
                cardMap.put(template.getName(), template);
            }

            for (ContentElement element : contentElementsAdded) {
                //Add the element to the chunk
                ContentDescriptor descriptor = elementsAddedMap.get(element);
                LinkDescriptor cardLink = descriptor.links.get("cardTemplate");
                CardTemplateDescriptor ctd = new CardTemplateDescriptor();
                ctd.entityId = (String) cardLink.otherData.get("entityId");
                ctd.selfHref = cardLink.href;
                ctd.name = cardLink.name;
                ctd.links = new HashMap<String, LinkDescriptor>();
                ctd.links.put("self", cardLink);
                ctd.isShell = true;

                CardTemplate cardTemplate = cardMap.get(cardLink.otherData.get("entityName"));

                // The new element gets this chunk's id and its current position, and is then
                // inserted at that same position. On PREV this keeps the new elements in page
                // order at the front of the list.
                CollectionElement collectionElement = _entityFactory.createCollectionElement(_collection, element, _id, startIndex, descriptor.sortValue, cardTemplate);
                getElements().add(startIndex, collectionElement);
                startIndex++;
                collectionElementsAdded.add(collectionElement);
            }


            // 3. Persist
            _databaseUtils.persistContentElementsInBatch(contentElementsAdded);
            // Content entities are saved before the CollectionElements that refer to them.
            _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);

            // 4. Update prev/next, if the option is NEXT or INIT, or prev, if the option is PREV or INIT. If this is the
            // last load, they'll obviously be null.
            if (LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option) {
                // A page with no next link sets the next link to null, which ends forward paging
                // and can make isComplete() true.
                LinkDescriptor next = elementsDesc.links.get("next");
                setNextPage(((null != next) ? next.href : null));

            }
            // On PREV only the prev link is replaced, so the next link from earlier pages stays in
            // place.
            if (LoadMoreOption.PREV == option || LoadMoreOption.INIT == option) {
                LinkDescriptor prev = elementsDesc.links.get("prev");
                setPrevPage((null != prev) ? prev.href : null);

            }

            // 5. Tell the chunks object to merge if the consumption of this new page has made two chunks overlap
            _chunks.mergeChunkIfOverlapped(this, option);

            // A failed save is only logged; a later persist() tries it again.
            try {
                // A failed save is logged, and the chunk stays dirty so a later persist() retries
                // it.
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "persist chunk failed");
            }

            // 6. Fire the paged collection listeners to notify them of new elements
            if (collectionElementsAdded.size() > 0) {
                // The viewable indexes are rebuilt before listeners receive the new elements, so
                // they see current numbering.
                reindexViewableElements();
                _pageAddedSignal.dispatch(collectionElementsAdded);
            }
        }
    }


    /*
     * OperationOwner implementation
     */

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        // Read without taking the lock, unlike register and complete.
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        // The write lock keeps registration from overlapping persist, unpersist and link access.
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

    /**
     * loadMore calls this before doing any work; it delegates to the operation owner helper.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

}
