/*
 * Reads and writes boolean settings in the default SharedPreferences, which the injected factory
 * supplies on the first access and which are then cached. Overloads that take a resource id look
 * up the key string through the app context and then use the string-key version. Lookups come in
 * two kinds: one returns null for a missing key, the other returns a default the caller chooses.
 */
package com.adobe.ayv.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.ayv.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {

    private SharedPreferencesFactory _sharedPreferencesFactory;
    /**
     * Filled on the first getSharedPreferences call and then reused for the life of the singleton.
     */
    private SharedPreferences _sharedPreferences = null;

    @Inject
    public PreferencesService(SharedPreferencesFactory factory) {
        _sharedPreferencesFactory = factory;
    }

    public SharedPreferences getSharedPreferences() {
        if (_sharedPreferences == null) {
            _sharedPreferences = _sharedPreferencesFactory
                    .getDefaultSharedPreferencesFromPreferenceManager();
        }
        return _sharedPreferences;
    }

    public void setBoolean(int resid, boolean flag) {
        Context context = MainApplication.getAppContext();
        String key = context.getString(resid);
        setBoolean(key, flag);
    }

    public void setBoolean(String key, boolean flag) {
        // apply() updates the in-memory values at once and writes to disk in the background,
        // reporting no result.
        getSharedPreferences().edit().putBoolean(key, flag).apply();
    }

    /*
      if the key is not in the shared preferences, return null
      else return the boolean value of the key in the shared preferences
     */
    public Boolean getBoolean(int resid) {
        Context context = MainApplication.getAppContext();
        String key = context.getString(resid);
        return getBoolean(key);
    }

    public Boolean getBoolean(String key) {
        // The false default is never returned, because contains is checked first. Example: a
        // missing key gives null, and a stored true gives TRUE.
        return getSharedPreferences().contains(key) ? getSharedPreferences()
                .getBoolean(key, false) : null;
    }

    public boolean getBoolean(int resid, boolean defValue) {
        Context context = MainApplication.getAppContext();
        String key = context.getString(resid);
        // A missing key gives defValue; a key stored with a non-boolean type makes
        // SharedPreferences throw ClassCastException.
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

}
