/*
 * Dagger binding for DatabaseUtils: the constructor registers its provider key, members key and
 * singleton flag, and get() builds a new instance with no dependencies to inject.
 */
package com.adobe.ayv.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DatabaseUtils$$InjectAdapter extends Binding<DatabaseUtils> implements Provider<DatabaseUtils> {

    public DatabaseUtils$$InjectAdapter() {
        super("com.adobe.ayv.utils.DatabaseUtils", "members/com.adobe.ayv.utils.DatabaseUtils", true, DatabaseUtils.class);
    }

    @Override
    public DatabaseUtils get() {
        DatabaseUtils result = new DatabaseUtils();
        return result;
    }
}
