/*
 * Gathers file access behind one injectable object that wraps java.io.File and Guava's Files.
 * Deletion and size measurement walk directory trees recursively and add up file lengths. The
 * write test and the Unicode path lookup deal with removable storage and with server file names.
 * getReadableFileSize turns a byte count into display text using base 1024.
 */
package com.adobe.ayv.utils;

import android.util.Pair;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * File system helpers, injected so that callers can be tested with a substitute.
 */
@Singleton
public class FileUtils {

    /**
     * Indexed by the power of 1024: index 0 is bytes and 4 is terabytes; larger sizes stay in TB.
     */
    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

    @Inject
    public FileUtils() {
    }

    public File createFile(String path) {
        return new File(path);
    }

    public File createFile(File parent, String name) {
        return new File(parent, name);
    }

    /**
     * Deletes the file, or the directory with everything below it, and returns the number of
     * bytes of the files removed. With a filter only the files it accepts are deleted; a directory
     * is removed once it is empty. A missing file deletes nothing and returns 0.
     */
    public long recursiveDelete(File file, FileFilter filter) {
        long deletedBytes = 0;
        if (file == null || !file.exists()) {
            return 0;
        }
        // Directories are always descended, whatever the filter; the filter decides only for plain
        // files.
        if (file.isDirectory()) {
            // listFiles returns null when the directory cannot be read; the children are then
            // skipped, and deleting the directory fails if it still has content.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deletedBytes += recursiveDelete(child, filter);
                }
            }
            // The directory is tried even when a filter is given, but File.delete fails on a
            // non-empty directory, so it goes only when every child was removed; its own entry
            // adds no bytes.
            file.delete();
        } else if (filter == null || filter.accept(file)) {
            // The length is read before deleting because a deleted file reports 0; the bytes count
            // only if the delete succeeded.
            long length = file.length();
            if (file.delete()) {
                deletedBytes += length;
            }
        }
        return deletedBytes;
    }

    /**
     * Total bytes of the files below the directory (or the file's own length); 0 if missing.
     */
    public long getDirectorySize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirectorySize(child);
            }
        }
        return size;
    }

    /**
     * Copies the file's content, replacing the target.
     */
    public void copy(File from, File to) throws IOException {
        Files.copy(from, to);
    }

    /**
     * Creates the directory and its parents if needed.
     *
     * @throws IOException if it still is no directory afterwards
     */
    public void ensureDirExists(File dir) throws IOException {
        // mkdirs also returns false when the directory appeared in the meantime, so isDirectory is
        // checked once more before failing.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create directory " + dir);
        }
    }

    /**
     * The first line of the file, or null when it is empty.
     */
    public String readFirstLine(File file, Charset charset) throws IOException {
        return Files.asCharSource(file, charset).readFirstLine();
    }

    public void write(byte[] data, File file) throws IOException {
        Files.write(data, file);
    }

    /**
     * Creates an empty file, or updates the modification time of an existing one.
     */
    public void touch(File file) throws IOException {
        Files.touch(file);
    }

    /**
     * Whether files can be created in the directory (or the file written). File.canWrite alone is
     * not trusted on removable storage, so a directory is tested by creating a temporary file in
     * it. A null file is not writable.
     */
    public boolean canWriteCompat(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (!file.isDirectory()) {
            return file.canWrite();
        }
        try {
            // createTempFile picks a unique name, so the probe cannot clash with an existing file,
            // and it is removed right away.
            File probe = File.createTempFile("write", ".tmp", file);
            probe.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * File names from the server may use either Unicode form (composed, NFC, or decomposed, NFD),
     * and the file system compares bytes. Returns the path as given if that file exists, otherwise
     * the NFC or NFD form that exists, otherwise the NFC form.
     */
    public String normalizeUnicodeInFilePath(String path) {
        // A path that already exists is returned untouched even if it is in neither normal form,
        // so working paths are never rewritten.
        if (path == null || new File(path).exists()) {
            return path;
        }
        String composed = Normalizer.normalize(path, Normalizer.Form.NFC);
        if (new File(composed).exists()) {
            return composed;
        }
        String decomposed = Normalizer.normalize(path, Normalizer.Form.NFD);
        // When neither form exists the NFC form is returned, so a path with no file always comes
        // back composed.
        return new File(decomposed).exists() ? decomposed : composed;
    }

    /**
     * The size as a number and a unit for display, e.g. 1536 gives ("1.5", "KB").
     */
    public Pair<String, String> getReadableFileSize(long bytes) {
        // Zero and negative sizes show as 0 B; the logarithm below is undefined for them.
        if (bytes <= 0) {
            return new Pair<String, String>("0", SIZE_UNITS[0]);
        }
        // The truncated log base 1024 picks the unit: 1536 gives log10(1536)/log10(1024) ≈ 1.06,
        // so unit 1 (KB). Sizes of 1024^5 and above are capped at TB.
        int unit = Math.min((int) (Math.log10(bytes) / Math.log10(1024)), SIZE_UNITS.length - 1);
        // The pattern keeps at most one decimal and groups thousands, e.g. 1536/1024 = 1.5 gives
        // "1.5"; DecimalFormat uses the default locale's separators.
        String value = new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, unit));
        return new Pair<String, String>(value, SIZE_UNITS[unit]);
    }
}
