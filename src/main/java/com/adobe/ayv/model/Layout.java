/*
 * Represents a layout entity, stored through ORMLite, that holds grid and background settings plus
 * a list of joins to card templates. A `Layout` is built either by the ORM through the empty
 * constructor or from a `LayoutDescriptor`. Then `postConstruct`, which needs injection done
 * first, creates the invalidate signal and registers the object in the model cache. For new
 * descriptor-built objects it also creates template joins and persists them on `_executor`.
 * `updateWith` merges descriptor values under the write lock, collects `PropertyChange` entries
 * and dispatches them once after unlocking. The getters read under the read lock, and
 * `getCardTemplates` loads the joins from the database on first use.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.joins.LayoutCardTemplate;
import com.adobe.ayv.model.vo.CardTemplateDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.model.vo.LayoutDescriptor;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.refresh.EntityRefreshOperation;
import com.adobe.ayv.operation.refresh.LayoutRefreshOperation;
import com.adobe.ayv.persistence.ModelObjectCache;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.persistence.Persistent;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.ModificationKey;
import com.adobe.ayv.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Layout extends Entity<Layout> implements Persistent
{
    // *******************************************************************
    // Static Variables
    // *******************************************************************

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * The DAO is created on the first `getDao` call and then reused by every later call and every
     * instance.
     */
    static Dao<Layout, String> _dao = null;

    /**
     * `getDatabaseLock` hands back this one monitor, so every `Layout` shares the same database
     * lock.
     */
    public static final Object DATABASE_LOCK = new Object();

    // *******************************************************************
    // Public Properties
    // *******************************************************************

    public static Dao<Layout, String> getDao() throws SQLException
    {
        // The static `_persistenceManager` must already have been injected by
        // `Layout$$StaticInjection` before the first call reaches this branch.
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Layout.class);
        }

        return _dao;
    }

    // *******************************************************************
    // Protected Methods
    // *******************************************************************

    @Override
    protected Dao<Layout, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock()
    {
        return DATABASE_LOCK;
    }

    // *******************************************************************
    // Constructor
    // *******************************************************************

    public Layout()
    {
        // default constructor for ORM;
    }

    /**
     * Copies the descriptor values into the persisted columns. A null `backgroundColor` becomes 0.
     */
    public Layout(LayoutDescriptor desc)
    {
        super(desc);

        _layoutType = desc.layoutType;
        _cellsPerRow = PrimitiveUtils.safeAssign(desc.cellsPerLine);
        _lateralMargin = desc.lateralMargin;
        _topMargin = desc.topMargin;
        _gutter = desc.gutter;
        _cellAspectRatio = PrimitiveUtils.safeAssign(desc.cellAspectRatio);
        _backgroundColor = desc.backgroundColor != null ? desc.backgroundColor : 0;
        _useBackgroundImage = PrimitiveUtils.safeAssign(desc.useBackgroundImage);

        // An embedded `cardTemplates` list takes precedence. Otherwise the list is read from the
        // `otherData` map of the "cardTemplates" link. If neither is present, the field stays null
        // and `postConstruct` creates no joins.
        if (desc.cardTemplates != null)
        {
            _cardTemplateDescriptors = desc.cardTemplates;
        } else if (desc.links.get("cardTemplates") != null)
        {
            _cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc.links.get("cardTemplates").otherData
                    .get("cardTemplates");
        }
        // Setting the flag means `getCardTemplates` never queries the database for this object.
        // The in-memory joins built in `postConstruct` are therefore not replaced by a query that
        // could find none before the background persist finishes.
        _hasLoadedTemplates.set(true);
        _hasLoadedPublication.set(true);
    }

    /**
     * This method relies on `_signalFactory` and `_entityFactory`, so it has to run after member
     * injection.
     */
    @Override
    public void postConstruct()
    {
        super.postConstruct();

        _invalidateSignal = _signalFactory.createSignal();
        try
        {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Layout.class, getId(), this);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
        }

        // Only unpersisted objects that were built from a descriptor with templates create joins.
        // ORM-loaded rows skip this step because `_cardTemplateDescriptors` is null for them.
        if (!_persisted.get() && _cardTemplateDescriptors != null)
        {
            for (CardTemplateDescriptor ctd : _cardTemplateDescriptors)
            {
                CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);

                _templates.add(join);
            }

            // Building the joins happens on the calling thread, while writing them to the database
            // is handed to `_executor`.
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    for (LayoutCardTemplate join : _templates)
                    {
                        try
                        {
                            // Each join is written before its template. If the join write throws,
                            // that template is not written, the error is logged and the loop moves
                            // to the next join.
                            join.persist();
                            join.getCardTemplate().persist();
                        }
                        catch (SQLException e)
                        {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                        }
                    }
                }
            });
        }
    }

    // *******************************************************************
    // Private Instance Variables
    // *******************************************************************

    private final List<LayoutCardTemplate> _templates = new ArrayList<LayoutCardTemplate>();

    /**
     * Set only by the descriptor constructor and read only by `postConstruct`.
     */
    private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;
    private final AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);

    /**
     * The flag is true once the joins have been supplied by a descriptor or the database load has
     * been attempted. It also serves as the monitor for the lazy load in `getCardTemplates`.
     */
    private final AtomicBoolean _hasLoadedTemplates = new AtomicBoolean(false);

    /**
     * Null until `postConstruct` runs.
     */
    private SignalFactory.SignalImpl<Void> _invalidateSignal;

    /**
     * This field and the next two are filled by `Layout$$InjectAdapter.injectMembers`.
     */
    @Inject
    EntityFactory _entityFactory;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject
    SignalFactory _signalFactory;

    /**
     * The margins and the gutter are kept as the strings the descriptor carries, not as parsed
     * numbers.
     */
    @DatabaseField(columnName = "layoutType")
    private String _layoutType;

    @DatabaseField(columnName = "cellsPerRow")
    private int _cellsPerRow;

    @DatabaseField(columnName = "lateralMargin")
    private String _lateralMargin;

    @DatabaseField(columnName = "topMargin")
    private String _topMargin;

    @DatabaseField(columnName = "gutter")
    private String _gutter;

    @DatabaseField(columnName = "cellAspectRatio")
    private float _cellAspectRatio;

    @DatabaseField(columnName = "backgroundColor")
    private int _backgroundColor;

    @DatabaseField(columnName = "useBackgroundImage")
    private boolean _useBackgroundImage;

    // *******************************************************************
    // Accessors
    // *******************************************************************

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
    {
        return _entityParser.parseLayout(json);
    }

    @Override
    public List<PropertyChange<Layout>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc,
            boolean suppressChangeSignal)
    {
        // Any other descriptor type, including null, is rejected before a lock is taken.
        if (!(desc instanceof LayoutDescriptor))
        {
            throw new IllegalArgumentException("You must provide a LayoutDescriptor to update a Layout");
        }

        LayoutDescriptor layoutDescriptor = (LayoutDescriptor) desc;

        List<PropertyChange<Layout>> changeList;

        _writeLock.lock();
        // Change signalling is suppressed for the base update, so its changes come back in
        // `changeList`. This method then appends its own changes, and listeners receive one
        // combined dispatch.
        changeList = super.updateWith(key, caller, desc, true);
        try
        {
            // Each property changes only when the descriptor value is non-null and differs. For
            // example, if `_cellsPerRow` is 3 and `cellsPerLine` is 4, a change from 3 to 4 is
            // recorded and the field becomes 4. A null `cellsPerLine` leaves 3 in place.
            if (layoutDescriptor.layoutType != null && !layoutDescriptor.layoutType.equals(_layoutType))
            {
                changeList.add(new PropertyChange<Layout>(this, "layoutType", _layoutType,
                        layoutDescriptor.layoutType, caller));
                _layoutType = layoutDescriptor.layoutType;
            }
            // `Integer.equals` receives the boxed int field, so the comparison is by value.
            if (layoutDescriptor.cellsPerLine != null && !layoutDescriptor.cellsPerLine.equals(_cellsPerRow))
            {
                changeList.add(new PropertyChange<Layout>(this, "cellsPerRow", _cellsPerRow,
                        layoutDescriptor.cellsPerLine, caller));
                _cellsPerRow = layoutDescriptor.cellsPerLine;
            }
            if (layoutDescriptor.lateralMargin != null && !layoutDescriptor.lateralMargin.equals(_lateralMargin))
            {
                changeList.add(new PropertyChange<Layout>(this, "lateralMargin", _lateralMargin,
                        layoutDescriptor.lateralMargin, caller));
                _lateralMargin = layoutDescriptor.lateralMargin;
            }
            if (layoutDescriptor.topMargin != null && !layoutDescriptor.topMargin.equals(_topMargin))
            {
                changeList.add(new PropertyChange<Layout>(this, "topMargin", _topMargin, layoutDescriptor.topMargin,
                        caller));
                _topMargin = layoutDescriptor.topMargin;
            }
            if (layoutDescriptor.gutter != null && !layoutDescriptor.gutter.equals(_gutter))
            {
                changeList.add(new PropertyChange<Layout>(this, "gutter", _gutter, layoutDescriptor.gutter, caller));
                _gutter = layoutDescriptor.gutter;
            }
            if (layoutDescriptor.cellAspectRatio != null && !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio))
            {
                changeList.add(new PropertyChange<Layout>(this, "cellAspectRatio", _cellAspectRatio,
                        layoutDescriptor.cellAspectRatio, caller));
                _cellAspectRatio = layoutDescriptor.cellAspectRatio;
            }
            if (layoutDescriptor.backgroundColor != null && !layoutDescriptor.backgroundColor.equals(_backgroundColor))
            {
                changeList.add(new PropertyChange<Layout>(this, "backgroundColor", _backgroundColor,
                        layoutDescriptor.backgroundColor, caller));
                _backgroundColor = layoutDescriptor.backgroundColor;
            }
            if (layoutDescriptor.useBackgroundImage != null
                    && !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage))
            {
                changeList.add(new PropertyChange<Layout>(this, "useBackgroundImage", _useBackgroundImage,
                        layoutDescriptor.useBackgroundImage, caller));
                _useBackgroundImage = layoutDescriptor.useBackgroundImage;
            }
            // The in-memory join list is replaced: it is cleared, then rebuilt from the linked
            // descriptors. Each template and join is persisted synchronously, and a join whose
            // persist throws is logged and left out. Template changes add nothing to `changeList`.
            if (desc.links.get("cardTemplates") != null)
            {
                List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) desc
                        .links.get("cardTemplates").otherData.get("cardTemplates");
                _templates.clear();
                for (final CardTemplateDescriptor ctd : cardTemplateDescriptors)
                {
                    try
                    {
                        CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                        LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(Layout.this, template);

                        template.persist();
                        join.persist();
                        _templates.add(join);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                    }
                }
            }
            // Any recorded change, including one from the base update, marks the entity as no
            // longer persisted.
            if (!changeList.isEmpty())
            {
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();

            // The dispatch happens after the write lock is released, so listeners run without
            // holding it.
            if (!changeList.isEmpty() && !suppressChangeSignal)
            {
                _changedSignal.dispatch(changeList);
            }
        }

        return changeList;
    }

    @Override
    public EntityRefreshOperation refresh()
    {
        // The monitor makes the check for a running operation and the start of a new one one step
        // for concurrent callers.
        synchronized (_refreshLock)
        {
            EntityRefreshOperation operation;

            Operation op = getCurrentStateChangingOperation();
            // A refresh already in progress is returned instead of starting a second one.
            if (op instanceof LayoutRefreshOperation)
            {
                operation = (LayoutRefreshOperation) op;
            }
            else
            {
                op = _operationFactory.createLayoutRefreshOperation(this);
                try
                {
                    op.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    // The failure is only logged, and the operation is still returned to the
                    // caller.
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }

                operation = (EntityRefreshOperation) op;
            }

            return operation;
        }
    }

    /**
     * This getter and those below read under the read lock, so they do not see a field while
     * `updateWith` is replacing it.
     */
    public int getBackgroundColor()
    {
        _readLock.lock();
        try
        {
            return _backgroundColor;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean useBackgroundImage()
    {
        _readLock.lock();
        try
        {
            return _useBackgroundImage;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getCellsPerRow()
    {
        _readLock.lock();
        try
        {
            return _cellsPerRow;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getLateralMargin()
    {
        _readLock.lock();
        try
        {
            return _lateralMargin;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getTopMargin()
    {
        _readLock.lock();
        try
        {
            return _topMargin;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getGutter()
    {
        _readLock.lock();
        try
        {
            return _gutter;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public float getCellAspectRatio()
    {
        _readLock.lock();
        try
        {
            return _cellAspectRatio;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public List<LayoutCardTemplate> getCardTemplates()
    {
        // Check if there are templates we need to populate (lazy load)
        synchronized (_hasLoadedTemplates)
        {
            // `getAndSet` flips the flag before the query, so only the first caller loads. If the
            // query throws, the list stays cleared and no later call retries it.
            if (!_hasLoadedTemplates.getAndSet(true))
            {
                // First, try to fill from DB
                synchronized (CardTemplate.DATABASE_LOCK)
                {
                    try
                    {
                        _templates.clear();
                        // ORMLite matches the "layoutId" foreign column against this object's id.
                        _templates.addAll(LayoutCardTemplate.getDao().queryForEq("layoutId", this));
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load LayoutCardTemplates from Database for: " + this);
                    }
                }
            }
        }

        _readLock.lock();
        try
        {
            // The internal list itself is returned. Later clears and refills by `updateWith` are
            // therefore visible through it, and the read lock covers only this return.
            return _templates;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Goes through `getCardTemplates`, so it can trigger the lazy database load. It then scans the
     * joins linearly, comparing with `CardTemplate.equals`.
     */
    public boolean hasTemplate(CardTemplate template)
    {
        for (LayoutCardTemplate lct : getCardTemplates())
        {
            if (lct.getCardTemplate().equals(template))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null if `postConstruct` has not yet run.
     */
    public Signal<Void> getInvalidateSignal()
    {
        return _invalidateSignal;
    }

    /**
     * Listeners receive a null payload, and `postConstruct` must have created the signal first.
     */
    public void invalidate()
    {
        _invalidateSignal.dispatch(null);
    }
}
