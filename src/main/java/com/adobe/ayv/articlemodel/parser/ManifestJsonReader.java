/*
 * Reads one manifest.json with the injected ManifestJsonParser and closes the input stream in
 * every outcome.
 */
package com.adobe.ayv.articlemodel.parser;

import com.adobe.ayv.model.vo.ManifestJsonDescriptor;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a manifest.json file (of an article or of a shared resource); see ManifestJsonParser for
 * the format. The stream is closed when done.
 */
@Singleton
public class ManifestJsonReader {
    private final ManifestJsonParser _parser;

    @Inject
    public ManifestJsonReader(ManifestJsonParser parser) {
        _parser = parser;
    }

    public ManifestJsonDescriptor readManifestJson(InputStream in) throws IOException {
        try {
            return _parser.parse(in);
        } finally {
            // Runs whether parse returns or throws, so the caller never has to close the stream
            // itself.
            in.close();
        }
    }
}
