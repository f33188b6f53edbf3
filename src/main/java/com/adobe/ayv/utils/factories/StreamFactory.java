/*
 * Singleton that opens a file for reading and wraps it in a BufferedInputStream, returning a new
 * stream on each call that the caller must close; a missing file raises FileNotFoundException and
 * nothing is returned.
 */
package com.adobe.ayv.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {
    }

    public InputStream createFileInputStream(File mFile) throws FileNotFoundException {
        BufferedInputStream stream = new BufferedInputStream(new FileInputStream(mFile));
        return stream;
    }
}
