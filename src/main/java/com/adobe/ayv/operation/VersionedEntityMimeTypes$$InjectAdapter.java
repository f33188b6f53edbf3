/*
 * Dagger provider for VersionedEntityMimeTypes. The class has no dependencies, so there is no
 * attach or dependency step, and get just calls the constructor.
 */
package com.adobe.ayv.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes> implements
                                                                                                     Provider<
                                                                                                              VersionedEntityMimeTypes> {


    public VersionedEntityMimeTypes$$InjectAdapter() {
        super("com.adobe.ayv.operation.VersionedEntityMimeTypes",
                "members/com.adobe.ayv.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
    }

    @Override
    public VersionedEntityMimeTypes get() {
        VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
        return result;
    }
}
