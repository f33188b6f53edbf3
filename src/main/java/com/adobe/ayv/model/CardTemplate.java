/*
 * Holds a persisted card layout: size, blueprint, background color, borders, margins, padding,
 * image and metadata group. An instance is built from a parsed descriptor or through the
 * no-argument constructor, and updateWith later merges a newer descriptor under the write lock,
 * records each difference as a PropertyChange, marks the object unpersisted and signals listeners.
 * The DAO, the index counter and DATABASE_LOCK are static and shared by every instance, and the
 * injected PersistenceManager must be set before getDao is first called. distill lays the template
 * out for a given container and caches the result per CardMatrix, and the nested enums turn tag
 * text into values.
 */
package com.adobe.ayv.model;

import android.util.DisplayMetrics;

import com.adobe.ayv.browseview.utils.CardTemplateDistiller;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.vo.CardTemplateDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.persistence.ModelObjectCache;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.persistence.Persistent;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.ModificationKey;
import com.adobe.ayv.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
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
public class CardTemplate extends Entity<CardTemplate> implements Persistent
{
	/**
	 * The injection adapter's get and ORMLite use this constructor, and the object starts marked
	 * as persisted.
	 */
	public CardTemplate()
	{
		_persisted.set(true);
	}

	public CardTemplate(CardTemplateDescriptor descriptor)
	{
		super(descriptor);

		try
		{
			// Each new template takes the next number from the shared counter; if counting fails,
			// the error is logged and _index keeps its default of 0.
			_index = getNextIndex();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to generate new unique CardTemplate index");
		}

		// Width, height and background color come from boxed descriptor values through
		// PrimitiveUtils.safeAssign; the map and object fields below keep the descriptor's own
		// references.
		_width = PrimitiveUtils.safeAssign(descriptor.width);
		_height = PrimitiveUtils.safeAssign(descriptor.height);
		_blueprint = descriptor.blueprint;
		_backgroundColor = PrimitiveUtils.safeAssign(descriptor.backgroundColor);
		_borders = descriptor.borders;
		_margins = descriptor.margins;
		_padding = descriptor.padding;
		_image = descriptor.image;
		_metadataGroup = descriptor.metadataGroup;

		_hasLoadedPublication.set(true);
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();

		// Add all constructed objects into the cache so that newly constructed objects can be found
		try
		{
			// The cast assumes the DAO's object cache is a ModelObjectCache; the entry is keyed by
			// this entity's id string.
			ModelObjectCache<CardTemplate, String> templateCache = (ModelObjectCache<CardTemplate, String>) getDao().getObjectCache();
			templateCache.silentPut(CardTemplate.class, getId(), this);
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a CardTemplate to the ModelObjectCache");
		}
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream inStream) throws EntityDeliveryServiceParserException
	{
		return _entityParser.parseCardTemplate(inStream);
	}

	@SuppressWarnings("boxing")
	@Override
	public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object from, EntityDescriptor descriptor, boolean suppress)
	{

		// Any other descriptor type is rejected before the lock is taken.
		if (descriptor instanceof CardTemplateDescriptor == false)
			throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");

		CardTemplateDescriptor ctDescriptor = (CardTemplateDescriptor) descriptor;

		_writeLock.lock();

		// The base fields are merged with suppress set to true so their changes are not dispatched
		// on their own; they start the list that this method extends and dispatches once.
		List<PropertyChange<CardTemplate>> changes = super.updateWith(key, from, descriptor, true);

		try
		{

			// Scalar fields are compared by value, which is why boxing warnings are suppressed.
			// For example, with _width 300, a descriptor width of 300 adds nothing, while 320 adds
			// a "width" change from 300 to 320 and stores 320. A null descriptor value always
			// leaves the field unchanged.
			if (ctDescriptor.width != null && !ctDescriptor.width.equals(_width))
			{
				changes.add(new PropertyChange<CardTemplate>(this, "width", _width, ctDescriptor.width, from));
				_width = ctDescriptor.width;
			}

			if (ctDescriptor.height != null && !ctDescriptor.height.equals(_height))
			{
				changes.add(new PropertyChange<CardTemplate>(this, "height", _height, ctDescriptor.height, from));
				_height = ctDescriptor.height;
			}

			if (ctDescriptor.blueprint != null && !ctDescriptor.blueprint.equals(_blueprint))
			{
				changes.add(new PropertyChange<CardTemplate>(this, "cardBlueprint", _blueprint, ctDescriptor.blueprint, from));
				_blueprint = ctDescriptor.blueprint;
			}

			if (ctDescriptor.backgroundColor != null && !ctDescriptor.backgroundColor.equals(_backgroundColor))
			{
				changes.add(new PropertyChange<CardTemplate>(this, "backgroundColor", _backgroundColor, ctDescriptor.backgroundColor, from));
				_backgroundColor = ctDescriptor.backgroundColor;
			}

			// The map and object fields are not compared, so any non-null value, even an identical
			// one, is recorded as a change and replaces the stored reference.
			if (ctDescriptor.borders != null)
			{
				changes.add(new PropertyChange<CardTemplate>(this, "borders", _borders, ctDescriptor.borders, from));
				_borders = ctDescriptor.borders;
			}

			if (ctDescriptor.margins != null)
			{
				changes.add(new PropertyChange<CardTemplate>(this, "margins", _margins, ctDescriptor.margins, from));
				_margins = ctDescriptor.margins;
			}

			if (ctDescriptor.padding != null)
			{
				changes.add(new PropertyChange<CardTemplate>(this, "padding", _padding, ctDescriptor.padding, from));
				_padding = ctDescriptor.padding;
			}

			if (ctDescriptor.image != null)
			{
				changes.add(new PropertyChange<CardTemplate>(this, "image", _image, ctDescriptor.image, from));
				_image = ctDescriptor.image;
			}

			if (ctDescriptor.metadataGroup != null)
			{
				changes.add(new PropertyChange<CardTemplate>(this, "metadataGroup", _metadataGroup, ctDescriptor.metadataGroup, from));
				_metadataGroup = ctDescriptor.metadataGroup;
			}

			// Any change, including one from the base class, marks the object as needing to be
			// saved again.
			if (!changes.isEmpty())
				_persisted.set(false);
		}
		finally
		{
			// The lock is released before dispatch, so listeners run without holding it. With
			// suppress set to true, the caller gets the list back and nothing is dispatched here.
			_writeLock.unlock();

			if (!changes.isEmpty() && !suppress)
				_changedSignal.dispatch(changes);

		}

		return changes;
	}

	public int getIndex()
	{
		return _index;
	}

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}

	// Getters
	public String getMargin(Layout margin)
	{
		// Returns null for a side that has no entry in the map.
		return _margins.get(margin);
	}

	public String getPadding(Layout padding)
	{
		return _padding.get(padding);
	}

	public CardBlueprint getBlueprint()
	{
		return _blueprint;
	}

	public int getBackgroundColor()
	{
		return _backgroundColor;
	}

	/**
	 * Returns null for a side that has no entry in the map.
	 */
	public CardTemplateDescriptor.Border getBorder(Layout boarder)
	{
		return _borders.get(boarder);
	}

	public CardTemplateDescriptor.TemplateImage getImage()
	{
		return _image;
	}

	public CardTemplateDescriptor.MetadataGroup getMetadataGroup()
	{
		return _metadataGroup;
	}

	@Override
	protected Dao<CardTemplate, String> getInternalDao() throws SQLException
	{
		// Instances share the single static DAO.
		return getDao();
	}

	@Override
	protected Object getDatabaseLock()
	{
		// The same class-wide lock guards the row count in getNextIndex.
		return DATABASE_LOCK;
	}

	// --- Static Methods / Variables ---
	// Card Template Specific Variables/Functions

	public static Dao<CardTemplate, String> getDao() throws SQLException
	{
		// The DAO is created on first use from the statically injected PersistenceManager and
		// reused after that, so static injection must have run before this.
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(CardTemplate.class);

		}
		return _dao;
	}

	public static synchronized int getNextIndex() throws SQLException
	{
		// The first call seeds the counter from the row count and later calls just increment it.
		// For example, with 5 stored rows the calls return 5, then 6, then 7. The class monitor
		// serializes callers, and DATABASE_LOCK keeps the count query apart from other work that
		// takes that lock.
		if (_count == -1)
		{
			synchronized (DATABASE_LOCK)
			{
				_count = (int) CardTemplate.getDao().countOf();
			}
		}

		return _count++;
	}

	public boolean hasDistilled(CardMatrix cardMatrix)
	{
		// Results are looked up by the CardMatrix they were distilled for, so the same template
		// can hold one layout per matrix.
		return _distilledCache.containsKey(cardMatrix);
	}

	public DistilledCardTemplate getDistilled(CardMatrix cardMatrix)
	{
		return _distilledCache.get(cardMatrix);
	}

	public void distill(DistilledCardTemplate destination, int containerWidth, int containerHeight, int columnPadding, int rowPadding, int columns, DisplayMetrics metrics, CardMatrix cardMatrix)
	{
		// When isShell is true, the call only logs an error: destination is left untouched and
		// nothing is cached.
		if (isShell())
			DpsLog.e(DpsLogCategory.BROWSE_VIEW, this.getName() + " [" + getId() + "] Attemptign to distill" + " shell template!");
		else
		{
			// The distiller fills destination in place, and that same object is then cached under
			// cardMatrix, replacing any earlier entry for that matrix.
			CardTemplateDistiller.distill(destination, this, containerWidth, containerHeight, columnPadding, rowPadding, columns, metrics);
			_distilledCache.put(cardMatrix, destination);
		}

	}

	// Static Variables

	static Dao<CardTemplate, String> _dao = null;

	// -1 until the count has been read from the database
	private static int _count = -1;

	/**
	 * A single lock shared by all CardTemplate instances and returned by getDatabaseLock.
	 */
	public final static Object DATABASE_LOCK = new Object();

	/**
	 * Static, so it is set once through static injection rather than per instance.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Set per instance by the inject adapter, and used by jsonToDescriptor to parse card template
	 * JSON.
	 */
	@Inject
	EntityDeliveryServiceParser _entityParser;

	// -- Instance Variables---

	@DatabaseField(columnName = "index", unique = true)
	private int _index;
	@DatabaseField(columnName = "width")
	private int _width;
	@DatabaseField(columnName = "height")
	private int _height;
	@DatabaseField(columnName = "cardBlueprint")
	private CardBlueprint _blueprint;

	@DatabaseField(columnName = "backgroundColor")
	private int _backgroundColor;

	/**
	 * ORMLite stores the SERIALIZABLE fields as Java-serialized blobs, so the stored types must
	 * stay serializable and compatible with rows already saved.
	 */
	@DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, CardTemplateDescriptor.Border> _borders;

	@DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, String> _margins;

	@DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE)
	private HashMap<Layout, String> _padding;

	@DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE)
	private CardTemplateDescriptor.TemplateImage _image;

	@DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE)
	private CardTemplateDescriptor.MetadataGroup _metadataGroup;

	/**
	 * Set to true only by the descriptor constructor.
	 */
	private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);

	/**
	 * Not a database field, so distilled layouts exist only in memory and are rebuilt after a
	 * template is reloaded.
	 */
	private Map<CardMatrix, DistilledCardTemplate> _distilledCache = new HashMap<CardMatrix, DistilledCardTemplate>();

	// ---Enums---

	public enum Layout
	{
		/**
		 * These sides are the keys of the borders, margins and padding maps.
		 */
		LEFT, RIGHT, TOP, BOTTOM
	}

	public enum GroupAlignment
	{
		TOP, CENTER, BOTTOM;

		/**
		 * Parses the text content of the alignment tag of a metadata group block into a group alignment enum
		 * 
		 * @return GroupAlignment the enum representation of the given text
		 */
		public static GroupAlignment parse(String alignmentValue)
		{
			// Text is matched exactly and case-sensitively, and "middle" maps to CENTER. Unknown
			// text is logged and gives null, while a null argument throws a NullPointerException
			// at equals.
			GroupAlignment retval = null;

			if (alignmentValue.equals("top"))
				retval = TOP;
			else if (alignmentValue.equals("middle"))
				retval = CENTER;
			else if (alignmentValue.equals("bottom"))
				retval = BOTTOM;
			else
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Metadata Alignment: " + alignmentValue);

			return retval;

		}
	}

	public enum TextAlignment
	{
		LEFT, CENTER, RIGHT;

		/**
		 * Parses the text content of the alignment tag of a metadata field block into a card alignment enum
		 * 
		 * @return TextAlignment the enum representation of the given text
		 */
		public static TextAlignment parse(String alignmentValue)
		{
			// Text is matched exactly and case-sensitively. Unknown text is logged and gives null,
			// while a null argument throws a NullPointerException at equals.
			TextAlignment retval = null;

			if (alignmentValue.equals("left"))
				retval = LEFT;
			else if (alignmentValue.equals("center"))
				retval = CENTER;
			else if (alignmentValue.equals("right"))
				retval = RIGHT;
			else
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Text Alignment: " + alignmentValue);

			return retval;
		}

	}

	public enum CardBlueprint
	{
		IMAGE_ON_TOP, IMAGE_ON_LEFT, IMAGE_ON_RIGHT, FULL_IMAGE, METADATA_ONLY;
		/**
		 * Parses the text content of the layout tag of a card template into a card blueprint layout enum
		 * 
		 * @return CardBlueprint the enum representation of the given text
		 */
		public static CardBlueprint parse(String layoutValue)
		{
			// For example, "no-image" gives METADATA_ONLY and "image-left" gives IMAGE_ON_LEFT.
			// Any other text is logged and gives null, which updateWith then treats as no change
			// to the blueprint.
			CardBlueprint retval = null;

			if (layoutValue.equals("no-image"))
				retval = METADATA_ONLY;
			else if (layoutValue.equals("full-image"))
				retval = FULL_IMAGE;
			else if (layoutValue.equals("image-top"))
				retval = IMAGE_ON_TOP;
			else if (layoutValue.equals("image-left"))
				retval = IMAGE_ON_LEFT;
			else if (layoutValue.equals("image-right"))
				retval = IMAGE_ON_RIGHT;
			else
				DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Layout Specified: " + layoutValue);

			return retval;
		}

	}
}
