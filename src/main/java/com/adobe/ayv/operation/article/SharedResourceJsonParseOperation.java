/*
 * Reads the shared resource's downloaded manifest.json from its root directory and stores the
 * parsed descriptor on the shared resource. doWork does nothing if a manifest is already set, so a
 * second run changes nothing. It must run after the json download has placed the file.
 * SharedResourceDownloadOperation later reads the stored descriptor to find which files to fetch.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.articlemodel.parser.ManifestJsonReader;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.vo.ManifestJsonDescriptor;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress>
{
    private final SharedResource _sharedResource;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    public SharedResourceJsonParseOperation(SharedResource sharedResource,
            FileUtils fileUtils,
            StreamFactory streamFactory,
            ManifestJsonReader manifestJsonReader)
    {
        super(true);

        _isCancelable = false;
        _isPausable = false;

        _sharedResource = sharedResource;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable
    {
        //Manifest json might already be parsed
        if (_sharedResource.getManifestJson() == null)
        {
            String basePath = _sharedResource.getRoot().getAbsolutePath();

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);

            // This path must match the "manifest.json" source name that the json download writes
            // under the root.
            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");

            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);

            ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);

            // Once this is set, the list's parse item reports no work needed and a later doWork
            // skips parsing.
            _sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);
        }
    }

    @Override
    public String getThreadDescription()
    {
        return _sharedResource.getId();
    }
}
