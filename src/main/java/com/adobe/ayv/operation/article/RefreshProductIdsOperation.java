/*
 * Fetches the product ids of an article from the delivery server and writes them back to the
 * article. doWork sends a synchronous GET to the article's product-ids href, with the product-ids
 * mime type as the Accept header. When the status is successful and the content type is valid, the
 * JSON is parsed into a descriptor holding only product ids, which is applied to the article.
 * Otherwise the failure is logged and reported, and an IOException is thrown.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.operation.VersionedEntityMimeTypes;
import com.adobe.ayv.utils.HttpUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Refreshes the product ids of an article from the server.
 */
public class RefreshProductIdsOperation extends Operation<OperationProgress> {
    @Inject HttpUtils _httpUtils;
    @Inject LoggingService _loggingService;
    @Inject SettingsService _settingsService;

    private final Article _article;
    
    /**
     * Creates a new ProductIds operation for the given article.
     */
    public RefreshProductIdsOperation(Article article) {
        // Only the article is stored here. The HTTP, logging and settings services arrive later by
        // field injection.
        super(true);
        _article = article;
    }

    @Override
    protected void doWork() throws Throwable {
        // The log shows the article name, falling back to the id when the name is null.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds: " +
                (_article.getName() != null ? _article.getName() : _article.getId()));

        Request httpGet = _httpUtils.createRequestBuilder()
                .url(_settingsService.createDeliveryUrl(_article.getProductIdsHref()))
                .addHeader("Accept", VersionedEntityMimeTypes.PRODUCT_IDS)
                .build();
        
        // OkHttp's execute blocks the operation's thread until the response arrives.
        Response productIdsResp = _httpUtils.getHttpClient().newCall(httpGet).execute();
        // Both checks must pass: isSuccessful covers status codes 200 to 299, and the content type
        // must match the product-ids mime type.
        if (productIdsResp.isSuccessful() && _httpUtils
                .isContentTypeValid(productIdsResp, VersionedEntityMimeTypes.PRODUCT_IDS)) {

            // A fresh descriptor with only productIds set, so the update carries no other article
            // fields.
            ArticleDescriptor articleDescriptor = new ArticleDescriptor();

            articleDescriptor.productIds = parseProductIds(productIdsResp.body().byteStream());
            _article.updateWith(_key, this, articleDescriptor, false);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh ProductIds Done: "+
                    (_article.getName() != null ? _article.getName() : _article.getId()));

        } else {
            // The status code is kept as a string because the event payload stores it in that
            // form.
            String responseCode = Integer.toString(productIdsResp.code());
            DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response"+productIdsResp.code());
            
            LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
            clientEventPayload.httpStatusCode = responseCode;
            clientEventPayload.message = "Invalid product ids response";
            _loggingService.createLogBuilder()
                    .setEntityId(_article.getId())
                    .setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                    .setPayload(clientEventPayload)
                    .send();
             // Thrown after the event is sent, with the response body text as its message, so the
             // operation ends in failure.
             throw new IOException(productIdsResp.body().string());
        }
    }
    /**
     * Reads the top-level "productIds" array and collects each element's text. For example,
     * {"productIds":["a","b"]} gives [a, b]. A missing field gives an empty list, because path()
     * returns a missing node that has no elements. Non-text elements add null.
     */
    private List<String> parseProductIds(InputStream jsonStream) throws IOException {
        List<String> productIds = new ArrayList<String>();
        // A new ObjectMapper is created on each call.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(jsonStream);
        JsonNode productIdNodes = rootNode.path("productIds");
        for (JsonNode prodId : productIdNodes) {
            productIds.add(prodId.textValue());
        }
        return productIds;
    }
}
