/*
 * Opens the app's SQLite database through OrmLite under a fixed name and schema version, and hands
 * schema upgrades to an injected UpgradeHelper. The constructor allows only one instance, using a
 * static counter, and registers a custom data persister. Dagger sets _upgradeHelper after
 * construction, so the database must not be opened before injection finishes.
 */
package com.adobe.ayv.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.ayv.persistence.datatypes.OperationType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper{

    private static final String DATABASE_NAME = "com.adobe.ayv.db";

    /**
     * Raising this makes the next open call onUpgrade; for example, a stored version of 21 leads
     * to onUpgrade(21, 22).
     */
    private static final int DATABASE_VERSION = 22;

    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    UpgradeHelper _upgradeHelper;

    @Inject
    public ApplicationOpenHelper(Context context) {
        /*
         * The last argument is the raw resource id of the precompiled OrmLite configuration file.
         */
        super(context, DATABASE_NAME, null, DATABASE_VERSION, 2131165185);

        // Undo the increment on failure so a rejected construction is not counted.
        if (_instanceCount.incrementAndGet() != 1) {
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }

        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
            int oldSerializedClassVersion, int newSerializedClassVersion) {
        // _upgradeHelper is null until Dagger's member injection runs.
        _upgradeHelper.upgradeDatabase(database, oldSerializedClassVersion, newSerializedClassVersion);
    }
}
