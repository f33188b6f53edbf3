/*
 * Runs ORMLite queries and batch writes for articles, shared resources, collections, banners and
 * collection elements. Each method holds the model class's static DATABASE_LOCK for the whole
 * operation, so it serializes with any other code that locks on the same object. Queries return
 * null instead of throwing when a SQLException occurs, so callers must check for null. Batch
 * writers ignore null or empty input and run every element's persist or unpersist inside one DAO
 * callBatchTasks call. Only warnings are logged on failure. persistContentElementsInBatch splits a
 * mixed list by type and hands each part to its own batch writer.
 */
package com.adobe.ayv.utils;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Banner;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.joins.CollectionElement;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DatabaseUtils {

    @Inject
    public DatabaseUtils() {
    }

    /**
     * orderBy is passed to ORMLite as a column name, and asc picks ascending (true) or descending
     * order. Returns null if the query throws.
     */
    public List<Article> getPurgeableArticles(final String orderBy, final boolean asc) {

        List<Article> articles = null;

        synchronized (Article.DATABASE_LOCK) {
            try {
                Where whereClause = Article.getDao().queryBuilder().orderBy(orderBy, asc).where();
                // Keeps only rows whose downloadFlags value differs from the NOTHING mask, so rows
                // where that column equals NOTHING are left out.
                whereClause.ne("downloadFlags", Article.DownloadPart.NOTHING.mask);

                articles = whereClause.query();

            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableArticles failed");
            }

            // The return sits inside the synchronized block, so the lock is held until the list is
            // fully read from the database.
            return articles;
        }
    }

    public List<SharedResource> getPurgeableSharedResources(final String orderBy, final boolean asc) {

        List<SharedResource> sharedResources = null;

        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                Where whereClause = SharedResource.getDao().queryBuilder().orderBy(orderBy, asc).where();
                whereClause.ne("downloadFlags", SharedResource.DownloadPart.NOTHING.mask);

                sharedResources = whereClause.query();

            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableSharedResources failed");
            }

            return sharedResources;
        }
    }

    public List<Article> getPurgeInProgressArticles(final String orderBy, final boolean asc) {

        List<Article> articles = null;

        synchronized (Article.DATABASE_LOCK) {
            try {
                Where whereClause = Article.getDao().queryBuilder().orderBy(orderBy, asc).where();
                // Uses exact equality, so a row whose flags combine PURGE_IN_PROGRESS with any
                // other bit does not match.
                whereClause.eq("downloadFlags", Article.DownloadPart.PURGE_IN_PROGRESS.mask);

                articles = whereClause.query();

            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressArticles failed");
            }

            return articles;
        }
    }

    public List<SharedResource> getPurgeInProgressSharedResources(final String orderBy, final boolean asc) {

        List<SharedResource> sharedResources = null;

        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                Where whereClause = SharedResource.getDao().queryBuilder().orderBy(orderBy, asc).where();
                // Same exact-match rule as the article query: flags equal to PURGE_IN_PROGRESS
                // alone, compared as a whole value.
                whereClause.eq("downloadFlags", SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask);

                sharedResources = whereClause.query();

            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressSharedResources failed");
            }

            return sharedResources;
        }
    }

    /**
     * Finds articles that share entityId but have a different id, and whose downloadFlags is not
     * the NOTHING mask. Returns null on SQLException.
     */
    public List<Article> getOtherVersionArticles(final String entityId, final String articleIdExcluded) {

        List<Article> articles = null;

        synchronized (Article.DATABASE_LOCK) {
            try {
                Where whereClause = Article.getDao().queryBuilder().where();
                whereClause.eq("entityId", entityId);
                // Each and() joins the next condition to the one before it, so the final WHERE
                // clause is entityId = ? AND id <> ? AND downloadFlags <> ?.
                whereClause.and().ne("id", articleIdExcluded);
                whereClause.and().ne("downloadFlags", Article.DownloadPart.NOTHING.mask);

                articles = whereClause.query();

            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getOtherVersionArticles failed");
            }

            return articles;
        }
    }

    /**
     * Takes a LinkedList because it needs descendingIterator. Null or empty input does nothing.
     */
    public void persistCollectionElementsInBatch(LinkedList<CollectionElement> collectionElements) {

        if (collectionElements != null && !collectionElements.isEmpty()) {

            final LinkedList<CollectionElement> list = collectionElements;

            synchronized (CollectionElement.DATABASE_LOCK) {

                try {
                    // callBatchTasks lets ORMLite run all the persist calls as one batch. The
                    // first element that throws stops the loop, and the remaining elements are not
                    // persisted.
                    CollectionElement.getDao().callBatchTasks(new Callable<Object>() {

                        @Override
                        public Object call() throws SQLException {

                            // Persists from tail to head: for a list [a, b, c], c is written first
                            // and a last.
                            Iterator<CollectionElement> iterator = list.descendingIterator();
                            CollectionElement element;
                            while (iterator.hasNext()) {
                                element = iterator.next();
                                element.persist();
                            }

                            return null;
                        }
                    });
                } catch (Exception e) {
                    // Any exception, including one thrown from inside the callable, is caught and
                    // logged as a warning and is not rethrown.
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionElementsInBatch failed");
                }
            }
        }
    }

    /**
     * Unlike the persist methods, this accepts any List and walks it front to back.
     */
    public void unPersistCollectionElementsInBatch(List<CollectionElement> collectionElements) {

        if (collectionElements != null && !collectionElements.isEmpty()) {

            final List<CollectionElement> list = collectionElements;

            synchronized (CollectionElement.DATABASE_LOCK) {

                try {
                    CollectionElement.getDao().callBatchTasks(new Callable<Object>() {

                        @Override
                        public Object call() throws SQLException {

                            Iterator<CollectionElement> iterator = list.iterator();
                            CollectionElement element;
                            while (iterator.hasNext()) {
                                element = iterator.next();
                                element.unpersist();
                            }

                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionElementsInBatch failed");
                }
            }
        }
    }

    public void persistArticlesInBatch(LinkedList<Article> articles) {

        if (articles != null && !articles.isEmpty()) {

            final LinkedList<Article> list = articles;

            synchronized (Article.DATABASE_LOCK) {

                try {
                    Article.getDao().callBatchTasks(new Callable<Object>() {

                        @Override
                        public Object call() throws SQLException {

                            Iterator<Article> iterator = list.descendingIterator();
                            Article element;
                            while (iterator.hasNext()) {
                                element = iterator.next();
                                element.persist();
                            }

                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistArticlesInBatch failed");
                }
            }
        }
    }

    public void persistCollectionsInBatch(LinkedList<Collection> collections) {

        if (collections != null && !collections.isEmpty()) {

            final LinkedList<Collection> list = collections;

            synchronized (Collection.DATABASE_LOCK) {

                try {
                    Collection.getDao().callBatchTasks(new Callable<Object>() {

                        @Override
                        public Object call() throws SQLException {

                            Iterator<Collection> iterator = list.descendingIterator();
                            Collection element;
                            while (iterator.hasNext()) {
                                element = iterator.next();
                                element.persist();
                            }

                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionsInBatch failed");
                }
            }
        }
    }

    public void persistBannersInBatch(LinkedList<Banner> banners) {

        if (banners != null && !banners.isEmpty()) {

            final LinkedList<Banner> list = banners;

            synchronized (Banner.DATABASE_LOCK) {

                try {
                    Banner.getDao().callBatchTasks(new Callable<Object>() {

                        @Override
                        public Object call() throws SQLException {

                            Iterator<Banner> iterator = list.descendingIterator();
                            Banner element;
                            while (iterator.hasNext()) {
                                element = iterator.next();
                                element.persist();
                            }

                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistBannersInBatch failed");
                }
            }
        }
    }

    /**
     * Elements are grouped into articles, collections and banners, and each group goes to its own
     * batch writer. Each writer takes a different lock and runs a separate batch, so a failure in
     * one group does not undo the others.
     */
    public void persistContentElementsInBatch(List<ContentElement> contentElements) {

        if (contentElements != null && !contentElements.isEmpty()) {

            LinkedList<Article> articles = new LinkedList<>();
            LinkedList<Collection> collections = new LinkedList<>();
            LinkedList<Banner> banners = new LinkedList<>();

            for (ContentElement element : contentElements) {
                // The instanceof checks run in this order, so an element matching more than one
                // type goes to the first matching list. A null element matches none of them and
                // only triggers the warning.
                if (element instanceof Article) {
                    articles.add((Article) element);
                } else if (element instanceof Collection) {
                    collections.add((Collection) element);
                } else if (element instanceof Banner) {
                    banners.add((Banner) element);
                } else {
                    DpsLog.w(DpsLogCategory.DATABASE, "persistContentElementsInBatch unrecognized ContentElement type");
                }
            }

            // Groups with no elements are skipped by each writer's empty check. The order is
            // fixed: all articles, then collections, then banners, each group from its last
            // element to its first.
            persistArticlesInBatch(articles);
            persistCollectionsInBatch(collections);
            persistBannersInBatch(banners);
        }
    }
}
