/*
 * Performs one-time upgrade work: upgradeDatabase migrates the SQLite schema in cumulative steps,
 * and upgradeViewer compares a stored viewer version to decide on device re-registration and
 * queues file cleanups on a background executor. Progress lives in the "UpgradePrefs" preferences,
 * which hold the last-seen viewer version and one flag per cleanup. Each cleanup is queued again
 * on later calls until its runnable has finished and set its flag. The database path uses
 * tableExists to guard each step and updateContentHref for the last one.
 */
package com.adobe.ayv.persistence;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.SharedPreferencesFactory;
import com.adobe.ayv.utils.StorageUtils;
import com.adobe.ayv.utils.Version;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpgradeHelper {

	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject
	EntitlementService _entitlementService;
	@Inject
	FileUtils _fileUtils;
	@Inject
	BackgroundExecutor _backgroundExecutor;
	@Inject
	StorageUtils _storageUtils;

	///////////////////////////////////////////////////////////////////////////
	// Version-specific behavior for upgrading the viewer
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Check the old version (the last one stored by a previous installation) and take action if needed.
	 */
	public void upgradeViewer() {
		// This is the same literal that setCurrentVersion stores; if the two differ, every call is
		// treated as an upgrade.
		Version newViewerVersion = Version.fromString("2015.4.0");
		// The old version is read before setCurrentVersion can overwrite it, and a missing entry
		// yields 0.0.0.
		Version oldViewerVersion = getOldVersion();
		// The three cleanups only queue background work and each checks its own flag, so they are
		// called every time, whatever the version comparison below finds.
		cleanUpLegacyViewerFoliosIfNeeded();
		cleanUpForImageDownsamplingIfNeeded();
		cleanUpClassicViewerFoliosIfNeeded(oldViewerVersion);
		if (!oldViewerVersion.equals(newViewerVersion)) {
			// 0.0.0 alone does not mean a first install: if an entitlement ticket is stored, the
			// data is handled as an upgrade from below 2015.0, so the device is re-registered and
			// DevicePrefs is cleared.
			if (oldViewerVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
				// first install (without preexisting preferences) -> set stored version number standard
				setCurrentVersion();
			} else {
				// upgrade from version X to version Y
				if (oldViewerVersion.compareTo(new Version(2015, 0)) < 0) {
					// force device re-registration and clear the device preferences
					_entitlementService.queueReregisterDevice();
					_sharedPreferencesFactory.getSharedPreferences("DevicePrefs", 0).edit().clear().apply();
				}
				// Once the new version is stored, later calls skip this block, so re-registration
				// is queued once per upgrade.
				setCurrentVersion();
			}
		}
	}

	/**
	 * The steps are cumulative and ordered: each block runs when the stored schema is older than
	 * its target. Upgrading from 1 runs every block in turn, while upgrading from 21 runs only the
	 * last. newVersion is not read.
	 */
	public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

		// SQLite cannot change a primary key with ALTER TABLE, so article and otherfoliopart are
		// rebuilt: create a copy keyed on localStorageId, copy the rows, drop the original, then
		// rename the copy.
		if (oldVersion < 2) {
			if (tableExists(db, "article")) {
				db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , "
						+ "`description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , "
						+ "`hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , "
						+ "`portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , "
						+ "`targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , "
						+ "`tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , "
						+ "`collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , "
						+ "`uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , "
						+ "`installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				// SELECT * maps columns by position, so the new table must list the same columns
				// in the same order as the old one. Two rows sharing a localStorageId would fail
				// against the new primary key.
				db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
				db.execSQL("DROP TABLE `article`;");
				// The rename has to follow the drop, because the original name stays taken until
				// then.
				db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
			}
			if (tableExists(db, "otherfoliopart")) {
				db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , "
						+ "`uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , "
						+ "`installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
				db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
				db.execSQL("DROP TABLE `otherfoliopart`;");
				db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
			}
			// IF EXISTS makes this a no-op when the table is absent, so it needs no tableExists
			// guard.
			db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
		}
		if (oldVersion < 3) {
			if (tableExists(db, "folio")) {
				db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
				db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
			}
		}
		if (oldVersion < 4) {
			if (tableExists(db, "article")) {
				db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
			}
			if (tableExists(db, "folio")) {
				db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
				// The CASE has no ELSE: isFree 1 gives 'free', 0 copies entitlementType, and any
				// other value, NULL included, gives NULL. Rows with installedVersion -1 keep NULL.
				db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END "
						+ "WHERE `installedVersion` > -1;");
			}
		}
		if (oldVersion < 5) {
			if (tableExists(db, "folio")) {
				db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
				db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
			}
		}

		// existing rows become persistent, installed folios get the internal volumeId and folios that aren't
		// installed get a null localRoot
		if (oldVersion < 6) {
			if (tableExists(db, "folio")) {
				db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
				// Every existing row gets 1; the column has no default, so later inserts that omit
				// it store NULL.
				db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
				db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
				// installedVersion -1 is the not-installed case and both updates split on it. A
				// row above -1 gets volumeId 'internal', and one below -1 gets neither update.
				db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
				db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
			}
			if (tableExists(db, "article")) {
				db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
				db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
				db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
			}
			if (tableExists(db, "section")) {
				db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
				db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
				db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
			}
			if (tableExists(db, "otherfoliopart")) {
				db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
				db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
				db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
			}
		}

		// Tables altered by the earlier steps are dropped here anyway, so a schema older than 20
		// ends with none of them; IF EXISTS keeps each drop harmless when a table is absent.
		if (oldVersion < 20) {
			// drop the legacy tables altogether
			db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
			db.execSQL("DROP TABLE IF EXISTS `folio`;");
			db.execSQL("DROP TABLE IF EXISTS `article`;");
			db.execSQL("DROP TABLE IF EXISTS `section`;");
			db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
			db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
			db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
			db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
			db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
			db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
			db.execSQL("DROP TABLE IF EXISTS `subscription`;");
		}

		if (oldVersion < 21) {
			// drop the store tables
			db.execSQL("DROP TABLE IF EXISTS `article`;");
			db.execSQL("DROP TABLE IF EXISTS `banner`;");
			db.execSQL("DROP TABLE IF EXISTS `cardtemplate`;");
			db.execSQL("DROP TABLE IF EXISTS `collection`;");
			db.execSQL("DROP TABLE IF EXISTS `collectionelement`;");
			db.execSQL("DROP TABLE IF EXISTS `layout`;");
			db.execSQL("DROP TABLE IF EXISTS `layoutcardtemplate`;");
			db.execSQL("DROP TABLE IF EXISTS `publication`;");
			db.execSQL("DROP TABLE IF EXISTS `pagedchunk`;");
			db.execSQL("DROP TABLE IF EXISTS `tile`;");
		}

		// This step runs after the table drops above: an article table dropped there needs no
		// contentHref.
		if (oldVersion < 22 && tableExists(db, "article")) {
			// derive the article's contentHref from its manifestHref
			updateContentHref(db);
		}
	}

	/**
	 * For every article with a manifestHref, this cuts the last 19 characters (the length of
	 * "/folio/manifest.xml") and stores the rest as contentHref, matched by id. Example:
	 * "issues/a1/folio/manifest.xml" becomes "issues/a1". The cut goes by length only; the suffix
	 * itself is not checked.
	 */
	private void updateContentHref(SQLiteDatabase db) {
		String trimOff = "/folio/manifest.xml";
		Cursor cursor = db.query("article", new String[] { "id", "manifestHref" }, "manifestHref IS NOT NULL", null, null, null, null);
		while (cursor.moveToNext()) {
			String id = cursor.getString(0);
			String manifestHref = cursor.getString(1);
			String contentHref = manifestHref.substring(0, manifestHref.length() - trimOff.length());

			// Bound arguments keep quotes inside an id or href from breaking the statement.
			db.execSQL("UPDATE `article` SET `contentHref` = ? WHERE `id` = ?;", new Object[] { contentHref, id });
		}
	}

	private boolean oldPreferencesFound() {
		// a stored entitlement ticket indicates data left by a previous installation
		return _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0).getString(
				"entitlementTicket", null) != null;
	}

	/**
	 * A missing entry falls back to "0.0.0", which upgradeViewer reads as either a first install
	 * or data from before 2015.0.
	 */
	private Version getOldVersion() {
		return Version.fromString(
				_sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0).getString("oldViewerVersion",
						"0.0.0"));
	}

	/**
	 * Stores the same literal that upgradeViewer compares against; apply returns before the write
	 * reaches disk.
	 */
	private void setCurrentVersion() {
		SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		Editor editor = settings.edit();
		editor.putString("oldViewerVersion", "2015.4.0");
		editor.apply();
	}

	/**
	 * The lookup matches any schema object by name, not only tables, so an index or view with that
	 * name also counts. A null cursor gives false, and the cursor is closed on both the found and
	 * not-found paths.
	 */
	private boolean tableExists(SQLiteDatabase db, String name) {
		Cursor cursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[] { name });
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * Empties the whole external files directory and the cache directory, then sets the flag. The
	 * flag is written last, so a run that is cut short is queued again on the next check.
	 */
	Runnable _cleanUpForImageDownsampling = new Runnable() {
		@Override
		public void run() {
			SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);

			File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
			File cacheDir = MainApplication.getAppContext().getCacheDir();

			_fileUtils.recursiveDelete(externalFilesDir, null);
			_fileUtils.recursiveDelete(cacheDir, null);

			Editor edit = prefs.edit();
			edit.putBoolean("cleanUpForImageDownsamplingDone", true);
			edit.apply();
		}
	};

	/**
	 * The flag is read on the calling thread while the deletion runs on the executor; once the
	 * flag is true, this only reads preferences.
	 */
	protected void cleanUpForImageDownsamplingIfNeeded() {
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
		boolean cleanUpDone = prefs.getBoolean("cleanUpForImageDownsamplingDone", false);
		if (!cleanUpDone) {
			_backgroundExecutor.execute(_cleanUpForImageDownsampling);
		}
	}

	/**
	 * Deletes only the .library, .previews and .temp folders under the external files directory,
	 * skipping names that are missing or are not directories, then sets its own flag.
	 */
	Runnable _cleanUpLegacyFolios = new Runnable() {
		@Override
		public void run() {
			SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);

			File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
			String[] folders = new String[] { ".library", ".previews", ".temp" };

			for (int i = 0; i < folders.length; i++) {
				String s = folders[i];
				File file = _fileUtils.createFile(externalFilesDir, s);
				if (file.exists() && file.isDirectory()) {
					_fileUtils.recursiveDelete(file, null);
				}
			}

			Editor edit = prefs.edit();
			edit.putBoolean("cleanUpLegacyFoliosDone", true);
			edit.apply();
		}
	};

	/**
	 * Follows the same pattern as the image downsampling check, keyed on cleanUpLegacyFoliosDone.
	 */
	protected void cleanUpLegacyViewerFoliosIfNeeded() {
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);

		boolean hasCleanedLegacyFoliosDir = prefs.getBoolean("cleanUpLegacyFoliosDone", false);

		if (!hasCleanedLegacyFoliosDir) {
			_backgroundExecutor.execute(_cleanUpLegacyFolios);
		}

	}

	/*
	 * Deletes the classic thumbnail cache and webview data, the external files and cache directories, the external
	 * storage directories and the image loader caches.
	 */

	Runnable _cleanUpClassicFolios = new Runnable() {
		@Override
		public void run() {
			SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);
			Editor edit = prefs.edit();
			// Writing false first records that a cleanup has started. If the run stops before the
			// final write, cleanUpClassicViewerFoliosIfNeeded finds the key set to false and
			// queues the cleanup again.
			edit.putBoolean("cleanUpClassicFoliosDone", false);
			edit.apply();

			DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Clean up classic thumbnail cache and classic webviewutils related data");

			String[] folders = new String[] { "FolioPreviewProviderCache", "webview", "webdb" };

			for (int i = 0; i < folders.length; i++) {
				String s = folders[i];
				File file = MainApplication.getAppContext().getDir(s, 0);
				if (file.exists() && file.isDirectory()) {
					DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", file.toString());
					_fileUtils.recursiveDelete(file, null);
				}
			}

			DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Clean up internal sdcard and cache directory");
			File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
			File cacheDir = MainApplication.getAppContext().getCacheDir();
			// getExternalFilesDir returns null when shared storage is unavailable, in which case
			// that delete is skipped.
			if (externalFilesDir != null) {
				DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", externalFilesDir.toString());
				_fileUtils.recursiveDelete(externalFilesDir, null);
			}
			DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", cacheDir.toString());
			_fileUtils.recursiveDelete(cacheDir, null);

			DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Delete external SD card");
			// Each returned directory is skipped when it is null, missing or not a directory.
			List<File> externalStorageDirs = _storageUtils.getExternalStorageDirs(null);
			for (File file : externalStorageDirs) {
				if (file != null && file.exists() && file.isDirectory()) {
					DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", file.toString());
					_fileUtils.recursiveDelete(file, null);
				}
			}

			DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Delete Custom store images cache");
			List<File> customStoreCacheDirs = _storageUtils.getAndroidUniversalImageLoaderCacheDirectories();
			for (File file : customStoreCacheDirs) {
				if (file != null && file.exists() && file.isDirectory()) {
					DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", file.toString());
					_fileUtils.recursiveDelete(file, null);
				}
			}

			// The same editor is reused, so this true overwrites the false written at the start.
			edit.putBoolean("cleanUpClassicFoliosDone", true);
			edit.apply();
		}
	};

	/**
	 * There are three cases. With no key and an old version below 2015.0 (for example 0.0.0), the
	 * cleanup is queued. With no key and a newer version, nothing runs and no key is written. A
	 * key set to false means an earlier run did not finish, so it is retried whatever the version.
	 */
	protected void cleanUpClassicViewerFoliosIfNeeded(Version oldVersion) {
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", 0);

		if (!prefs.contains("cleanUpClassicFoliosDone")) {
			// only needed if they come from older classic versions
			if (oldVersion.compareTo(new Version(2015, 0)) < 0) {
				_backgroundExecutor.execute(_cleanUpClassicFolios);
			}
		} else {
			// a previous cleanup was started but didn't finish
			boolean hasCleanedLegacyFoliosDir = prefs.getBoolean("cleanUpClassicFoliosDone", true);
			if (!hasCleanedLegacyFoliosDir) {
				_backgroundExecutor.execute(_cleanUpClassicFolios);
			}
		}
	}

}
