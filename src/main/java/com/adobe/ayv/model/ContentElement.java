package com.adobe.ayv.model;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.Entitlement;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.vo.ContentDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.PurchaseOperation;
import com.adobe.ayv.operation.RefreshEntitlementsOperation;
import com.adobe.ayv.operation.RefreshOffersOperation;
import com.adobe.ayv.persistence.ModelObjectCache;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.utils.DpsActivity;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.ModificationKey;
import com.adobe.ayv.utils.PrimitiveUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The base class for Articles, Collections and Banners
 *
 * <p>Thread Safety: <b>public methods are thread safe</b>, external locking is <b>not necessary</b></p>
 *
 */
public class ContentElement<T extends ContentElement> extends Entity<T> {

    /**
     * Finds and returns an <b>existing</b> {@link Article}, {@link Collection} or {@link Banner}
     * with the specified id. The cache is checked first, then the database.
     *
     * <p>Note: Since this method will wait for the database, it has to be called
     *       <b>off the main thread</b>.</p>
     *
     * @param resourceName id of the element
     * @return ContentElement or null if none was found
     * @throws SQLException if the database operation fails
     */
    public static ContentElement<?> queryById(String resourceName) throws SQLException {
        // The lookup order is cache, then Article, Collection and Banner tables. The first hit
        // wins, and each lock is held only for its own single query.
        ContentElement<?> publicationElement = queryByIdFromCache(resourceName);

        if (publicationElement == null) {
            synchronized (Article.DATABASE_LOCK) {
                publicationElement = (ContentElement) Article.getDao().queryForId(resourceName);
            }

            if (publicationElement == null) {
                synchronized (Collection.DATABASE_LOCK) {
                    publicationElement = (ContentElement) Collection.getDao().queryForId(resourceName);
                }
            }
            if (publicationElement == null) {
                synchronized (Banner.DATABASE_LOCK) {
                    publicationElement = (ContentElement) Banner.getDao().queryForId(resourceName);
                }
            }
        }

        return publicationElement;
    }

    /*
     * The persistent fields
     */

    /** The title of the content element */
    @DatabaseField(columnName = "title")
    private String _title = null;

    /** The short title of the content element */
    @DatabaseField(columnName = "shortTitle")
    private String _shortTitle = null;

    /** The abstract of the content element */
    @DatabaseField(columnName = "abstract", dataType = DataType.LONG_STRING)
    private String _abstract = null;

    /** The short abstract of the content element */
    @DatabaseField(columnName = "shortAbstract")
    private String _shortAbstract = null;

    /** The category of the content element */
    @DatabaseField(columnName = "category")
    private String _category = null;

    /** The author of the content element */
    @DatabaseField(columnName = "author")
    private String _author = null;

    /** The isAd flag of the content element */
    @DatabaseField(columnName = "isAd")
    private boolean _isAd = false;

    /** The dynamic href to the thumbnail which represents this content element */
    @DatabaseField(columnName = "thumbnailHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _thumbnailHref = null;

    /** The social sharing URL of the content element */
    @DatabaseField(columnName = "socialSharingUrl")
    private String _socialSharingUrl = null;

    /** A flag which indicates if an upgrading operation on the element is pending */
    @DatabaseField(columnName = "isUpgradePending")
    private boolean _isUpgradePending = false;

    /*
     * The non-persistent properties
     */
    private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);

    /**
     * Each operation kind has its own lock, so a refresh and a purchase never wait on each other's
     * lookup.
     */
    private final Object _refreshEntitlementsLock = new Object();
    private final Object _refreshOffersLock = new Object();
    private final Object _purchaseLock = new Object();

    @Inject
    EntitlementService _entitlementService;

    /**
     * Static and filled by ContentElement$$StaticInjection. queryById depends on it being set
     * first.
     */
    @Inject
    static ModelObjectCache _modelObjectCache;

    @DatabaseField(columnName = "department")
    private String _department = null;
    @DatabaseField(columnName = "authorUrl")
    private String _authorUrl = null;
    /** Comma separated list of product ids */
    @DatabaseField(columnName = "productIds")
    private String _productIds;

    /**
     * This constructor is used to create a default instance of this {@link Entity} if it is not
     * loaded from the database.
     */
    ContentElement() {
    }

    /**
     * This constructor is used to create an instance of this {@link Entity}. If using this
     * constructor, the created object will only contain metadata information of the
     * {@link ContentDescriptor} without the ability to instantly render the object's view.
     *
     * @param contentDescriptor which contains all data that is locally available
     */
    protected ContentElement(ContentDescriptor contentDescriptor) {
        super(contentDescriptor);

        _title = contentDescriptor.title;
        _shortTitle = contentDescriptor.shortTitle;
        _abstract = contentDescriptor.longAbstract;
        _shortAbstract = contentDescriptor.shortAbstract;
        _category = contentDescriptor.category;
        _department = contentDescriptor.department;
        _author = contentDescriptor.author;
        _authorUrl = contentDescriptor.authorUrl;
        _isAd = PrimitiveUtils.safeAssign(contentDescriptor.isAd);
        // Stored as one comma-joined string and split back by getProductIds, so ["a","b"] is
        // persisted as "a,b".
        _productIds = contentDescriptor.productIds == null ? null : Joiner.on(',').join(contentDescriptor.productIds);

        if (contentDescriptor.links != null) {
            final Map<String, LinkDescriptor> LINKS = contentDescriptor.links;

            if (LINKS.containsKey("thumbnail")) {
                _thumbnailHref = new DynamicSizedImageHref(LINKS.get("thumbnail"));
            }

            if (LINKS.containsKey("socialShare")) {
                _socialSharingUrl = LINKS.get("socialShare").href;
            }
        }

        // Set only here. Instances from the no-arg constructor keep false.
        _hasLoadedPublication.set(true);
    }

    /**
     * This method has been overridden to update the {@link ContentElement}.
     * A property is updated and a {@link PropertyChange} is added whenever the descriptor
     * contains a non-null value that differs from the current one. The change signal is
     * dispatched unless it is suppressed.
     */
    @Override
    public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object listener, EntityDescriptor entityDescriptor, boolean doNotNotify) {
        if (!(entityDescriptor instanceof ContentDescriptor))
            throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");

        final ContentDescriptor CONTENT_DESCRIPTOR = (ContentDescriptor) entityDescriptor;
        final List<PropertyChange<T>> PROPERTY_CHANGE_LIST;

        // The write lock is held while every field below is compared and assigned, so readers
        // never see a partly applied descriptor.
        _writeLock.lock();
        // The base class is told not to notify, so its changes land in the same list and a single
        // signal is dispatched below.
        PROPERTY_CHANGE_LIST = super.updateWith(modificationKey, listener, entityDescriptor, true);
        try {
            // A null in the descriptor never clears a field. Only non-null values that differ are
            // applied and recorded.
            if (CONTENT_DESCRIPTOR.title != null && !CONTENT_DESCRIPTOR.title.equals(_title)) {
                PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "title", _title, CONTENT_DESCRIPTOR.title, null));

                _title = CONTENT_DESCRIPTOR.title;
            }

            if (CONTENT_DESCRIPTOR.shortTitle != null && !CONTENT_DESCRIPTOR.shortTitle.equals(_shortTitle)) {
                PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "shortTitle", _shortTitle, CONTENT_DESCRIPTOR.shortTitle, null));

                _shortTitle = CONTENT_DESCRIPTOR.shortTitle;
            }

            if (CONTENT_DESCRIPTOR.longAbstract != null && !CONTENT_DESCRIPTOR.longAbstract.equals(_abstract)) {
                PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "abstract", _abstract, CONTENT_DESCRIPTOR.longAbstract, null));

                _abstract = CONTENT_DESCRIPTOR.longAbstract;
            }

            if (CONTENT_DESCRIPTOR.shortAbstract != null && !CONTENT_DESCRIPTOR.shortAbstract.equals(_shortAbstract)) {
                PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "shortAbstract", _shortAbstract, CONTENT_DESCRIPTOR.shortAbstract, null));

                _shortAbstract = CONTENT_DESCRIPTOR.shortAbstract;
            }

            if (CONTENT_DESCRIPTOR.category != null && !CONTENT_DESCRIPTOR.category.equals(_category)) {
                PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "category", _category, CONTENT_DESCRIPTOR.category, null));

                _category = CONTENT_DESCRIPTOR.category;
            }

            if (CONTENT_DESCRIPTOR.department != null && !CONTENT_DESCRIPTOR.department.equals(_department)) {
                PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "department", _department, CONTENT_DESCRIPTOR.department, null));

                _department = CONTENT_DESCRIPTOR.department;
            }

            if (CONTENT_DESCRIPTOR.author != null && !CONTENT_DESCRIPTOR.author.equals(_author)) {
                PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "author", _author, CONTENT_DESCRIPTOR.author, null));

                _author = CONTENT_DESCRIPTOR.author;
            }

            if (CONTENT_DESCRIPTOR.authorUrl != null && !CONTENT_DESCRIPTOR.authorUrl.equals(_authorUrl)) {
                PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "authorUrl", _authorUrl, CONTENT_DESCRIPTOR.authorUrl, null));

                _authorUrl = CONTENT_DESCRIPTOR.authorUrl;
            }

            // Compares the unboxed descriptor flag with the stored primitive.
            if (CONTENT_DESCRIPTOR.isAd != null && (_isAd != CONTENT_DESCRIPTOR.isAd)) {
                PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "isAd", _isAd, CONTENT_DESCRIPTOR.isAd, null));

                _isAd = CONTENT_DESCRIPTOR.isAd;
            }

            if (CONTENT_DESCRIPTOR.productIds != null) {
                // The comparison is on the joined string, so the same ids in a different order
                // count as a change.
                String productIdsString = Joiner.on(',').join(CONTENT_DESCRIPTOR.productIds);

                if (!productIdsString.equals(_productIds)) {
                    // The old value is reported as a list, matching the new value's type, not the
                    // stored string.
                    PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "productIds", getProductIds(), CONTENT_DESCRIPTOR.productIds, null));

                    _productIds = productIdsString;
                }
            }

            /*
             * The thumbnail is only replaced if the descriptor contains one; it is never unset.
             */
            if (CONTENT_DESCRIPTOR.links != null) {
                final Map<String, LinkDescriptor> LINKS = CONTENT_DESCRIPTOR.links;

                if (LINKS.containsKey("thumbnail")) {
                    final DynamicSizedImageHref NEW_THUMBNAIL_HREF = new DynamicSizedImageHref(LINKS.get("thumbnail"));

                    if (!NEW_THUMBNAIL_HREF.equals(_thumbnailHref)) {
                        PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "thumbnailHref", _thumbnailHref, NEW_THUMBNAIL_HREF, null));

                        _thumbnailHref = NEW_THUMBNAIL_HREF;
                    }
                }

                /*
                 * The social sharing url is only replaced if the descriptor contains one; it is
                 * never unset.
                 */
                if (LINKS.containsKey("socialShare")) {
                    final String SOCIAL_SHARING_URL = LINKS.get("socialShare").href;

                    if (!SOCIAL_SHARING_URL.equals(_socialSharingUrl)) {
                        PROPERTY_CHANGE_LIST.add(new PropertyChange(this, "socialSharingUrl", _socialSharingUrl, SOCIAL_SHARING_URL, null));

                        _socialSharingUrl = SOCIAL_SHARING_URL;
                    }
                }
            }

            if (!PROPERTY_CHANGE_LIST.isEmpty()) {
                // Any recorded change marks the entity as not persisted.
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();

            // Dispatching after the unlock means listeners run without holding the write lock.
            // doNotNotify lets a caller gather changes and dispatch them itself.
            if (!PROPERTY_CHANGE_LIST.isEmpty() && !doNotNotify) {
                _changedSignal.dispatch(PROPERTY_CHANGE_LIST);
            }
        }

        return PROPERTY_CHANGE_LIST;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
        // This base class has no parser of its own and returns null.
        return null;
    }

    @Override
    protected Dao<T, String> getInternalDao() throws SQLException {
        // This base class has no DAO of its own and returns null. queryById uses the Article,
        // Collection and Banner DAOs directly.
        return null;
    }

    /*
     * Read Methods
     */

    /**
     * Returns the title of this {@link ContentElement}
     *
     * @return Title
     */
    public String getTitle() {
        _readLock.lock();
        try {
            return _title;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the short title of this {@link ContentElement}
     *
     * @return Short title
     */
    public String getShortTitle() {
        _readLock.lock();
        try {
            return _shortTitle;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the full abstract of this {@link ContentElement}
     *
     * @return Full abstract
     */
    public String getAbstract() {
        _readLock.lock();
        try {
            return _abstract;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the short abstract of this {@link ContentElement}
     *
     * @return Short abstract
     */
    public String getShortAbstract() {
        _readLock.lock();
        try {
            return _shortAbstract;
        }finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the category of this {@link ContentElement}
     *
     * @return Category
     */
    public String getCategory() {
        _readLock.lock();
        try {
            return _category;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the department of this {@link ContentElement}
     *
     * @return Department
     */
    public String getDepartment() {
        _readLock.lock();
        try {
            return _department;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the author of this {@link ContentElement}
     *
     * @return Author
     */
    public String getAuthor() {
        _readLock.lock();
        try {
            return _author;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns a {@link DynamicSizedImageHref} which represents the thumbnail of this
     * {@link ContentElement}
     *
     * @return Dynamic thumbnail href
     */
    public DynamicSizedImageHref getDynamicThumbnailHref() {
        _readLock.lock();
        try {
            return _thumbnailHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Indicates if an upgrading operation on this {@link ContentElement} is currently pending.
     * An upgrading operation is a purchase action or a restore action.
     *
     * @return Indicator flag if an upgrading operation is currently pending
     */
    public boolean isUpgradePending() {
        _readLock.lock();
        try {
            return _isUpgradePending;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the list of product ids that belong to this {@link ContentElement}
     *
     * @return Product ids
     */
    public List<String> getProductIds() {
        _readLock.lock();
        try {
            // The string is split afresh on every call, so callers get a new list. A null string
            // yields an empty list.
            return _productIds != null ? Lists.newArrayList(Splitter.on(',').split(_productIds)) : new ArrayList<String>();
        } finally {
            _readLock.unlock();
        }
    }

    /*
     * Store and entitlements related methods
     */

    /**
     * Checks if the user has purchased this {@link ContentElement} or not.
     *
     * @return True if this {@link ContentElement} has been purchased
     */
    public boolean isEntitled() {
        // The product ids are read under the read lock, but the entitlement service is queried
        // outside it.
        final Entitlement ENTITLEMENT = _entitlementService.getExistingEntitlement(getProductIds());

        return ENTITLEMENT != null && ENTITLEMENT.isEntitlement();
    }

    /**
     * Checks if an {@link Entitlement} exists for this {@link ContentElement}.
     *
     * @return True if an {@link Entitlement} exists, otherwise false
     */
    public boolean hasEntitlement() {
        return _entitlementService.getExistingEntitlement(getProductIds()) != null;
    }

    /** Creates and starts a new refresh entitlements operation or returns an ongoing operation */
    public RefreshEntitlementsOperation refreshEntitlements() {
        RefreshEntitlementsOperation operation;
        synchronized (_refreshEntitlementsLock) {
            // An ongoing state-changing operation is reused only when it is already a refresh.
            // Otherwise a new one is created and started.
            Operation currentOperation = getCurrentStateChangingOperation();
            if (currentOperation instanceof RefreshEntitlementsOperation) {
                operation = (RefreshEntitlementsOperation) currentOperation;
            } else {
                currentOperation = _operationFactory.createRefreshEntitlementsOperation(this);
                try {
                    currentOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // This should never happen, since we test explicitly for state changing operations
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }

                operation = (RefreshEntitlementsOperation) currentOperation;
            }
        }

        return operation;
    }

    /**
     * Creates and starts a new {@link RefreshOffersOperation} or returns an ongoing operation.
     *
     * @return New or existing operation
     */
    public RefreshOffersOperation refreshOffers() {
        RefreshOffersOperation operation;
        synchronized (_refreshOffersLock) {
            final Map<String, Operation<?>> RECORDS = getCurrentOperations();
            // Unlike the other two methods, this scans all current operations, not just the
            // state-changing one.
            for (Operation<?> record : RECORDS.values()) {
                if ((operation = record instanceof RefreshOffersOperation ? (RefreshOffersOperation) record : null) != null)
                    return operation;
            }

            operation = _operationFactory.createRefreshOffersOperation(this);

            try {
                operation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                // This should never happen, since we test explicitly for an already existing operation
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
        }

        return operation;
    }

    /**
     * Creates and starts a new {@link PurchaseOperation} or returns an ongoing operation.
     *
     * @param offerId of the product to purchase
     * @param dpsActivity activity used for the purchase
     * @return New or existing operation
     */
    public PurchaseOperation purchase(String offerId, DpsActivity dpsActivity) {
        PurchaseOperation operation;
        synchronized (_purchaseLock) {
            // An ongoing purchase is returned as is, even when offerId or dpsActivity differ from
            // the first call.
            Operation currentOperation = getCurrentStateChangingOperation();
            if (currentOperation instanceof PurchaseOperation) {
                operation = (PurchaseOperation) currentOperation;
            } else {
                currentOperation = _operationFactory.createPurchaseOperation(this, offerId, dpsActivity);

                try {
                    currentOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // This should never happen, since we test explicitly for state changing operations
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }

                operation = (PurchaseOperation) currentOperation;
            }
        }

        return operation;
    }

    @Override
    protected Object getDatabaseLock() {
        // Always logs and returns null here. A usable lock comes only from a class that overrides
        // this.
        DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from an Abstract class: ContentElement");

        return null;
    }

    private static ContentElement<?> queryByIdFromCache(String resourceName) throws SQLException {
        // Checks the cache in the same Article, Collection, Banner order as the database lookup.
        ContentElement<?> publicationElement = _modelObjectCache.get(Article.class, resourceName);

        if (publicationElement == null) {
            publicationElement = _modelObjectCache.get(Collection.class, resourceName);
            if (publicationElement == null) {
                publicationElement = _modelObjectCache.get(Banner.class, resourceName);
            }
        }

        return publicationElement;
    }
}
