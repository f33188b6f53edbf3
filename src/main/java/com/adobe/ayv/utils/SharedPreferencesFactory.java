/*
 * Resolves named and default SharedPreferences through the application context held by
 * MainApplication, which must already be initialised when either method is called.
 */
package com.adobe.ayv.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.adobe.ayv.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory {
    @Inject
    public SharedPreferencesFactory() {
    }

    public SharedPreferences getSharedPreferences(String name, int mode){
        return MainApplication.getAppContext().getSharedPreferences(name, mode);

    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager(){
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
}
