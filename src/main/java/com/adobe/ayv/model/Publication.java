/*
 * Persisted ORMLite model for a publication: it holds the title, the social sharing flag, the
 * entity and logo hrefs, and a foreign reference to the top-level content collection element. The
 * descriptor constructor copies fields and chooses a top-level collection descriptor.
 * postConstruct must then run to cache the instance and to create and persist the collection and
 * its element. updateWith merges a later descriptor under the write lock, records one
 * PropertyChange per changed field and marks the entity unpersisted, while the getters read under
 * the read lock. Static dependencies come from static injection and instance dependencies from
 * member injection.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.model.vo.ContentDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;
import com.adobe.ayv.model.vo.PublicationDescriptor;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.update.EntityUpdateCheckOperation;
import com.adobe.ayv.operation.update.PublicationUpdateCheckOperation;
import com.adobe.ayv.persistence.ModelObjectCache;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.ModificationKey;
import com.adobe.ayv.utils.PrimitiveUtils;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Publication extends Entity<Publication> {

    @Inject static DeviceUtils _deviceUtils;
    @Inject static PersistenceManager _persistenceManager;
    @Inject EntityFactory _entityFactory;
    @Inject EntityDeliveryServiceParser _entityParser;

    /**
     * Created on the first getDao call and reused by every later call.
     */
    static Dao<Publication, String> _dao = null;

    /**
     * Shared by every Publication through getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<Publication, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Publication.class);
        }

        return _dao;
    }

    /**
     * Used by the member-injection binding's get, and needed so ORMLite can instantiate rows read
     * from the table.
     */
    Publication() {}

    public Publication(PublicationDescriptor desc) {
        super(desc);
        _title = desc.title;
        _isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);

        // A publication built from a descriptor already holds its top-level content in memory, so
        // getTopLevelContent must not reload it from the database.
        _hasLoadedTopLevelContent.set(true);
        if (desc.links != null) {
            final Map<String, LinkDescriptor> links = desc.links;
            if (links.containsKey("getEntity")) {
                _getEntityHref = links.get("getEntity").href;
            }
        }
        if (desc.links != null && desc.links.containsKey("logo")) {
            _logoHref = desc.links.get("logo").href;
        }
        // Kept for postConstruct, which turns it into a persisted collection element, and for
        // isSimilar, which compares its selfHref.
        _topLevelContentDescriptor = getTopLevelContentDescriptor(desc);
        if (_topLevelContentDescriptor == null) {
            // Shell descriptors are expected to lack top-level content, so only a non-shell
            // descriptor logs an error.
            if (!desc.isShell) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
        }
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // Puts this instance into the DAO's ModelObjectCache under its id; a database failure here
        // is only logged, and construction continues.
        try {
            ((ModelObjectCache)Publication.getDao().getObjectCache()).silentPut(Publication.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
        }
        if (_topLevelContentDescriptor != null) {
            // The cast always succeeds because getTopLevelContentDescriptor only returns
            // CollectionDescriptor values.
            CollectionDescriptor cd = (CollectionDescriptor)_topLevelContentDescriptor;
            Collection topLevelCollection = _entityFactory.getOrCreateCollection(cd);
            _topLevelContent = _entityFactory.createCollectionElement(null, topLevelCollection, -1, 0, null, null);
            try {
                // The collection is persisted before its element; on failure the error is logged
                // and the in-memory element stays assigned.
                topLevelCollection.persist();
                _topLevelContent.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
            }
        }
    }

    @Override
    public EntityUpdateCheckOperation checkForUpdate() {
        // Under the update-check lock, a publication update check that is already running is
        // returned instead of starting a second one, so concurrent callers share one operation.
        synchronized (_updateCheckLock) {
            Operation op = getCurrentStateChangingOperation();
            EntityUpdateCheckOperation operation;
            if (op instanceof PublicationUpdateCheckOperation) {
                operation = (PublicationUpdateCheckOperation)op;
            } else {
                operation = _operationFactory.createPublicationUpdateCheckOperation(this);
                try {
                    operation.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // Getting a DoubleStart here would be a programming error
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
            return operation;
        }
    }

    @Override
    public List<PropertyChange<Publication>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!(desc instanceof PublicationDescriptor))
            throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
        final PublicationDescriptor publicationDescriptor = (PublicationDescriptor) desc;
        _writeLock.lock();
        // The base class collects its own changes with suppressChangeSignal forced to true, and
        // this method appends the Publication-specific changes to that same list.
        List<PropertyChange<Publication>> list = super.updateWith(key, caller, desc, true);
        try {
            // A null field in the descriptor means no change: title and socialSharingEnabled are
            // compared and replaced only when present.
            if (publicationDescriptor.title != null && !publicationDescriptor.title.equals(_title)) {
                list.add(new PropertyChange<Publication>(this, "title", _title, publicationDescriptor.title, caller));
                _title = publicationDescriptor.title;
            }
            // The Boolean is compared to the boxed current flag; for example, a descriptor value
            // of false against a current true records a change from true to false.
            if (publicationDescriptor.socialSharingEnabled != null && !publicationDescriptor.socialSharingEnabled.equals(_isSocialSharingEnabled)) {
                list.add(new PropertyChange<Publication>(this, "isSocialSharingEnabled", _isSocialSharingEnabled, publicationDescriptor.socialSharingEnabled, caller));
                _isSocialSharingEnabled = publicationDescriptor.socialSharingEnabled;
            }
            if (publicationDescriptor.links != null) {
                final Map<String, LinkDescriptor> links = publicationDescriptor.links;
                // A missing getEntity link keeps the old href; only a present link with a
                // different href is recorded.
                if (links.containsKey("getEntity")) {
                    String getEntityHref = publicationDescriptor.links.get("getEntity").href;
                    if (!getEntityHref.equals(_getEntityHref)) {
                        list.add(new PropertyChange<Publication>(this, "getEntityHref", _getEntityHref, getEntityHref, caller));
                        _getEntityHref = getEntityHref;
                    }
                }
            }
            CollectionDescriptor cd = getTopLevelContentDescriptor(publicationDescriptor);
            if (cd == null) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
            // A new top-level element is built when none exists yet or when the descriptor names a
            // different collection entity id. For example, a current element for collection a and
            // a descriptor entityId of b create a new element and a topLevelContent change that
            // carries both elements.
            if (cd != null && (_topLevelContent == null || !cd.entityId.equals(_topLevelContent.getContentElement().getEntityId()))) {
                CollectionElement oldTopLevel = _topLevelContent;
                Collection topLevelCollection = _entityFactory.getOrCreateCollection(cd);
                _topLevelContent = _entityFactory.createCollectionElement(null, topLevelCollection, 0, 0, null, null);
                try {
                    topLevelCollection.persist();
                    _topLevelContent.persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
                }
                list.add(new PropertyChange<Publication>(this, "topLevelContent", oldTopLevel, _topLevelContent, caller));
            }

            /*
             * Handle logo updates
             */
            String newLogoHref = getLogoHrefFromDesc((PublicationDescriptor)desc);
            // A null logo href in the descriptor keeps the current logo rather than clearing it.
            if (newLogoHref != null && !newLogoHref.equals(_logoHref)) {
                list.add(new PropertyChange<Publication>(this, "logo", _logoHref, newLogoHref, caller));
                _logoHref = newLogoHref;
            }
            // Any recorded change, including changes from the base class, clears the persisted
            // flag so the entity is known to differ from its stored row.
            if (!list.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        return list;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // Parses a raw JSON stream into a PublicationDescriptor that updateWith and isSimilar can
        // use.
        return _entityParser.parsePublication(json);
    }

    @DatabaseField(columnName = "title")
    private String _title;
    public String getTitle() {
        _readLock.lock();
        try {
            return _title;
        } finally {
            _readLock.unlock();
        }
    }

    @DatabaseField(columnName = "getEntityHref")
    private String _getEntityHref = null;
    public String getGetEntityHref() {
        _readLock.lock();
        try {
            return _getEntityHref;
        } finally {
            _readLock.unlock();
        }
    }

    @DatabaseField(columnName = "isSocialSharingEnabled")
    private boolean _isSocialSharingEnabled;

    @DatabaseField(foreign = true, columnName = "topLevelContent")
    private CollectionElement _topLevelContent;
    /**
     * Stays false for rows read from the database, whose foreign field holds only the element's
     * id; the descriptor constructor sets it to true.
     */
    private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);
    /**
     * Not a database column; only the descriptor constructor sets it, so it is null on instances
     * loaded from the table.
     */
    private ContentDescriptor _topLevelContentDescriptor = null;

    public CollectionElement getTopLevelContent() {
        // getAndSet means at most one call per instance attempts the reload, even with concurrent
        // callers; a failed query is logged and never retried.
        if (!_hasLoadedTopLevelContent.getAndSet(true) && _topLevelContent != null) {
            try {
                _topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
            }
        }
        _readLock.lock();
        try {
            return _topLevelContent;
        } finally {
            _readLock.unlock();
        }
    }

    @DatabaseField(columnName = "logo")
    private String _logoHref;

    public String getLogoHref() {
        _readLock.lock();
        try {
            return _logoHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Points the base class's persistence at the shared Publication DAO.
     */
    @Override
    protected Dao<Publication, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return Publication.DATABASE_LOCK;
    }

    @Override
    public boolean isSimilar(EntityDescriptor desc) {
        // If the base check does not match, the publication still counts as similar when both the
        // logo href and the top-level collection's selfHref are equal, with two nulls counting as
        // equal; the descriptor must be a PublicationDescriptor.
        if (super.isSimilar(desc)) return true;
        PublicationDescriptor pubDesc = (PublicationDescriptor)desc;
        CollectionDescriptor otherTopLevel = getTopLevelContentDescriptor(pubDesc);
        return Objects.equal(getLogoHref(), getLogoHrefFromDesc(pubDesc)) &&  Objects.equal(_topLevelContentDescriptor == null ? null : _topLevelContentDescriptor.selfHref, otherTopLevel == null ? null : otherTopLevel.selfHref);
    }

    /**
     * Checks in fixed order: browse-page links first (general, then tablet on tablets, then
     * phone), then embedded topLevelContent entries in the same order. A phone entry is also used
     * on a tablet when no tablet entry exists. Returns null if nothing matches. desc.links may be
     * null, but desc.topLevelContent must be non-null unless a link matches.
     */
    public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor desc) {
        if (desc.links != null && desc.links.containsKey("topLevelContentBrowsePage")) {
            return linkToCollectionDesc(desc.links.get("topLevelContentBrowsePage"));
        } else if (_deviceUtils.isTablet() && desc.links != null && desc.links.containsKey("topLevelTabletContentBrowsePage")) {
            return linkToCollectionDesc(desc.links.get("topLevelTabletContentBrowsePage"));
        } else if (desc.links != null && desc.links.containsKey("topLevelPhoneContentBrowsePage")) {
            return linkToCollectionDesc(desc.links.get("topLevelPhoneContentBrowsePage"));
        } else if (desc.topLevelContent.containsKey("topLevelContent")) {
            return desc.topLevelContent.get("topLevelContent");
        } else if (_deviceUtils.isTablet() && desc.topLevelContent.containsKey("topLevelTabletContent")) {
            return desc.topLevelContent.get("topLevelTabletContent");
        } else if (desc.topLevelContent.containsKey("topLevelPhoneContent")) {
            return desc.topLevelContent.get("topLevelPhoneContent");
        } else {
            return null;
        }
    }

    /**
     * Builds a shell CollectionDescriptor from a browse-page link: the link href becomes selfHref
     * and also fills one LinkDescriptor used for both the self and latestVersion links, while
     * entityId and name come from the link's otherData.
     */
    private static CollectionDescriptor linkToCollectionDesc(LinkDescriptor tlcLink) {
        CollectionDescriptor cDesc = new CollectionDescriptor();
        cDesc.selfHref = tlcLink.href;
        cDesc.entityId = (String)tlcLink.otherData.get("entityId");
        cDesc.name = (String)tlcLink.otherData.get("entityName");

        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        LinkDescriptor linkDesc = new LinkDescriptor();
        linkDesc.name = "self";
        linkDesc.href = tlcLink.href;
        links.put("self", linkDesc);
        links.put("latestVersion", linkDesc);
        cDesc.links = links;
        cDesc.isShell = true;
        return cDesc;
    }

    /**
     * Returns null when there are no links or no logo link; updateWith then keeps the old logo,
     * while isSimilar compares the null as a value.
     */
    private String getLogoHrefFromDesc(PublicationDescriptor desc) {
        String href = null;
        if (desc.links != null && desc.links.containsKey("logo")) {
            LinkDescriptor logoLink = desc.links.get("logo");
            href = logoLink.href;
        }
        return href;
    }
}
