package com.adobe.ayv.utils;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Represents a storage location on disk.
 *
 */
public class StorageLocation {

    @Inject FileUtils _fileUtils;
    @Inject StorageUtils _storageUtils;

    private final boolean _isInternal;
    private final File _file;
    private String _volumeId = null;
    private Long _totalBytes = null;

    /**
     * Create a new StorageLocation backed by the given File.
     *
     * @param base the file to base this StorageLocation on
     * @throws IOException if the directory or its marker files cannot be created
     * @throws NullPointerException if the base parameter is null
     */
    StorageLocation(final File base) throws IOException {
        // Injection has to happen first, because _fileUtils is used further down in this
        // constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        if (base == null) {
            throw new NullPointerException("file must not be null");
        }

        _file = base;
        // Compared with File.equals, so only the exact external files directory path counts as
        // internal.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        _fileUtils.ensureDirExists(_file);
        
        // Only non-internal locations get .volumeid and .nomedia files. The internal location
        // always gets the fixed id "internal".
        if (!_isInternal) {
            // Create a .volumeid (if it does not already exist)
            final File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
            // created means a readable id already exists. If the file is missing, readFirstLine
            // returns null or the read fails, a new UUID is written.
            boolean created = volumeIdFile.exists();
            if (created) {
                try {
                    // Try to read volume id from file
                    String volId = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
                    if (volId == null) {
                        created = false;
                    } else {
                        _volumeId = volId;
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    created = false;
                }
            }

            if (!created) {
                // Create a new volume id and write to file
                final String volumeId = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(volumeId.getBytes(Charsets.UTF_8), volumeIdFile);
                    _volumeId = volumeId;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    // Rethrown so no external location is built without an id stored on disk. The
                    // factory turns this into a null result.
                    throw e;
                }
            }

            // Create the .nomedia file, so that Android does not index the content of downloads
            final File nomediaFile = _fileUtils.createFile(_file, ".nomedia");
            if (!nomediaFile.exists()) {
                try {
                    _fileUtils.touch(nomediaFile);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    // A failure here also aborts construction, even though the volume id was
                    // already written.
                    throw e;
                }
            }
        } else {
            _volumeId = "internal";
        }
    }

    /**
     * Create a new StorageLocation for an external / secondary storage volume, that is not
     * available as a directory.
     *
     * @param volumeId volume ID
     * @param capacity capacity of the storage, in bytes
     */
    StorageLocation(final String volumeId, final long capacity) {
        // No backing directory. _file stays null, total size comes from capacity and free space
        // reads as 0.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this._volumeId = volumeId;
        _totalBytes = capacity;

        _isInternal = false;
        _file = null;
    }

    /**
     * Gets a value indicating whether this storage can be written to.
     *
     * @return boolean value indicating the availability of backing storage
     */
    public boolean canWrite() {
        // _file is null for locations built from a volume id and capacity.
        return _fileUtils.canWriteCompat(_file);
    }

    /**
     * Gets the volume ID of this storage.
     * <p>
     * For internal storage, this will return {@code "internal"}. For external storage, the
     * volume ID is a UUID stored in a '.volumeid' file. To force a new volume ID, delete
     * the file. If it does not exist, it will be created.
     *
     * @return the volume id
     */
    public String getVolumeId() {
        return _volumeId;
    }

    /**
     * Gets the total size of the volume, in bytes.
     *
     * @return the total size, in bytes
     */
    public long getTotalBytes() {
        if (_totalBytes == null) {
            // Computed once from the file system and then cached. The capacity constructor sets it
            // up front.
            _totalBytes = _file == null ? 0 : _file.getTotalSpace();
        }
        return _totalBytes;
    }

    /**
     * Gets the free space on the volume, in bytes.
     *
     * @return the free space, in bytes
     */
    public long getFreeBytes() {
        // Not cached, because free space changes as content is written.
        return _file == null ? 0 : _file.getUsableSpace();
    }

    /**
     * Whether this storage is the internal storage of the device.
     * If false, the storage is an external one (such as an SDCard).
     */
    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so two capacity-only locations with the same volume id
        // are equal.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof StorageLocation) {
            final StorageLocation that = (StorageLocation)other;
            return Objects.equal(_file, that._file) && Objects.equal(_volumeId, that._volumeId);
        }

        return false;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("file", _file)
                .add("volumedId", _volumeId)
                .toString();
    }
}
