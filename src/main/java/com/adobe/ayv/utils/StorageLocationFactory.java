package com.adobe.ayv.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory to create storage location instances on different types of files
 *
 */
@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() {
    }

    /**
     * Returns null when the directory or its marker files cannot be set up, so callers must check
     * the result.
     */
    StorageLocation createStorageLocation(final File base) {
        StorageLocation location = null;
        try {
            location = new StorageLocation(base);
        } catch (IOException e) {
            // Returns null when the location cannot be set up
        }

        return location;
    }

    /**
     * Cannot fail on disk, because this constructor does no file work.
     */
    StorageLocation createStorageLocation(final String volumeId, final long capacity) {
        return new StorageLocation(volumeId, capacity);
    }
}
