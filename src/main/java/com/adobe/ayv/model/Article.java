/*
 * Stores an article row through ORMLite and holds its per-process state. Scalar fields are read
 * and written under the inherited _readLock/_writeLock pair. Tiles, shared resource joins and the
 * named anchor each use their own monitor. Changes arrive through updateWith and the key-checked
 * setters: each one validates the ModificationKey, changes fields under the write lock, marks the
 * row unpersisted when a stored column changed, and dispatches a PropertyChange list on the
 * changed signal after the lock is released. Tiles and joins are read lazily from their own tables
 * on first request, except for sideloaded articles, whose tiles come only from a parse.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.articlemodel.TileData;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.enums.AccessState;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.joins.ArticleSharedResource;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.model.vo.ArticleManifestDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;
import com.adobe.ayv.model.vo.ManifestJsonDescriptor;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.article.RefreshProductIdsOperation;
import com.adobe.ayv.persistence.ModelObjectCache;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.signal.ChangeSignalMessage;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * An article of the publication. Besides its metadata it records which parts of its download are
 * on disk (download flags), where its files live (root and temp root under its local storage id),
 * its tiles and its joins to shared resources. The parsed manifest.xml, the parsed manifest.json
 * and the parsed state are kept in memory only, so they are rebuilt from the files after a
 * restart.
 */
@DatabaseTable
public class Article extends ContentElement<Article> implements Purgeable {

    /** One monitor for all articles, returned by getDatabaseLock. */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Shared by all articles and created on the first getDao call, so the statically injected
     * _persistenceManager must be set before that call.
     */
    static Dao<Article, String> _dao = null;
    @Inject static PersistenceManager _persistenceManager;

    /**
     * updateWith uses _entityFactory and jsonToDescriptor uses _entityParser, so both need the
     * instance to be injected.
     */
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntityFactory _entityFactory;

    /**
     * Created on the first call from the statically injected persistence manager.
     */
    public static Dao<Article, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class);
        }
        return _dao;
    }

    /**
     * The parts of an article download. Masks are bits of the downloadFlags column, so changing
     * them changes the meaning of saved rows. NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS
     * replace all flags; the others are added to them.
     */
    public enum DownloadPart {
        /** Nothing downloaded. */
        NOTHING(0),
        /** A download has at least started. */
        DOWNLOAD_INITIATED(1),
        /** manifest.xml is on disk. */
        MANIFEST_XML(2),
        /** The assets needed before the article xml (thumbnails and the like) are on disk. */
        PRE_DOWNLOADED_ASSETS(4),
        /** The article and overlays xml, and with them the whole article, are on disk. */
        ARTICLE_AND_OVERLAYS_XML(8),
        /** The shared resources are joined to the article. */
        SHARED_RESOURCE_OBJECTS(16),
        /** The article's files are being deleted. */
        PURGE_IN_PROGRESS(32);

        /**
         * Each part is one bit, so a set of parts is their OR. A sideloaded article starts with
         * 1|2|4|8|16 = 31, and PURGE_IN_PROGRESS on its own is 32.
         */
        public final int mask;

        DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    @DatabaseField(columnName = "manifestHref")
    private String _manifestHref;

    @DatabaseField(columnName = "contentHref")
    private String _contentHref;

    @DatabaseField(columnName = "productIdsHref")
    private String _productIdsHref;

    @DatabaseField(columnName = "accessState")
    private AccessState _accessState;

    @DatabaseField(columnName = "hideFromBrowsePage")
    private boolean _hideFromBrowsePage;

    @DatabaseField(columnName = "isMigrated")
    private boolean _isMigrated;

    /**
     * Starts at 0 (NOTHING) for a delivered article; only setDownloaded and the sideload branch of
     * the constructor change it.
     */
    @DatabaseField(columnName = "downloadFlags")
    private int _downloadFlags = DownloadPart.NOTHING.mask;

    /**
     * Random UUID that names both the file directory and the temp directory, so two articles never
     * share folders.
     */
    @DatabaseField(columnName = "localStorageId")
    private String _localStorageId;

    /**
     * Files are stored as Java-serialized values, so a later load sees the absolute path saved at
     * creation.
     */
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    private File _root;

    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    private File _tempRoot;

    @DatabaseField(columnName = "lastAccessedTime")
    private long _lastAccessedTime;

    /** Only sideloaded articles are in the legacy folio format; they are never stored. */
    private boolean _isLegacyFolioFormat;

    /*
     * In memory only.
     */
    private boolean _isParsed = false;
    private ArticleManifestDescriptor _manifest;
    private ManifestJsonDescriptor _manifestJson;
    private List<Tile> _tiles;
    private List<ArticleSharedResource> _articleSharedResources;
    /**
     * Tiles and joins have monitors of their own, separate from the read/write lock, so loading
     * them from the database doesn't hold up readers of the scalar fields.
     */
    private final Object _tilesLock = new Object();
    private final Object _articleSharedResourcesLock = new Object();
    /**
     * Makes the check for a running refresh and the start of a new one a single step, so two
     * callers can't both start one.
     */
    private final Object _refreshProductIdsLock = new Object();

    private String _namedAnchor;
    /**
     * Created in postConstruct, so it is null on an article that hasn't been post-constructed.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

    /** For ORMLite and the injector. */
    public Article() {
        super();
    }

    /**
     * A delivered article gets a fresh local storage id and its own directories under the app's
     * files and cache dirs. A sideloaded article keeps its files where they are, and all of its
     * parts count as downloaded; only the parse is left to do.
     */
    public Article(ArticleDescriptor desc) {
        super(desc);

        _accessState = desc.accessState;
        // A null flag in the descriptor counts as false.
        _hideFromBrowsePage = desc.hideFromBrowsePage != null && desc.hideFromBrowsePage;
        _isMigrated = desc.isMigrated != null && desc.isMigrated;
        _isLegacyFolioFormat = desc.isLegacyFolioFormat;
        if (desc.links != null) {
            assignHrefs(desc.links);
        }

        // Construction from a descriptor always draws a new id, and with it new directories; a row
        // loaded from the database keeps its stored id.
        _localStorageId = UUID.randomUUID().toString();
        File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and then the
        // internal cache dir is used.
        if (cacheDir == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
            cacheDir = MainApplication.getAppContext().getCacheDir();
        }
        // The temp root is set even for a sideloaded article.
        _tempRoot = new File(cacheDir, _localStorageId);

        if (desc.root != null) {
            _root = desc.root;
            // Every part except PURGE_IN_PROGRESS is set (31), so isInstalled(true) holds at once
            // and only the parse is left to do.
            _downloadFlags = DownloadPart.DOWNLOAD_INITIATED.mask | DownloadPart.MANIFEST_XML.mask
                    | DownloadPart.PRE_DOWNLOADED_ASSETS.mask | DownloadPart.ARTICLE_AND_OVERLAYS_XML.mask
                    | DownloadPart.SHARED_RESOURCE_OBJECTS.mask;
        } else {
            // Delivered files go under the app-specific external files dir, in a folder named by
            // the storage id.
            _root = new File(MainApplication.getAppContext().getExternalFilesDir(null), _localStorageId);
        }
    }

    /**
     * Creates the named anchor signal and registers this instance in the object cache, so lookups
     * by id (tiles and joins loading their article) return it.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        _namedAnchorChangedSignal = _signalFactory.createSignal();

        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Article.class, getId(), this);
        } catch (SQLException e) {
            // A failure here only loses the cache entry; construction still completes.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
        }
    }

    /**
     * Applies delivered metadata (access state, flags, hrefs) and parse results: tile data
     * becomes this article's tiles (existing tiles of the same index get the new data) and
     * isParsed marks the article parsed. Null fields leave the current values.
     */
    @Override
    public List<PropertyChange<Article>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!(desc instanceof ArticleDescriptor)) {
            throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
        }
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        final ArticleDescriptor articleDescriptor = (ArticleDescriptor) desc;

        // Tiles are built before the write lock is taken, since doing so reads this article and
        // the tile table.
        List<Tile> newTiles = null;
        // A null tileDatas leaves the tiles alone, while an empty list replaces them with no
        // tiles.
        if (articleDescriptor.tileDatas != null) {
            newTiles = new ArrayList<Tile>();
            for (TileData tileData : articleDescriptor.tileDatas) {
                Tile tile = _entityFactory.getOrCreateTile(tileData, this);
                tile.setTileData(key, tileData);
                try {
                    // Each tile is saved on its own; a tile whose save fails is logged and still
                    // joins the new list.
                    tile.persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist a Tile");
                }
                newTiles.add(tile);
            }
        }

        _writeLock.lock();
        // The base update runs with its signal suppressed, so its changes and this method's go out
        // together as one list in a single dispatch below.
        List<PropertyChange<Article>> changes = super.updateWith(key, caller, desc, true);
        try {
            // Each scalar is compared with its current value, so an update with identical data
            // yields no change entry, no unpersisted mark and no signal.
            if (articleDescriptor.accessState != null && articleDescriptor.accessState != _accessState) {
                changes.add(new PropertyChange<Article>(this, "accessState", _accessState, articleDescriptor.accessState, caller));
                _accessState = articleDescriptor.accessState;
            }
            // The Boolean is unboxed for the comparison; a null value was ruled out just before.
            if (articleDescriptor.hideFromBrowsePage != null && articleDescriptor.hideFromBrowsePage != _hideFromBrowsePage) {
                changes.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, articleDescriptor.hideFromBrowsePage, caller));
                _hideFromBrowsePage = articleDescriptor.hideFromBrowsePage;
            }
            if (articleDescriptor.isMigrated != null && articleDescriptor.isMigrated != _isMigrated) {
                changes.add(new PropertyChange<Article>(this, "isMigrated", _isMigrated, articleDescriptor.isMigrated, caller));
                _isMigrated = articleDescriptor.isMigrated;
            }
            if (articleDescriptor.links != null) {
                // The old hrefs are kept so addIfChanged can compare them once assignHrefs has
                // overwritten the fields.
                String manifestHref = _manifestHref;
                String contentHref = _contentHref;
                String productIdsHref = _productIdsHref;
                assignHrefs(articleDescriptor.links);
                addIfChanged(changes, "manifestHref", manifestHref, _manifestHref, caller);
                addIfChanged(changes, "contentHref", contentHref, _contentHref, caller);
                addIfChanged(changes, "productIdsHref", productIdsHref, _productIdsHref, caller);
            }
            if (newTiles != null) {
                synchronized (_tilesLock) {
                    // A tiles change is recorded whenever tileDatas was given, even if the new
                    // list holds the same tiles.
                    changes.add(new PropertyChange<Article>(this, "tiles", _tiles, newTiles, caller));
                    _tiles = newTiles;
                }
            }
            // Here the flag only moves from false to true; clearing it takes setParsed.
            if (articleDescriptor.isParsed && !_isParsed) {
                changes.add(new PropertyChange<Article>(this, "isParsed", false, true, caller));
                _isParsed = true;
            }
            if (!changes.isEmpty()) {
                // Any change, including in-memory ones such as tiles or isParsed, marks the row
                // for saving.
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            // The signal goes out after the write lock is released, so listeners run without this
            // article's lock held.
            if (!changes.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changes);
            }
        }
        return changes;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parseArticle(json);
    }

    /**
     * Starts a refresh of the product ids, or returns the one already running.
     */
    public RefreshProductIdsOperation refreshProductIds() {
        synchronized (_refreshProductIdsLock) {
            // Callers share a product id refresh that is already the current operation. Any other
            // kind of current operation doesn't stop a new refresh from starting.
            Operation<?> current = getCurrentStateChangingOperation();
            if (current instanceof RefreshProductIdsOperation) {
                return (RefreshProductIdsOperation) current;
            }
            RefreshProductIdsOperation operation = _operationFactory.createRefreshProductIdsOperation(this);
            try {
                operation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                // A failed start is only logged, and the operation is returned all the same.
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return operation;
        }
    }

    // ---- download state ----

    /**
     * True when every listed part is downloaded; NOTHING holds only when no flag is set.
     */
    public boolean isDownloaded(DownloadPart... downloadParts) {
        // An empty call throws instead of returning true for no parts.
        if (downloadParts.length == 0) {
            throw new IllegalArgumentException("Must specify at least one part");
        }
        _readLock.lock();
        try {
            for (DownloadPart downloadPart : downloadParts) {
                // For example, with flags 7 (1|2|4), asking for MANIFEST_XML and
                // PRE_DOWNLOADED_ASSETS gives true, while ARTICLE_AND_OVERLAYS_XML gives false
                // because 7 & 8 = 0. NOTHING together with any other part is never true.
                if (downloadPart == DownloadPart.NOTHING) {
                    if (_downloadFlags != 0) {
                        return false;
                    }
                } else if ((_downloadFlags & downloadPart.mask) == 0) {
                    return false;
                }
            }
            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Parts are applied in order. NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS replace all
     * flags; any other part is added, after dropping a purge in progress.
     */
    public void setDownloaded(ModificationKey key, Object updater, DownloadPart... downloadParts) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        int oldFlags;
        int newFlags;
        _writeLock.lock();
        try {
            oldFlags = _downloadFlags;
            for (DownloadPart downloadPart : downloadParts) {
                // For example: from 32, MANIFEST_XML clears the flags to 0 and then sets 2. From
                // 7, DOWNLOAD_INITIATED resets the flags to 1. From 1, MANIFEST_XML then
                // PRE_DOWNLOADED_ASSETS give 3 and then 7.
                switch (downloadPart) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        _downloadFlags = downloadPart.mask;
                        break;
                    default:
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) != 0) {
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }
                        _downloadFlags |= downloadPart.mask;
                        break;
                }
            }
            // No parts, or parts already set, leave the flags unchanged, so the row stays
            // persisted and no signal is sent.
            newFlags = _downloadFlags;
            if (oldFlags != newFlags) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }

        if (oldFlags != newFlags) {
            // Both values were captured under the lock, so the dispatched pair is exactly this
            // call's change even if another writer follows.
            _changedSignal.dispatch(PropertyChange.createList(this, "downloadFlags", oldFlags, newFlags, updater));
        }
    }

    /**
     * Installed means the article's own files are all on disk; with includeSharedResources its
     * shared resources must be joined too.
     */
    public boolean isInstalled(boolean includeSharedResources) {
        // DOWNLOAD_INITIATED isn't checked, so a sideloaded article (31) counts as installed
        // either way.
        return includeSharedResources
                ? isDownloaded(DownloadPart.MANIFEST_XML, DownloadPart.PRE_DOWNLOADED_ASSETS,
                        DownloadPart.ARTICLE_AND_OVERLAYS_XML, DownloadPart.SHARED_RESOURCE_OBJECTS)
                : isDownloaded(DownloadPart.MANIFEST_XML, DownloadPart.PRE_DOWNLOADED_ASSETS,
                        DownloadPart.ARTICLE_AND_OVERLAYS_XML);
    }

    /** True once the article xml has been parsed into tiles in this process. */
    public boolean isParsed() {
        _readLock.lock();
        try {
            return _isParsed;
        } finally {
            _readLock.unlock();
        }
    }

    public void setParsed(ModificationKey key, Object updater, boolean isParsed) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        boolean oldValue;
        _writeLock.lock();
        try {
            // The row is never marked unpersisted here, because _isParsed is not a column.
            oldValue = _isParsed;
            _isParsed = isParsed;
        } finally {
            _writeLock.unlock();
        }
        if (oldValue != isParsed) {
            _changedSignal.dispatch(PropertyChange.createList(this, "isParsed", oldValue, isParsed, updater));
        }
    }

    // ---- manifests ----

    /** The parsed manifest.xml, or null until it is parsed (in memory only). */
    public ArticleManifestDescriptor getManifest() {
        _readLock.lock();
        try {
            return _manifest;
        } finally {
            _readLock.unlock();
        }
    }

    public void setManifest(ModificationKey key, Object updater, ArticleManifestDescriptor manifest) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            // Stored without a change signal and without marking the row, since the manifest lives
            // only in memory.
            _manifest = manifest;
        } finally {
            _writeLock.unlock();
        }
    }

    /** The parsed manifest.json, or null until it is parsed (in memory only). */
    public ManifestJsonDescriptor getManifestJson() {
        _readLock.lock();
        try {
            return _manifestJson;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Unlike the other setters, it takes no modification key and sends no signal.
     */
    public void setManifestJson(ManifestJsonDescriptor manifestJson) {
        _writeLock.lock();
        try {
            _manifestJson = manifestJson;
        } finally {
            _writeLock.unlock();
        }
    }

    // ---- tiles and shared resources ----

    /**
     * The article's tiles in index order; loaded from the database on first use. Never null.
     */
    public List<Tile> getTiles() {
        synchronized (_tilesLock) {
            // Null means not yet loaded. After the first call the list is never null again, so a
            // failed query isn't retried and the list stays empty.
            if (_tiles == null) {
                _tiles = new ArrayList<Tile>();
                // Sideloaded articles have no tile rows; their list stays empty until updateWith
                // supplies tiles.
                if (!isSideloaded()) {
                    try {
                        // Always taken nested inside _tilesLock here.
                        synchronized (Tile.DATABASE_LOCK) {
                            // Rows are matched on the articleId column against this article and
                            // sorted by the index column, ascending.
                            _tiles.addAll(Tile.getDao().queryBuilder().orderBy("index", true)
                                    .where().eq("articleId", this).query());
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the Tiles of an Article");
                    }
                }
            }
            // Returns the live list, not a copy; a later replacement is seen only by calling
            // again.
            return _tiles;
        }
    }

    /**
     * Deletes the tiles; the next parse creates them again, not installed.
     */
    public void purgeTiles(ModificationKey key, Operation<?> operation) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        synchronized (_tilesLock) {
            // getTiles runs under the same monitor, which is reentrant, so the rows are loaded
            // before they are deleted.
            List<Tile> tiles = getTiles();
            if (!tiles.isEmpty() && !isSideloaded()) {
                try {
                    synchronized (Tile.DATABASE_LOCK) {
                        Tile.getDao().delete(tiles);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to delete the Tiles of an Article");
                }
            }
            // An empty list rather than null, so getTiles doesn't query the database again.
            _tiles = new ArrayList<Tile>();
        }
    }

    /**
     * The joins to the shared resources this article uses; loaded from the database on first
     * use. Never null.
     */
    public List<ArticleSharedResource> getArticleSharedResources() {
        synchronized (_articleSharedResourcesLock) {
            // Same lazy load as getTiles, matched on the article column and not sorted.
            if (_articleSharedResources == null) {
                _articleSharedResources = new ArrayList<ArticleSharedResource>();
                if (!isSideloaded()) {
                    try {
                        synchronized (ArticleSharedResource.DATABASE_LOCK) {
                            _articleSharedResources.addAll(ArticleSharedResource.getDao().queryBuilder()
                                    .where().eq("article", this).query());
                        }
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the ArticleSharedResources of an Article");
                    }
                }
            }
            return _articleSharedResources;
        }
    }

    public void setArticleSharedResources(ModificationKey key, List<ArticleSharedResource> articleSharedResources) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        synchronized (_articleSharedResourcesLock) {
            // Passing null makes the next getArticleSharedResources read the joins from the
            // database again.
            _articleSharedResources = articleSharedResources;
        }
    }

    /**
     * The declared size of the article's pages: the size of its first tile's content, or null
     * before the article is parsed.
     */
    public Dimension getDimensions() {
        List<Tile> tiles = getTiles();
        // Only the first tile is looked at; a first tile without data or content also gives null.
        if (tiles.isEmpty() || tiles.get(0).getTileData() == null || tiles.get(0).getTileData().content == null) {
            return null;
        }
        return tiles.get(0).getTileData().content.size;
    }

    // ---- named anchor navigation ----

    /**
     * Asks the article's view to scroll to the anchor; the view takes it with getAndResetNamedAnchor.
     */
    public void setNamedAnchor(String namedAnchor) {
        String oldValue;
        synchronized (this) {
            oldValue = _namedAnchor;
            // The swap uses the instance monitor shared with getAndResetNamedAnchor, and the
            // signal is dispatched outside it.
            _namedAnchor = namedAnchor;
        }
        // Null is dispatched like any other value, so clearing the anchor also notifies listeners.
        _namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldValue, namedAnchor, this));
    }

    /** Returns the pending anchor, or null, and clears it. */
    public synchronized String getAndResetNamedAnchor() {
        String namedAnchor = _namedAnchor;
        // Reading and clearing happen in one step, so each anchor is taken by only one caller.
        _namedAnchor = null;
        return namedAnchor;
    }

    public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
        return _namedAnchorChangedSignal;
    }

    // ---- metadata ----

    /** Href of the article's manifest.xml. */
    public String getManifestHref() {
        _readLock.lock();
        try {
            return _manifestHref;
        } finally {
            _readLock.unlock();
        }
    }

    /** Href of the article's manifest.json, which lists its shared resources. */
    public String getContentHref() {
        _readLock.lock();
        try {
            return _contentHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getProductIdsHref() {
        _readLock.lock();
        try {
            return _productIdsHref;
        } finally {
            _readLock.unlock();
        }
    }

    public AccessState getAccessState() {
        _readLock.lock();
        try {
            return _accessState;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean hideFromBrowsePage() {
        _readLock.lock();
        try {
            return _hideFromBrowsePage;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isMigrated() {
        _readLock.lock();
        try {
            return _isMigrated;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isLegacyFolioFormat() {
        return _isLegacyFolioFormat;
    }

    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        } finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
        } finally {
            _readLock.unlock();
        }
    }

    // ---- Purgeable ----

    @Override
    public void setLastAccessedTime(ModificationKey key, long lastAccessedTime) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            // Setting the same time again changes nothing and leaves the row persisted; no change
            // signal is sent in either case.
            if (_lastAccessedTime != lastAccessedTime) {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    /** articleFolio is the manifest.xml, contentUrl the manifest.json, productIds the product ids. */
    private void assignHrefs(Map<String, LinkDescriptor> links) {
        if (links.containsKey("articleFolio")) {
            // A link present under a key overwrites the field even when its href is null, while a
            // missing key keeps the old href.
            _manifestHref = links.get("articleFolio").href;
        }
        if (links.containsKey("contentUrl")) {
            _contentHref = links.get("contentUrl").href;
        }
        if (links.containsKey("productIds")) {
            _productIdsHref = links.get("productIds").href;
        }
    }

    private void addIfChanged(List<PropertyChange<Article>> changes, String name, String oldValue, String newValue, Object caller) {
        // A null new value is never reported; for example, "a" to "a" and "a" to null both add no
        // entry.
        if (newValue != null && !newValue.equals(oldValue)) {
            changes.add(new PropertyChange<Article>(this, name, oldValue, newValue, caller));
        }
    }
}
