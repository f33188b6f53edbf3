/*
 * Builds the list of storage locations by asking the context for the app's external files
 * directories and turning each one into a StorageLocation through the factory. A remembered entry
 * is added for a selected volume that is currently absent. The selection and its capacity live in
 * private preferences written with apply. A broadcast receiver registered in the constructor turns
 * media mount and removal events into dispatches of the storage changed signal. Every call to
 * getLocations or getLocation rebuilds the list from disk, so results follow the current mount
 * state.
 */
package com.adobe.ayv.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The storage volumes the app can keep content on, as StorageLocations, and the one the reader
 * selected. The internal location is the app's directory on the primary external storage; every
 * further volume (e.g. an SD card) is an external location.
 * <p>
 * The selection is kept in the "StoragePrefs" preferences as a volume id (none = internal) and the
 * volume's capacity, so a selected card that is not mounted is still listed. The storage changed
 * signal fires when the selection changes or a volume is mounted or removed.
 */
@Singleton
public class StorageUtils {

    private static final String PREFS_NAME = "StoragePrefs";
    private static final String KEY_VOLUME_ID = "selectedVolumeId";
    private static final String KEY_CAPACITY = "selectedVolumeCapacity";

    private final Context _context;
    private final StorageLocationFactory _storageLocationFactory;
    private final SharedPreferencesFactory _sharedPreferencesFactory;
    /**
     * The signal carries no payload: listeners only learn that something changed and must ask for
     * the locations again.
     */
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    @Inject
    public StorageUtils(Context context, StorageLocationFactory storageLocationFactory, SharedPreferencesFactory sharedPreferencesFactory, SignalFactory signalFactory) {
        _context = context;
        _storageLocationFactory = storageLocationFactory;
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _storageChangedSignal = signalFactory.createSignal();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry the volume's file: URI as data, and a filter without the file
        // scheme would not receive them.
        filter.addDataScheme("file");
        _context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any mount or removal fires the signal, without checking which volume changed or
                // whether it is the selected one.
                _storageChangedSignal.dispatch(null);
            }
        }, filter);
    }

    /**
     * The app's directories of the given type (null for the root) on the volumes other than the
     * primary one. An entry is null while its volume is not mounted. The list may be changed.
     */
    public List<File> getExternalStorageDirs(String type) {
        // getExternalFilesDirs puts the primary volume at index 0, so the entries from 1 on are
        // the secondary volumes; with a single volume the result is empty.
        File[] dirs = _context.getExternalFilesDirs(type);
        List<File> external = new ArrayList<File>();
        if (dirs != null && dirs.length > 1) {
            // subList is only a view of the array-backed list, so it is copied into a new
            // ArrayList, which is what lets callers change the result.
            external.addAll(Arrays.asList(dirs).subList(1, dirs.length));
        }
        return external;
    }

    /**
     * Where the image loader of earlier versions kept its cache ("uil-images" in the internal and
     * the external cache directory), for clean-up on upgrade.
     */
    public List<File> getAndroidUniversalImageLoaderCacheDirectories() {
        List<File> dirs = new ArrayList<File>();
        dirs.add(new File(_context.getCacheDir(), "uil-images"));
        File externalCacheDir = _context.getExternalCacheDir();
        if (externalCacheDir != null) {
            dirs.add(new File(externalCacheDir, "uil-images"));
        }
        return dirs;
    }

    /**
     * The internal location first, then each mounted external volume; then the selected volume
     * if it is not mounted (with its stored capacity). Locations that cannot be set up on disk are
     * left out.
     */
    public List<StorageLocation> getLocations() {
        List<StorageLocation> locations = new ArrayList<StorageLocation>();
        // The primary volume's directory is always tried first; getExternalFilesDir returns null
        // while that storage is unavailable, and addLocation then skips it.
        addLocation(locations, _context.getExternalFilesDir(null));
        for (File dir : getExternalStorageDirs(null)) {
            // Secondary volumes that are not mounted show up as null entries and are skipped.
            if (dir != null) {
                addLocation(locations, dir);
            }
        }

        String selectedVolumeId = getSelectedLocationVolumeId();
        // The stored entry is added only when the selected id is not among the mounted locations,
        // so a volume is never listed twice. Without a stored capacity, the selected volume is
        // left out entirely.
        if (selectedVolumeId != null && findLocation(locations, selectedVolumeId) == null) {
            SharedPreferences prefs = getPreferences();
            if (prefs.contains(KEY_CAPACITY)) {
                // The default of 0 is never used, because contains was checked just before.
                locations.add(_storageLocationFactory.createStorageLocation(selectedVolumeId, prefs.getLong(KEY_CAPACITY, 0)));
            }
        }
        return locations;
    }

    /**
     * The location with this volume id; null means the internal location. Returns null if no
     * such volume is known.
     */
    public StorageLocation getLocation(String volumeId) {
        List<StorageLocation> locations = getLocations();
        // The internal location is found by its own flag, not by its position in the list.
        if (volumeId == null) {
            for (StorageLocation location : locations) {
                if (location.isInternal()) {
                    return location;
                }
            }
            return null;
        }
        return findLocation(locations, volumeId);
    }

    /**
     * The selected volume id, or null for the internal location.
     */
    public String getSelectedLocationVolumeId() {
        return getPreferences().getString(KEY_VOLUME_ID, null);
    }

    /**
     * Selects a volume (null for the internal location) and fires the storage changed signal.
     */
    public void setSelectedLocationVolumeId(String volumeId) {
        // putString with null removes the key, so selecting the internal location makes the getter
        // fall back to null. apply updates the in-memory preferences at once, so listeners
        // reacting to the signal already read the new id.
        getPreferences().edit().putString(KEY_VOLUME_ID, volumeId).apply();
        // Fires even when the id is the same as before.
        _storageChangedSignal.dispatch(null);
    }

    /**
     * Stores the selected volume's capacity in bytes (null removes it).
     */
    public void setSelectedLocationCapacity(Long capacity) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (capacity == null) {
            editor.remove(KEY_CAPACITY);
        } else {
            editor.putLong(KEY_CAPACITY, capacity);
        }
        // Unlike the volume id, changing the capacity does not fire the signal.
        editor.apply();
    }

    public Signal<Void> getStorageChangedSignal() {
        return _storageChangedSignal;
    }

    private void addLocation(List<StorageLocation> locations, File dir) {
        // A null directory and a null from the factory both leave the list unchanged.
        StorageLocation location = (dir == null) ? null : _storageLocationFactory.createStorageLocation(dir);
        if (location != null) {
            locations.add(location);
        }
    }

    private static StorageLocation findLocation(List<StorageLocation> locations, String volumeId) {
        for (StorageLocation location : locations) {
            // volumeId is never null here, so comparing from its side works for locations whose id
            // is null.
            if (volumeId.equals(location.getVolumeId())) {
                return location;
            }
        }
        return null;
    }

    private SharedPreferences getPreferences() {
        // Goes through the injected factory, so tests can substitute the preferences.
        return _sharedPreferencesFactory.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
