/*
 * Builds the ordered steps that bring one article and its collection up to date: an article
 * metadata refresh, a synchronous collection entitlement refresh, an article product-id refresh
 * and an article entitlement refresh. Each step pairs a predicate from the injected
 * ArticleViewUtils with the operation it submits, and the OperationList base class receives them
 * from getItems. The injected helper must be in place before any item is queried, since every
 * predicate reads it.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.collectionview.controller.ArticleViewUtils;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationList;
import com.adobe.ayv.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * Refreshes all of the metadata for an article.
 *
 */
public class ArticleUpdateOperationList extends OperationList {

    /**
     * Set by the injection adapter after construction and null until then, while every item
     * predicate dereferences it.
     */
    @Inject
    ArticleViewUtils _articleViewUtils;

    private final Collection _collection;

    private final Article _article;

    public ArticleUpdateOperationList(final Article article, final Collection collection) {
        _collection = collection;
        _article = article;
    }

    @Override
    protected OperationListItem[] getItems() {
        final OperationListItem articleRefresh = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                return _articleViewUtils.needsRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _article.getId());
                return _article.refresh();
            }

        };

        final OperationListItem refreshCollectionEntitlements = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, _article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s",
                        _collection.getId());
                return _collection.refreshEntitlements();
            }
        };

        final OperationListItem refreshArticleProductIds = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Requires both the collection and the article to need an entitlement refresh, so
                // if either is current the product ids are left alone; the same test guards the
                // article entitlement step below.
                return _articleViewUtils.needsEntitlementRefresh(_collection)
                        && _articleViewUtils.needsEntitlementRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s",
                        _article.getId());
                return _article.refreshProductIds();
            }

            @Override
            public boolean isFailureTerminal() {
                // Returns false where the other three items keep the inherited answer, so a failed
                // product-id refresh is reported to OperationList as not terminal.
                return false;
            }
        };

        final OperationListItem refreshArticleEntitlements = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return _articleViewUtils.needsEntitlementRefresh(_collection)
                        && _articleViewUtils.needsEntitlementRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
                    FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s",
                        _article.getId());
                return _article.refreshEntitlements();
            }
        };

        // The array order is the order the steps are handed to OperationList: metadata first, then
        // collection entitlements, then product ids, then article entitlements.
        return new OperationListItem[] { articleRefresh, refreshCollectionEntitlements, refreshArticleProductIds,
                refreshArticleEntitlements };
    }

    @Override
    public String getThreadDescription() {
        // Labels the running thread with the article id.
        return _article.getId();
    }
}
