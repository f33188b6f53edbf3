/*
 * Persists, as one ORMLite row, the link between an Article and a SharedResource together with two
 * File paths. One is a resource's delivery folder under the app's external files directory and the
 * other is the shared resource's local folder. Dagger fills the instance fields and the static
 * PersistenceManager, which getDao needs to build the cached DAO. Rows loaded from the database
 * hold only the ids of their foreign Article and SharedResource, so the getters fetch each full
 * object once on first access. Operation tracking is handed to an OperationOwnerDelegate.
 */
package com.adobe.ayv.model.joins;

import android.net.Uri;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.vo.Resource;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationOwner;
import com.adobe.ayv.operation.OperationOwnerDelegate;
import com.adobe.ayv.persistence.PersistenceManager;
import com.adobe.ayv.persistence.Persistent;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ModificationKey;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class ArticleSharedResource implements OperationOwner, Persistent
{
	@Inject
	static PersistenceManager _persistenceManager;
	static Dao<ArticleSharedResource, Integer> _dao = null;
	public static final Object DATABASE_LOCK = new Object();
	/**
	 * Builds the DAO on the first call and reuses it after that. If creation throws SQLException,
	 * _dao stays null, so the next call retries.
	 */
	public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException
	{
		if (null == _dao) {
			_dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
		}

		return _dao;
	}

	/**
	 * Used when rows are read back from the database; marking the instance persisted keeps
	 * persist() from writing an unchanged row again.
	 */
	ArticleSharedResource()
	{
		_persisted.set(true);
	}
	@Override public boolean shouldPostConstruct() { return !_hasPostConstructed; }
	@Override public void postConstruct()
	{
		_hasPostConstructed = true;
		// Paths already read from their columns are kept; only missing ones are derived from the
		// resource and shared resource.
		if (null == _symbolicLinkFrom) {
			_symbolicLinkFrom = createSymbolicLinkFrom(_resource);
		}
		if (null == _symbolicLinkTo) {
			_symbolicLinkTo = createSymbolicLinkTo(_sharedResource);
		}
		// Needs _signalFactory, so injection must have happened before postConstruct runs.
		_changedSignal = _signalFactory.createSignal();
	}

	/**
	 * New links start unpersisted, so the first persist() writes them.
	 */
	public ArticleSharedResource(
		final Article article,
		final Resource resource,
		final SharedResource sharedResource)
	{
		_article = article;
		_resource = resource;
		_sharedResource = sharedResource;
	}

	public Article getArticle()
	{
		synchronized (_hasLoadedArticle)
		{
			// The flag doubles as the monitor and flips before the query, so only one caller
			// loads. A failed load is not retried: the id-only Article stays in place.
			if (!_hasLoadedArticle.getAndSet(true) && null != _article)
			{
				synchronized (Article.DATABASE_LOCK)
				{
					try
					{
						_article = Article.getDao().queryForId(_article.getId());
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Article from Database");
					}
				}
			}
		}

		_readLock.lock();
		try
		{
			return _article;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public SharedResource getSharedResource()
	{
		synchronized (_hasLoadedSharedResource)
		{
			if (!_hasLoadedSharedResource.getAndSet(true) && null != _sharedResource)
			{
				synchronized (SharedResource.DATABASE_LOCK)
				{
					try
					{
						_sharedResource = SharedResource.getDao().queryForId(_sharedResource.getId());
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load SharedResource from Database");
					}
				}
			}
		}

		_readLock.lock();
		try
		{
			return _sharedResource;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public File getSymbolicLinkFrom()
	{
		_readLock.lock();
		try
		{
			return _symbolicLinkFrom;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public File getSymbolicLinkTo()
	{
		_readLock.lock();
		try
		{
			return _symbolicLinkTo;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@SuppressWarnings("unused")
	@Inject
	SignalFactory _signalFactory;

	@SuppressWarnings("unused")
	@Inject
	BackgroundExecutor _executor;

	@Inject
	SettingsService _settingsService;

	/**
	 * getAndSet lets only the first call since construction or the last failure write. On
	 * SQLException the flag is cleared so a later call can retry, and a set _unpersisted flag
	 * skips the write.
	 */
	public void persist() throws SQLException
	{
		_readLock.lock();
		try
		{
			if (!_persisted.getAndSet(true) && !_unpersisted.get())
			{
				try
				{
					synchronized (DATABASE_LOCK)
					{
						getDao().createOrUpdate(this);
					}
				}
				catch (SQLException e)
				{
					_persisted.set(false);
					throw e;
				}
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public Operation<?> getCurrentStateChangingOperation()
	{
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	@Override
	public void registerOperation(Operation<?> op)
	{
		_operationOwnerDelegate.registerOperation(op);
	}

	@Override
	public void operationComplete(Operation<?> op)
	{
		_operationOwnerDelegate.operationComplete(op);
	}

	@Override
	public boolean validateKey(ModificationKey ik)
	{
		return _operationOwnerDelegate.validateKey(ik);
	}

	private File createSymbolicLinkFrom(final Resource resource)
	{
		Uri linkFromUri;
		try {
			linkFromUri = Uri.parse(_settingsService.createDeliveryUrl(resource.href));
		} catch (IOException ioException) {
			return null;
		}

		// For example, a delivery URL whose path ends in the segment abc gives the folder abc
		// under the external files directory. If createDeliveryUrl throws, null is returned and
		// the link stays unset.
		final String symbolicFolderName = linkFromUri.getLastPathSegment();
		final File publicExternalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
		return new File(publicExternalFilesDir, symbolicFolderName);
	}

	private File createSymbolicLinkTo(final SharedResource sharedResource)
	{
		// The shared resource's local storage id names its folder under the same external files
		// directory.
		final String sharedResourceFolderName = sharedResource.getLocalStorageId();
		final File publicExternalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
		return new File(publicExternalFilesDir, sharedResourceFolderName);
	}

	@SuppressWarnings("FieldCanBeLocal")
	@DatabaseField(generatedId = true)
	private int _id;

	@DatabaseField(columnName = "symbolicLinkFrom", dataType = DataType.SERIALIZABLE)
	private File _symbolicLinkFrom = null;

	@DatabaseField(columnName = "symbolicLinkTo", dataType = DataType.SERIALIZABLE)
	private File _symbolicLinkTo = null;

	private boolean _hasPostConstructed = false;
	private SignalFactory.SignalImpl<List<PropertyChange<ArticleSharedResource>>> _changedSignal;
	private Resource _resource = null;

	private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private final Lock _readLock = _lock.readLock();
	private final Lock _writeLock = _lock.writeLock();
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
	/**
	 * _persisted records whether the current state is in the database; _unpersisted, when true,
	 * stops persist() from writing.
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean(false);

	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	private final AtomicBoolean _hasLoadedArticle = new AtomicBoolean(false);
	private final AtomicBoolean _hasLoadedSharedResource = new AtomicBoolean(false);
	/**
	 * uniqueCombo on both foreign columns allows at most one row per Article and SharedResource
	 * pair.
	 */
	@DatabaseField(columnName = "article", foreign = true, uniqueCombo = true, index = true) private Article _article;
	@DatabaseField(columnName = "sharedResource", foreign = true, uniqueCombo = true) private SharedResource _sharedResource;
}
