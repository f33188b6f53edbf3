/*
 * Models a database-backed collection whose elements are held in paged chunks and laid out as
 * cards in a CardMatrix shaped by a Layout. An instance comes either from the ORM, with chunks and
 * layout read back lazily, or from a parsed CollectionDescriptor. A descriptor's elements and
 * links are held until postConstruct, when the injected fields can create the chunks, resolve the
 * layout and build the matrix. Signal handlers then feed each new page or merged chunk into the
 * matrix, which is persisted after cards are placed. updateWith merges later descriptors under the
 * write lock and reports PropertyChanges, getters read under the read lock, and refresh, update
 * checks and element loads reuse a running operation of the same type.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.browseview.LayoutAlgorithm;
import com.adobe.ayv.collectionview.controller.LoadAt;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.joins.LayoutCardTemplate;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.model.vo.ElementsDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.model.vo.LayoutDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;
import com.adobe.ayv.operation.CollectionLoadElementsOperation;
import com.adobe.ayv.operation.CollectionLoadMoreElementsOperation;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.refresh.CollectionRefreshOperation;
import com.adobe.ayv.operation.refresh.EntityRefreshOperation;
import com.adobe.ayv.operation.update.CollectionUpdateCheckOperation;
import com.adobe.ayv.operation.update.EntityUpdateCheckOperation;
import com.adobe.ayv.persistence.ModelObjectCache;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dagger.ObjectGraph;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A Collection is an ordered group of elements.
 */

@DatabaseTable
public class Collection extends ContentElement<Collection> {

    /**
     * Shared lock that getDatabaseLock returns for Collection database work; it is a different
     * object from Layout.DATABASE_LOCK, which getLayout takes when it queries layouts.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Creates the DAO on the first call and reuses it afterwards; this needs the static
     * _persistenceManager, so static injection must have run before the first call.
     */
    public static Dao<Collection, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Collection.class);
        }
        return _dao;
    }

    static Dao<Collection,String> _dao = null;
    @Inject static PersistenceManager _persistenceManager;

    /**
     * The injection adapter fills these after construction, so the constructors cannot use them,
     * and work that needs them waits for postConstruct.
     */
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject SignalFactory _signalFactory;
    @Inject EntityFactory _entityFactory;
    @Inject ObjectGraph _applicationGraph;

    /**
     * The whole chunk set, with its elements, is stored serialized in one column; getChunks
     * injects it on first access after it is read back.
     */
    @DatabaseField(columnName = "chunks", dataType = DataType.SERIALIZABLE)
    private CollectionChunks _chunks;

    /**
     * As a foreign field only the layout's id is stored, so a Collection read from the database
     * holds an id-only Layout until getLayout queries the full row.
     */
    @DatabaseField(columnName = "layoutId", foreign = true)
    private Layout _layout;

    @DatabaseField(columnName = "openTo")
    private OpenTo _openTo;

    @DatabaseField(columnName = "horizontalNavigation")
    private Boolean _isHorizontalNavigationEnabled = null;

    @DatabaseField(columnName = "cardMatrix", dataType = DataType.SERIALIZABLE)
    private CardMatrix _matrix = null;

    @DatabaseField(columnName = "readingPosition") private ReadingPosition _readingPosition = null;
    @DatabaseField(columnName = "findElementHref") private String _findElementHref = null;
    @DatabaseField(columnName = "backgroundHref", dataType = DataType.SERIALIZABLE) private DynamicSizedImageHref _backgroundHref = null;

    /**
     * Counts views through incrementViewCount; as a database column the count is saved only when
     * the Collection is next persisted.
     */
    @DatabaseField(columnName = "openCount") private int _openCount = 0;

    /**
     * False means the field was read from the database and still needs its one-time injection or
     * reload in getChunks or getLayout. Code that creates fresh chunks, or takes the layout from a
     * descriptor, sets the flag to true so that step is skipped.
     */
    private AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);

    /**
     * Kept so each handler is registered once; when chunks merge, loadCardsIntoMatrix moves the
     * page handler from the old leading chunk to the new one.
     */
    private Signal.Handler<List<CollectionElement>> _pageAddedSignalHandler = null;
    private Signal.Handler<PropertyChange<CollectionChunks>> _chunkMergedHandler = null;

    /**
     * Held only between the descriptor constructor and postConstruct, which turns them into a
     * Layout and a paged chunk; neither is a database column.
     */
    private LinkDescriptor _layoutLink = null;
    private ElementsDescriptor _elementsDescriptor = null;

    /**
     * OpenTo represents how a Collection tells the viewer to open it
     */
    public enum OpenTo {
        CONTENT_VIEW("contentView"),
        BROWSE_PAGE("browsePage");

        public final String parseValue;

        OpenTo(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * Matches the exact, case-sensitive text, so "contentView" gives CONTENT_VIEW while
         * "ContentView", an unknown value or null logs a warning and gives BROWSE_PAGE; it never
         * returns null.
         */
        public static OpenTo parse(String parseValue) {
            for (OpenTo e : OpenTo.values()) {
                if (e.parseValue.equals(parseValue)) {
                    return e;
                }
            }
            DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", parseValue);
            return BROWSE_PAGE;
        }
    }

    /**
     * ReadingPosition indicates whether a Collection retains the position between views.
     */
    public enum ReadingPosition {
        RESET("reset"),
        RETAIN("retain");

        public final String parseValue;

        ReadingPosition(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * Uses the same exact matching as OpenTo.parse, but an unmatched or null value is logged
         * at debug level and falls back to RETAIN.
         */
        public static ReadingPosition parse(String parseValue) {
            for (ReadingPosition e : ReadingPosition.values()) {
                if (e.parseValue.equals(parseValue)) {
                    return e;
                }
            }
            DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", parseValue);
            return RETAIN;
        }
    }


    /**
     * Used by the injection adapter's get and by the ORM when it builds rows; the fields then come
     * from the database or from injection.
     */
    public Collection() {
        super();
    }

    // Load from a descriptor directly
    public Collection(CollectionDescriptor desc) {
        super(desc);

        _openTo = OpenTo.parse(desc.openTo);
        _readingPosition = ReadingPosition.parse(desc.readingPosition);
        // An absent horizontalNavigation value turns the feature on.
        _isHorizontalNavigationEnabled = desc.horizontalNavigation != null ? desc.horizontalNavigation : true;
        // The layout will come from the descriptor's layout link in postConstruct, so getLayout
        // must not treat it as a database reference to reload; as a result getLayout also does not
        // subscribe to that layout's signals.
        _hasLoadedLayout.set(true);

        // The elements are only stored here, because _chunks and _entityFactory do not exist yet;
        // postConstruct adds the paged chunk.
        if (desc.elements != null) {
            _elementsDescriptor = desc.elements;
        }

        if (desc.links != null) {
            final Map<String, LinkDescriptor> links = desc.links;

            if (links.containsKey("findElement")) {
                _findElementHref = links.get("findElement").href;
            }
            if (links.containsKey("background")) {
                _backgroundHref = new DynamicSizedImageHref(links.get("background"));
            }
            if (links.containsKey("layout")) {
                _layoutLink = links.get("layout");
            }
        }
    }

    @Override
    public void postConstruct() {
        // The order below matters: chunks must exist before elements are added to them, and the
        // layout must be resolved before initializeMatrix, which needs both a leading chunk and a
        // layout.
        super.postConstruct();

        // Cache ourselves
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Collection.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }


        // A null _chunks means no chunks were read from the database, so fresh ones are created
        // and marked loaded, which keeps getChunks from injecting them again.
        if (_chunks == null) {
            _chunks = _entityFactory.createCollectionChunks(this);
            _hasLoadedChunks.set(true);
        }

        if (_layoutLink != null) {
            _layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
        }

        if (_elementsDescriptor != null) {
            _chunks.createPagedChunk(_elementsDescriptor);
        }

        // Shells, and Collections whose matrix was read back, skip this step; initializeMatrix may
        // still leave _matrix null when there is no leading chunk or layout yet.
        if (!isShell() && _matrix == null) {
            initializeMatrix();
        }

        // Covers a matrix read from the database, which has no handlers yet; the null check stops
        // a second registration when initializeMatrix above has already added them.
        if (_matrix != null && getLeadingChunk() != null && _pageAddedSignalHandler == null) {
            _pageAddedSignalHandler = new Signal.Handler<List<CollectionElement>>() {
                @Override
                public void onDispatch(List<CollectionElement> data) {
                    loadCardsIntoMatrix(data);
                }
            };
            getLeadingChunk().getPageAddedSignal().add(_pageAddedSignalHandler);

            _chunkMergedHandler = new Signal.Handler<PropertyChange<CollectionChunks>>() {
                @Override
                public void onDispatch(PropertyChange<CollectionChunks> change) {
                    loadCardsIntoMatrix(change);
                }
            };
            getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
        }
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(final ModificationKey key, final Object caller,
                                                       EntityDescriptor desc, boolean suppressChangeSignal) {
        // Checked before the write lock is taken, so a wrong descriptor type leaves the lock
        // untouched.
        if (!(desc instanceof CollectionDescriptor)) {
            throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
        }

        final CollectionDescriptor collectionDescriptor = (CollectionDescriptor) desc;

        // The base update and the field changes below all happen while the write lock is held, and
        // the changes list starts with the base class's entries.
        _writeLock.lock();

        List<PropertyChange<Collection>> changes = super.updateWith(key, caller, desc, suppressChangeSignal);

        try {
            // Each field is considered only when the descriptor carries it, so a missing value
            // keeps the current one. A PropertyChange is added only when the new value differs;
            // for example, an openTo of "contentView" over CONTENT_VIEW adds nothing.
            if (collectionDescriptor.openTo != null) {
                final OpenTo newValue = OpenTo.parse(collectionDescriptor.openTo);
                if (newValue != null && !newValue.equals(_openTo)) {
                    changes.add(new PropertyChange<Collection>(this, "openTo", _openTo, newValue, caller));
                    _openTo = newValue;
                }
            }

            if (collectionDescriptor.horizontalNavigation != null) {
                final boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation;
                if (newIsHorizontalNavEnabled != _isHorizontalNavigationEnabled) {
                    changes.add(new PropertyChange<Collection>(this, "horizontalNavigation", _isHorizontalNavigationEnabled, newIsHorizontalNavEnabled, caller));
                    _isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
                }
            }

            if (collectionDescriptor.readingPosition != null) {
                final ReadingPosition newValue = ReadingPosition.parse(collectionDescriptor.readingPosition);
                if (newValue != null && !newValue.equals(_readingPosition)) {
                    changes.add(new PropertyChange<Collection>(this, "readingPosition", _readingPosition, newValue, caller));
                    _readingPosition = newValue;
                }
            }

            if (collectionDescriptor.links != null) {
                final Map<String, LinkDescriptor> links = collectionDescriptor.links;

                if (links.containsKey("findElement")) {
                    final String newValue = links.get("findElement").href;
                    if (!newValue.equals(_findElementHref)) {
                        changes.add(new PropertyChange<Collection>(this, "findElementHref", _findElementHref, newValue, caller));
                        _findElementHref = newValue;
                    }
                }

                if (links.containsKey("background")) {
                    final DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("background"));
                    if (!newValue.equals(_backgroundHref)) {
                        changes.add(new PropertyChange<Collection>(this, "backgroundHref", _backgroundHref, newValue, caller));
                        _backgroundHref = newValue;
                    }
                }

                // Layouts are compared by identity, so a different Layout object from
                // getOrCreateLayout counts as a change; the property name matches the layoutId
                // column.
                if (links.containsKey("layout")) {
                    final LayoutDescriptor layoutDescriptor = _entityParser.linkToLayoutDescriptor(links.get("layout"));
                    final Layout newLayout = _entityFactory.getOrCreateLayout(layoutDescriptor);
                    if (newLayout != _layout) {
                        changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
                        _layout = newLayout;
                    }
                }
            }

            // Each descriptor with elements appends a new paged chunk, after the layout above, whose
            // card templates the chunk matches. This is not recorded as a
            // PropertyChange, so on its own it does not clear _persisted.
            if (collectionDescriptor.elements != null) {
                // Add a new chunk
                getChunks().createPagedChunk(collectionDescriptor.elements);
            }

            // Any recorded change marks the Collection as needing persistence and retries building
            // the matrix, which may now succeed, for example when a layout link has just given it
            // a layout.
            if (!changes.isEmpty()) {
                _persisted.set(false);
                if (_matrix == null) {
                    initializeMatrix();
                }
            }

            // Listeners run while the write lock is still held; with suppressChangeSignal set, the
            // changes are only returned.
            if (!suppressChangeSignal) {
                _changedSignal.dispatch(changes);
            }
        } finally {
            _writeLock.unlock();
        }

        return changes;
    }

    /**
     * Under _refreshLock, a refresh that is already the current state-changing operation is
     * returned instead of starting another. A running operation of any other type does not stop a
     * new refresh from starting.
     */
    @Override
    public EntityRefreshOperation refresh() {
        synchronized (_refreshLock) {
            Operation op = getCurrentStateChangingOperation();

            if (op instanceof CollectionRefreshOperation) {
                return (CollectionRefreshOperation)op;
            }

            op = _operationFactory.createCollectionRefreshOperation(this);
            try {
                op.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return (EntityRefreshOperation)op;
        }
    }

    @Override
    public EntityUpdateCheckOperation checkForUpdate() {
        return checkForUpdate(false);
    }

    /**
     * Follows the same reuse rule as refresh, under _updateCheckLock; the flag is passed to the
     * operation factory, and checkForUpdate() without it passes false.
     */
    public EntityUpdateCheckOperation checkForUpdate(boolean isTopLevelCollection) {
        synchronized (_updateCheckLock) {
            Operation op = getCurrentStateChangingOperation();

            if (op instanceof CollectionUpdateCheckOperation) {
                return (CollectionUpdateCheckOperation)op;
            }

            op = _operationFactory.createCollectionUpdateCheckOperation(this, isTopLevelCollection);
            try {
                op.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return (EntityUpdateCheckOperation)op;
        }
    }

    /**
     * Returns the signaling page chunk containing the items from the most recent request,
     * or null if there are no chunks yet.
     */
    public ISignalingPagedChunk getLeadingChunk() {
        // Null when no chunks exist yet; otherwise the chunk set decides which chunk leads.
        return getChunks() != null ? getChunks().getLeadingChunk() : null;
    }

    /**
     * Does nothing, leaving _matrix as it was, until both a leading chunk and a layout exist. The
     * matrix width is the layout's cellsPerRow, the chunk's current elements are placed at once,
     * and a cardMatrix change with a null old value is dispatched. Page and merge handlers are
     * added only the first time, so a rebuild after a layout change reuses them.
     */
    public void initializeMatrix() {
        if (getLeadingChunk() != null && getLayout() != null) {
            _matrix = new CardMatrix(getLeadingChunk(), getLayout().getCellsPerRow());

            final LinkedList<CollectionElement> elements = getLeadingChunk().getElements();
            if (elements != null) {
                loadCardsIntoMatrix(elements);
            }

            _changedSignal.dispatch(PropertyChange.createList(this, "cardMatrix", null, _matrix));

            if (_pageAddedSignalHandler == null) {
                _pageAddedSignalHandler = new Signal.Handler<List<CollectionElement>>() {
                    @Override
                    public void onDispatch(List<CollectionElement> data) {
                        loadCardsIntoMatrix(data);
                    }
                };
                getLeadingChunk().getPageAddedSignal().add(_pageAddedSignalHandler);

                _chunkMergedHandler = new Signal.Handler<PropertyChange<CollectionChunks>>() {
                    @Override
                    public void onDispatch(PropertyChange<CollectionChunks> change) {
                        loadCardsIntoMatrix(change);
                    }
                };
                getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
            }
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parseCollection(json);
    }

    /**
     * Unlike refresh, no lock guards the check-then-start. A running load-more is returned even if
     * it was made for another chunk or option. The factory may return null, in which case nothing
     * starts and null is returned.
     */
    public CollectionLoadMoreElementsOperation loadMoreElements(final ISignalingPagedChunk elements,
                                                                ISignalingPagedChunk.LoadMoreOption option)
    {
        final Operation op = getCurrentStateChangingOperation();

        // If we are already loading more elements, just wait for that.
        if (op instanceof CollectionLoadMoreElementsOperation) {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
            return (CollectionLoadMoreElementsOperation)op;
        } else {
            Operation reusableOperation = _operationFactory.createCollectionLoadMoreElementsOperation(elements, option);

            if (reusableOperation != null) {
                try {
                    reusableOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
            return (CollectionLoadMoreElementsOperation)reusableOperation;
        }
    }

    /**
     * Called whenever the most recent chunk is merged into a signaling chunk. Used to ensure
     * the matrix is continually fed with updated elements as descriptors are merged.
     */
    private void loadCardsIntoMatrix(final PropertyChange<CollectionChunks> change) {
        if (_matrix == null) {
            throw new IllegalStateException("The CardMatrix does not appear to be initialized! Please ensure initializeMatrix is called before attempting to load new cards.");
        }

        synchronized (_matrix) {
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();

            // Reacts only when the merge replaced the chunk the matrix tracks with the current
            // leading chunk. The matrix then follows the new chunk, the page handler moves with
            // it, and only elements past the matrix count are loaded. For example, a count of 10
            // and 25 new elements passes subList(10, 25), the last 15.
            if (oldChunk == _matrix.getPagedChunk() && newChunk == getLeadingChunk()) {
                // Load the new chunk, place stuff on the matrix
                _matrix.setPagedChunk(newChunk);

                oldChunk.getPageAddedSignal().remove(_pageAddedSignalHandler);
                newChunk.getPageAddedSignal().add(_pageAddedSignalHandler);

                List<CollectionElement> newElements = newChunk.getElements();
                if (_matrix.getCount() < newElements.size()) {
                    List<CollectionElement> newElementsAdded = newElements.subList(_matrix.getCount(), newElements.size());
                    loadCardsIntoMatrix(newElementsAdded);
                }
            }
        }
    }

    /**
     * Turns elements into cards and places them under the matrix's monitor, which also guards the
     * merge path, so the two kinds of update to one matrix happen one at a time.
     */
    private void loadCardsIntoMatrix(final Iterable<CollectionElement> elements) {
        if (_matrix == null) {
            throw new IllegalStateException("The CardMatrix does not appear to be initialized! Please ensure initializeMatrix is called before attempting to load new cards.");
        }

        synchronized (_matrix) {
            if (_matrix.getCount() != _matrix.getPagedChunk().currentSize()) {
                List<Card> cards = new ArrayList<Card>();
                // Article elements are shown unless they are hidden from the browse page, with no
                // template check. Every other element needs a card template that its parent
                // Collection's layout contains; otherwise it is logged and dropped, including when
                // it has no parent.
                for (CollectionElement element : elements) {
                    boolean shouldShow = true;
                    ContentElement content = element.getContentElement();
                    Collection parent = element.getCollection();
                    Layout layout = null;
                    if (parent != null) {
                        layout = parent.getLayout();
                    }
                    CardTemplate template = element.getCardTemplate();

                    // Exclude the article if it shouldn't be visible on the browse page
                    if (content instanceof Article) {
                        shouldShow = !((Article) content).hideFromBrowsePage();
                    } else if (template == null || layout == null || !layout.hasTemplate(template)) {
                        // Hide the element if the Layout lacks its CardTemplate
                        shouldShow = false;
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Hiding item from BrowseView because of content problems: %s", content);
                    }

                    if (shouldShow) {
                        cards.add(new Card(element));
                    }
                }

                // Layout and persistence run only when at least one card survived the filter; a
                // failed persist is logged and the cards stay placed in memory.
                if (cards.size() > 0) {
                    LayoutAlgorithm.apply(_matrix, cards, null);
                    _persisted.set(false);

                    try {
                        persist();
                    } catch (SQLException e) {
                        DpsLog.w(DpsLogCategory.DATABASE, e, "Failed to persist changes to the Collection");
                    }
                }
            }
        }
    }

    /**
     * Starts an operation that loads elements of the collection at the specified point.
     */
    public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAt loadAt)
    {
        // Follows the same reuse rule as loadMoreElements. The load is created for the collection
        // argument, which need not be this instance, and a null operation from the factory is
        // returned as null.
        final Operation op = getCurrentStateChangingOperation();

        // If we are already loading elements, just wait for that.
        if (op instanceof CollectionLoadElementsOperation) {
            DpsLog.d(DpsLogCategory.MODEL, "getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
            return (CollectionLoadElementsOperation)op;
        } else {
            Operation reusableOperation = _operationFactory.createCollectionLoadElementsOperation(collection, loadAt);

            if (reusableOperation != null) {
                try {
                    reusableOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
            return (CollectionLoadElementsOperation)reusableOperation;
        }
    }

    /**
     *  Loads elements of the collection at the specified point on the calling thread
     */
    public void loadAtSync(LoadAt loadAt) throws Throwable {
        // If it's getEntity, wipe out the original chunks
        if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAt.getType()) {
            _chunks = _entityFactory.createCollectionChunks(this);
            _hasLoadedChunks.set(true);
        }

        // Other load types add to the existing chunks; any failure from the chunk load reaches the
        // caller.
        getChunks().loadAt(loadAt);
    }

    /**
     * Replaces all chunks with one paged chunk of the given elements; the matrix and its handlers
     * still point at the previous chunks.
     */
    public void setSideloadedCollectionElements(List<CollectionElement> elements) {
        _chunks = _entityFactory.createCollectionChunks(this);
        _chunks.createPagedChunk(elements);
        _hasLoadedChunks.set(true);
    }

    /**
     * The flag flips on the first call even when _chunks is null, so chunks created later through
     * the factory are never injected here; the injection happens outside the read lock.
     */
    public CollectionChunks getChunks() {
        // CollectionChunks loaded from the database are injected on first access
        if (!_hasLoadedChunks.getAndSet(true) && _chunks != null) {
            // Inject any additional required properties
            _applicationGraph.inject(_chunks);
        }

        _readLock.lock();
        try {
            return _chunks;
        } finally {
            _readLock.unlock();
        }
    }

    public CardMatrix getMatrix() {
        _readLock.lock();
        try {
            return _matrix;
        } finally {
            _readLock.unlock();
        }
    }

    public OpenTo getOpenTo() {
        _readLock.lock();
        try {
            return _openTo;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isHorizontalNavigationEnabled() {
        _readLock.lock();
        try {
            return _isHorizontalNavigationEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    public ReadingPosition getReadingPosition() {
        _readLock.lock();
        try {
            return _readingPosition;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFindElementHref() {
        _readLock.lock();
        try {
            return _findElementHref;
        } finally {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getDynamicBackgroundHref() {
        _readLock.lock();
        try {
            return _backgroundHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the default href of the dynamic background, or null when no background link was
     * given.
     */
    public String getBackgroundHref() {
        _readLock.lock();
        try {
            if (_backgroundHref == null) {
                return null;
            }
            return _backgroundHref.getDefaultHref();
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The matrix width is fixed when the matrix is created, so a cellsPerRow change discards it
     * and builds a new one with the new width; other Layout property changes leave it alone.
     */
    private final Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Layout>> changes) {
            for (PropertyChange<Layout> change : changes) {
                if ("cellsPerRow".equals(change.getPropertyName())) {
                    // We need to initialize a new matrix
                    _matrix = null;
                    initializeMatrix();
                }
            }
        }
    };

    /**
     * An invalidated layout also forces a full rebuild; if initializeMatrix cannot build, _matrix
     * stays null.
     */
    private final Signal.Handler<Void> _layoutInvalidateHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // We need to initialize a new matrix
            _matrix = null;
            initializeMatrix();
        }
    };

    /**
     * For a Collection read from the database, the first call swaps the id-only Layout for the
     * queried row and subscribes to its change and invalidate signals. Later calls, and
     * Collections built from a descriptor, only return the field. A failed query is logged and the
     * old reference is kept.
     */
    public Layout getLayout() {
        // On first access, reload the stored Layout from the database and listen for its changes
        if (!_hasLoadedLayout.getAndSet(true) && _layout != null) {
            try {
                synchronized (Layout.DATABASE_LOCK) {
                    _layout = Layout.getDao().queryForId(_layout.getId());
                }
                _layout.getChangedSignal().add(_layoutChangeHandler);
                _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
            }
        }

        _readLock.lock();
        try {
            return _layout;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True only when this is not a shell, a matrix exists, the layout exists and is not a shell,
     * and every card template of the layout has distilled this matrix. A layout with no templates
     * counts as distilled.
     */
    public boolean isDistilled() {
        if (isShell() || _matrix == null || getLayout() == null || getLayout().isShell()) {
            return false;
        }

        // Check to see if we have all the necessary distillations complete (one for each card template)

        for (LayoutCardTemplate layoutTemplate : getLayout().getCardTemplates()) {
            if (!layoutTemplate.getCardTemplate().hasDistilled(_matrix)) {
                return false;
            }
        }

        return true;
    }

    /**
     * These give the inherited code this class's shared DAO and database lock.
     */
    @Override
    protected Dao<Collection, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    /**
     * Increments the number of times that this Collection has been viewed.
     *
     * This number is stored with the Collection in the database.
     */
    public int incrementViewCount() {
        // The increment happens under the write lock, but nothing here clears _persisted or
        // persists, so the new count is saved only when something else persists the Collection.
        _writeLock.lock();

        try {
            _openCount++;
        } finally {
            _writeLock.unlock();
        }

        return _openCount;
    }
}
