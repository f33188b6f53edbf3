/*
 * Reads an article's manifest.json and links each shared resource it lists to the article in the
 * database. doWork parses the file from the article root into a ManifestJsonDescriptor unless the
 * article already holds one. It then fetches over HTTP each shared resource not yet in the
 * descriptor's map, turns the response into a SharedResource and records the ArticleSharedResource
 * join in that map. Once all are linked, PurgeManager updates its purge blockers for the article.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.ViewerExceptionCode;
import com.adobe.ayv.articlemodel.parser.ManifestJsonReader;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.joins.ArticleSharedResource;
import com.adobe.ayv.model.vo.ManifestJsonDescriptor;
import com.adobe.ayv.model.vo.Resource;
import com.adobe.ayv.model.vo.SharedResourceDescriptor;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.operation.exceptions.DistributionException;
import com.adobe.ayv.operation.purge.PurgeManager;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.factories.StreamFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

/**
 * This operation parses an article manifest.json and creates the corresponding shared resources.
 */
public class ManifestJsonParseOperation extends Operation<OperationProgress> {
    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    PurgeManager _purgeManager;

    private final Article _article;

    private final FileUtils _fileUtils;

    private final StreamFactory _streamFactory;

    private final ManifestJsonReader _manifestJsonReader;

    public ManifestJsonParseOperation(final Article article, final FileUtils fileUtils,
            final StreamFactory streamFactory, final ManifestJsonReader manifestJsonReader) {
        super(false);
        _article = article;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable {
        final String basePath = _article.getRoot().getAbsolutePath();
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for article %s at path %s",
                _article.getId(), basePath);

        // Parsing happens only once per article: a descriptor already attached is reused, so a
        // later run only fetches the resources missing from its map.
        if (_article.getManifestJson() == null) {
            // Convert manifest.json to a descriptor
            final File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            final InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            final ManifestJsonDescriptor descriptor = _manifestJsonReader.readManifestJson(isManifestJson);

            // Attach descriptor to article for shared resources to access it
            _article.setManifestJson(descriptor);
        }

        final ManifestJsonDescriptor jsonDescriptor = _article.getManifestJson();
        final List<ArticleSharedResource> articleSharedResources = _article.getArticleSharedResources();

        // For each shared resource not yet linked, fetch it and link it to the article
        for (Resource resource : jsonDescriptor.sharedResources) {
            // Resources already in the map are skipped, so a rerun after a failed fetch resumes
            // with the resources not yet linked.
            if (jsonDescriptor.articleSharedResources.containsKey(resource)) {
                continue;
            }

                final Request request = _httpUtils.createRequestBuilder()
                        .url(_settingsService.createDeliveryUrl(resource.href)).build();
                // The request runs synchronously on the operation's thread, and its URL comes from
                // the resource href via createDeliveryUrl.
                final Response response = _httpUtils.getHttpClient().newCall(request).execute();
                if (response.isSuccessful()) {
                    final SharedResourceDescriptor sharedResourceDescriptor = parseGetSharedResourceResponse(response.body().byteStream());
                    // getOrCreateSharedResource receives a descriptor holding only the href taken
                    // from the response, and the result is persisted whether it is new or
                    // existing.
                    final SharedResource sharedResource = _entityFactory.getOrCreateSharedResource(sharedResourceDescriptor);
                sharedResource.persist();

                    // Reuse an existing articleSharedResource for this shared resource if there is one
                    for (ArticleSharedResource articleSharedResource : articleSharedResources) {
                // Matching is by reference, so reuse depends on the entity factory handing back
                // the same instance for a shared resource it already knows.
                if (articleSharedResource.getSharedResource() == sharedResource) {
                            jsonDescriptor.articleSharedResources.put(resource, articleSharedResource);
                        }
                    }

                    // If not we create a new element for it in db
                    if (!jsonDescriptor.articleSharedResources.containsKey(resource)) {
                // A new join is created, persisted and put into the map only when no existing join
                // matched.
                final ArticleSharedResource articleSharedResource = _entityFactory.createArticleSharedResource(
                                _article, resource, sharedResource);
                articleSharedResource.persist();
            jsonDescriptor.articleSharedResources.put(resource, articleSharedResource);
                    }
                }
            else {
                response.body().close();
                // A non-success status closes the body and aborts the whole parse with
                // BAD_RESPONSE, carrying the URL and status code. Resources linked earlier in the
                // loop stay in the map.
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null,
                        request.url(), response.code());
            }
        }

        // Reached only after every shared resource has been linked, since a failed fetch throws
        // before this point.
        _purgeManager.updateSharedResourcePurgeBlockers(_article);

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for article %s at path %s",
                _article.getId(), basePath);
    }

    private SharedResourceDescriptor parseGetSharedResourceResponse(InputStream in) throws IOException {
        final ObjectMapper mapper = new ObjectMapper();
        // Only the top-level href field is read. When it is absent, path returns a missing node
        // rather than null, so textValue then yields null.
        JsonNode node = mapper.readTree(in).path("href");
        SharedResourceDescriptor descriptor = new SharedResourceDescriptor();
        descriptor.selfHref = node.textValue();
        return descriptor;
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
