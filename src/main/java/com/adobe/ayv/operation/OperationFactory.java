/*
 * Builds each kind of background operation the app runs: sign-in and sign-out, manifest and
 * article download and parsing, tile and shared-resource downloads, refresh and update checks,
 * collection loading, purges, and entitlement, offer and purchase work. Every create method
 * follows the same order. It constructs the operation with its arguments and, for some operations,
 * collaborators this factory holds; injects it through the application ObjectGraph; calls
 * postConstruct; and sets its owner, which is mostly the model object the work concerns. Dagger
 * fills this factory's fields once, so every operation given a collaborator by constructor gets
 * the same instance.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.articlemodel.parser.ArticleManifestXmlReader;
import com.adobe.ayv.articlemodel.parser.ArticleXmlReader;
import com.adobe.ayv.articlemodel.parser.FolioXmlReader;
import com.adobe.ayv.articlemodel.parser.ManifestJsonReader;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.collectionview.controller.ArticleViewUtils;
import com.adobe.ayv.collectionview.controller.LoadAt;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.downloadmanager.DpsDownloadManager;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.Entity;
import com.adobe.ayv.model.Layout;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.Purgeable;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.joins.ArticleSharedResource;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.article.ArticleDownloadAndParseOperation;
import com.adobe.ayv.operation.article.ArticleDownloadAndParseOperationBucket;
import com.adobe.ayv.operation.article.ArticleDownloadAndParseOperationList;
import com.adobe.ayv.operation.article.ArticlePreDownloadOperation;
import com.adobe.ayv.operation.article.ArticleSharedResourcesDownloadOperationList;
import com.adobe.ayv.operation.article.ArticleUpdateOperationList;
import com.adobe.ayv.operation.article.ManifestJsonDownloadOperation;
import com.adobe.ayv.operation.article.ManifestJsonParseOperation;
import com.adobe.ayv.operation.article.ManifestXmlDownloadOperation;
import com.adobe.ayv.operation.article.ManifestXmlParseOperation;
import com.adobe.ayv.operation.article.RefreshProductIdsOperation;
import com.adobe.ayv.operation.article.SetArticleSharedResourcesOperation;
import com.adobe.ayv.operation.article.SharedResourceDownloadOperation;
import com.adobe.ayv.operation.article.SharedResourceDownloadOperationList;
import com.adobe.ayv.operation.article.SharedResourceJsonDownloadOperation;
import com.adobe.ayv.operation.article.SharedResourceJsonParseOperation;
import com.adobe.ayv.operation.article.SharedResourcesDownloadOperationBucket;
import com.adobe.ayv.operation.article.TileDownloadOperation;
import com.adobe.ayv.operation.article.TileSetDownloadedOperation;
import com.adobe.ayv.operation.purge.AbstractPurgeOperation;
import com.adobe.ayv.operation.purge.ArticlePurgeOperation;
import com.adobe.ayv.operation.purge.SharedResourcePurgeOperation;
import com.adobe.ayv.operation.purge.UpdateAccessedTimeOperation;
import com.adobe.ayv.operation.refresh.CollectionRefreshOperation;
import com.adobe.ayv.operation.refresh.EntityRefreshOperation;
import com.adobe.ayv.operation.refresh.LayoutRefreshOperation;
import com.adobe.ayv.operation.update.CollectionUpdateCheckOperation;
import com.adobe.ayv.operation.update.EntityUpdateCheckOperation;
import com.adobe.ayv.operation.update.PublicationUpdateCheckOperation;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk;
import com.adobe.ayv.utils.DatabaseUtils;
import com.adobe.ayv.utils.DpsActivity;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.PreferencesService;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.adobe.ayv.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope means one factory per graph, so the fields below are set once and then only read
 * by the create methods.
 */
@Singleton
public class OperationFactory {

    /**
     * The graph used to field-inject each new operation. Operations whose constructors take only
     * model objects, such as the refresh and update-check ones, get no collaborators from this
     * factory except through this injection.
     */
    @Inject
    ObjectGraph _applicationGraph;
    /**
     * Passed, together with ThreadUtils and SettingsService, to each operation constructor here
     * that takes a download manager: the manifest, article, tile and shared-resource download
     * operations.
     */
    @Inject
    DpsDownloadManager _downloadManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    FileUtils _fileUtils;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    ArticleXmlReader _articleXmlReader;
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    ArticleManifestXmlReader _manifestXmlReader;
    /**
     * Shared by two operations: the article manifest JSON parse and the shared-resource JSON
     * parse.
     */
    @Inject
    ManifestJsonReader _manifestJsonReader;
    /**
     * Only the tile download and the two shared-resource download operations receive this
     * executor.
     */
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SettingsService _settingsService;
    /**
     * Only the article download-and-parse operation list receives the preferences service.
     */
    @Inject
    PreferencesService _preferencesService;
    /**
     * Only the manifest XML parse operation receives the database helper.
     */
    @Inject
    DatabaseUtils _databaseUtils;
    @Inject
    ArticleViewUtils _articleViewUtils;

    @Inject
    public OperationFactory() {
    }

    /**
     * The user name, email and serial number go to the constructor unchanged. The owner is the
     * authentication model rather than a content object, and it is set with the one-argument form
     * of setOwner.
     */
    public SignInOperation createSignIn(AuthenticationModel authenticationModel, String userToAuthenticateName, String userToAuthenticateEmail, String serialNumber) {
        SignInOperation signInOperation = new SignInOperation(userToAuthenticateName, userToAuthenticateEmail, serialNumber);

        // Injection comes before postConstruct so that the operation's injected fields are already
        // assigned when postConstruct runs; every create method below keeps this order.
        _applicationGraph.inject(signInOperation);

        signInOperation.postConstruct();
        signInOperation.setOwner(authenticationModel);
        return signInOperation;
    }

    /**
     * Follows the sign-in path without credentials; the owner is again the authentication model,
     * set with the one-argument setOwner.
     */
    public SignOutOperation createSignOut(AuthenticationModel authenticationModel) {
        SignOutOperation signOutOperation = new SignOutOperation();

        _applicationGraph.inject(signOutOperation);

        signOutOperation.postConstruct();
        signOutOperation.setOwner(authenticationModel);
        return signOutOperation;
    }

    /**
     * Receives the file, database and stream helpers and the manifest XML reader; this is the only
     * operation built here that gets DatabaseUtils.
     */
    public ManifestXmlParseOperation createManifestXmlParse(Article article) {
        ManifestXmlParseOperation manifestXmlParseOperation = new ManifestXmlParseOperation(article, _fileUtils, _databaseUtils,
                _streamFactory, _manifestXmlReader);

        _applicationGraph.inject(manifestXmlParseOperation);

        manifestXmlParseOperation.postConstruct();
        manifestXmlParseOperation.setOwner(article, true);
        return manifestXmlParseOperation;
    }

    /**
     * If the constructor throws IOException, the later steps never run and the caller gets the
     * exception instead of an operation. The collection goes to the constructor, but only the
     * article becomes the owner.
     */
    public ManifestXmlDownloadOperation createManifestXmlDownload(Article article, Collection collection) throws IOException {
        ManifestXmlDownloadOperation manifestXmlDownloadOperation = new ManifestXmlDownloadOperation(article, collection, _downloadManager,
                _threadUtils, _settingsService);

        _applicationGraph.inject(manifestXmlDownloadOperation);

        manifestXmlDownloadOperation.postConstruct();
        manifestXmlDownloadOperation.setOwner(article, true);
        return manifestXmlDownloadOperation;
    }

    /**
     * The progress listener goes to the constructor along with the download manager, thread
     * utilities and settings; the article is the owner.
     */
    public ArticlePreDownloadOperation createArticlePreDownload(Article article, FileListDownloadOperation.DownloadTaskProgressListener downloadProgressListener) throws IOException {
        ArticlePreDownloadOperation articlePreDownloadOperation = new ArticlePreDownloadOperation(article, downloadProgressListener, _downloadManager,
                _threadUtils, _settingsService);

        _applicationGraph.inject(articlePreDownloadOperation);

        articlePreDownloadOperation.postConstruct();
        articlePreDownloadOperation.setOwner(article, true);
        return articlePreDownloadOperation;
    }

    /**
     * Receives more collaborators than any other operation here: the download trio, the file and
     * stream helpers, both the article and folio XML readers, and the article view utilities.
     */
    public ArticleDownloadAndParseOperation createArticleDownloadAndParse(Article article, FileListDownloadOperation.DownloadTaskProgressListener downloadProgressListener) throws IOException {
        ArticleDownloadAndParseOperation articleDownloadAndParseOperation = new ArticleDownloadAndParseOperation(article, downloadProgressListener, _downloadManager,
                _threadUtils, _settingsService, _fileUtils, _streamFactory, _articleXmlReader, _folioXmlReader, _articleViewUtils);

        _applicationGraph.inject(articleDownloadAndParseOperation);

        articleDownloadAndParseOperation.postConstruct();
        articleDownloadAndParseOperation.setOwner(article, true);
        return articleDownloadAndParseOperation;
    }

    /**
     * Both the article and the tile go to the constructor, but the tile, not the article, becomes
     * the owner.
     */
    public TileSetDownloadedOperation createTileSetDownloadedOperation(Article article, Tile tile) {
        TileSetDownloadedOperation tileSetDownloadedOperation = new TileSetDownloadedOperation(article, tile);

        _applicationGraph.inject(tileSetDownloadedOperation);

        tileSetDownloadedOperation.postConstruct();
        tileSetDownloadedOperation.setOwner(tile, true);
        return tileSetDownloadedOperation;
    }

    /**
     * Also owned by the tile. Unlike the article download operations, it additionally receives the
     * background executor.
     */
    public TileDownloadOperation createTileDownload(Article article, Tile tile, FileListDownloadOperation.DownloadTaskProgressListener downloadProgressListener) throws IOException {
        TileDownloadOperation tileDownloadOperation = new TileDownloadOperation(article, tile, downloadProgressListener, _downloadManager, _threadUtils, _executor, _settingsService);

        _applicationGraph.inject(tileDownloadOperation);

        tileDownloadOperation.postConstruct();
        tileDownloadOperation.setOwner(tile, true);
        return tileDownloadOperation;
    }

    /**
     * Accepts an entity of any type parameter; only the entity itself goes to the constructor.
     */
    public EntityRefreshOperation createEntityRefreshOperation(Entity<?> entity) {
        EntityRefreshOperation entityRefreshOperation = new EntityRefreshOperation(entity);

        _applicationGraph.inject(entityRefreshOperation);

        entityRefreshOperation.postConstruct();
        entityRefreshOperation.setOwner(entity, true);
        return entityRefreshOperation;
    }

    /**
     * Only the collection goes to the constructor, and it is also the owner.
     */
    public CollectionRefreshOperation createCollectionRefreshOperation(Collection collection) {
        CollectionRefreshOperation collectionRefreshOperation = new CollectionRefreshOperation(collection);

        _applicationGraph.inject(collectionRefreshOperation);

        collectionRefreshOperation.postConstruct();
        collectionRefreshOperation.setOwner(collection, true);
        return collectionRefreshOperation;
    }

    /**
     * Only the layout goes to the constructor, and it is also the owner.
     */
    public LayoutRefreshOperation createLayoutRefreshOperation(Layout layout) {
        LayoutRefreshOperation layoutRefreshOperation = new LayoutRefreshOperation(layout);

        _applicationGraph.inject(layoutRefreshOperation);

        layoutRefreshOperation.postConstruct();
        layoutRefreshOperation.setOwner(layout, true);
        return layoutRefreshOperation;
    }

    /**
     * Only the entity goes to the constructor, and it is also the owner.
     */
    public EntityUpdateCheckOperation createEntityUpdateCheckOperation(Entity<?> entity) {
        EntityUpdateCheckOperation entityUpdateCheckOperation = new EntityUpdateCheckOperation(entity);

        _applicationGraph.inject(entityUpdateCheckOperation);

        entityUpdateCheckOperation.postConstruct();
        entityUpdateCheckOperation.setOwner(entity, true);
        return entityUpdateCheckOperation;
    }

    /**
     * Only the publication goes to the constructor, and it is also the owner.
     */
    public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(Publication publication) {
        PublicationUpdateCheckOperation publicationUpdateCheckOperation = new PublicationUpdateCheckOperation(publication);

        _applicationGraph.inject(publicationUpdateCheckOperation);

        publicationUpdateCheckOperation.postConstruct();
        publicationUpdateCheckOperation.setOwner(publication, true);
        return publicationUpdateCheckOperation;
    }

    /**
     * The isTopLevelCollection flag is passed through unchanged; this factory does not derive it.
     */
    public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(Collection collection, boolean isTopLevelCollection) {
        CollectionUpdateCheckOperation collectionUpdateCheckOperation = new CollectionUpdateCheckOperation(collection, isTopLevelCollection);

        _applicationGraph.inject(collectionUpdateCheckOperation);

        collectionUpdateCheckOperation.postConstruct();
        collectionUpdateCheckOperation.setOwner(collection, true);
        return collectionUpdateCheckOperation;
    }

    /**
     * The owner is the paged chunk itself rather than a collection; the load-more option is passed
     * through unchanged.
     */
    public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(ISignalingPagedChunk pagedChunk, ISignalingPagedChunk.LoadMoreOption loadMoreOptions) {
        CollectionLoadMoreElementsOperation collectionLoadMoreElementsOperation = new CollectionLoadMoreElementsOperation(pagedChunk, loadMoreOptions);

        _applicationGraph.inject(collectionLoadMoreElementsOperation);

        collectionLoadMoreElementsOperation.postConstruct();
        collectionLoadMoreElementsOperation.setOwner(pagedChunk, true);
        return collectionLoadMoreElementsOperation;
    }

    /**
     * The LoadAt value is passed through unchanged, and the collection is the owner.
     */
    public CollectionLoadElementsOperation createCollectionLoadElementsOperation(Collection collection, LoadAt loadAt) {
        CollectionLoadElementsOperation collectionLoadElementsOperation = new CollectionLoadElementsOperation(collection, loadAt);

        _applicationGraph.inject(collectionLoadElementsOperation);

        collectionLoadElementsOperation.postConstruct();
        collectionLoadElementsOperation.setOwner(collection, true);
        return collectionLoadElementsOperation;
    }

    /**
     * Returns the general OperationList type. The owner is set with the one-argument setOwner, as
     * it is for every list and bucket this factory builds.
     */
    public OperationList createArticleUpdateOperationList(Article article, Collection collection) {
        ArticleUpdateOperationList articleUpdateOperationList = new ArticleUpdateOperationList(article, collection);

        _applicationGraph.inject(articleUpdateOperationList);

        articleUpdateOperationList.postConstruct();
        articleUpdateOperationList.setOwner(article);
        return articleUpdateOperationList;
    }

    /**
     * The constructor takes the collection element first and the article second, the reverse of
     * this method's parameter order.
     */
    public OperationBucket createArticleDownloadAndParseOperationBucket(Article article, CollectionElement collectionElement) {
        ArticleDownloadAndParseOperationBucket articleDownloadAndParseOperationBucket = new ArticleDownloadAndParseOperationBucket(collectionElement, article);

        _applicationGraph.inject(articleDownloadAndParseOperationBucket);

        articleDownloadAndParseOperationBucket.postConstruct();
        articleDownloadAndParseOperationBucket.setOwner(article);
        return articleDownloadAndParseOperationBucket;
    }

    /**
     * Besides its inputs, the list receives the preferences service and this factory instance
     * itself.
     */
    public OperationList createArticleDownloadAndParseOperationList(Article article, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        ArticleDownloadAndParseOperationList articleUpdateOperationList = new ArticleDownloadAndParseOperationList(article,
                collectionElement, progressListener, _preferencesService, this);

        _applicationGraph.inject(articleUpdateOperationList);

        articleUpdateOperationList.postConstruct();
        articleUpdateOperationList.setOwner(article);
        return articleUpdateOperationList;
    }

    /**
     * Chooses the purge class by the runtime type of purgeable. Article is tested first and gets
     * ArticlePurgeOperation; SharedResource gets SharedResourcePurgeOperation. Any other Purgeable
     * throws IllegalArgumentException naming its simple class name, so no operation is created,
     * injected or owned.
     */
    public AbstractPurgeOperation createPurgeOperation(Purgeable purgeable) {
        AbstractPurgeOperation operation;
        // A null purgeable fails both instanceof tests and reaches getClass in the else branch,
        // which throws NullPointerException rather than IllegalArgumentException.
        if (purgeable instanceof Article)
            operation = new ArticlePurgeOperation((Article) purgeable);
        else if (purgeable instanceof SharedResource)
            operation = new SharedResourcePurgeOperation((SharedResource) purgeable);
        else
            throw new IllegalArgumentException("Unhandled purgeable type " + purgeable.getClass().getSimpleName());

        _applicationGraph.inject(operation);

        operation.postConstruct();
        operation.setOwner(purgeable, true);
        return operation;
    }

    /**
     * Passes the accessed time through unchanged; this factory neither checks nor converts it.
     */
    public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable purgeable, long accessedTime) {
        UpdateAccessedTimeOperation updateAccessedTimeOperation = new UpdateAccessedTimeOperation(purgeable, accessedTime);

        _applicationGraph.inject(updateAccessedTimeOperation);

        updateAccessedTimeOperation.postConstruct();
        updateAccessedTimeOperation.setOwner(purgeable, true);
        return updateAccessedTimeOperation;
    }

    /**
     * Only the content element goes to the constructor, and it is also the owner, set with the
     * two-argument form.
     */
    public RefreshEntitlementsOperation createRefreshEntitlementsOperation(ContentElement<?> contentElement) {
        RefreshEntitlementsOperation refreshEntitlementsOperation = new RefreshEntitlementsOperation(contentElement);

        _applicationGraph.inject(refreshEntitlementsOperation);

        refreshEntitlementsOperation.postConstruct();
        refreshEntitlementsOperation.setOwner(contentElement, true);
        return refreshEntitlementsOperation;
    }

    /**
     * Unlike the entitlement and purchase operations, this one has its owner set with the
     * one-argument setOwner.
     */
    public RefreshOffersOperation createRefreshOffersOperation(ContentElement<?> contentElement) {
        RefreshOffersOperation refreshOffersOperation = new RefreshOffersOperation(contentElement);

        _applicationGraph.inject(refreshOffersOperation);

        refreshOffersOperation.postConstruct();
        refreshOffersOperation.setOwner(contentElement);
        return refreshOffersOperation;
    }

    /**
     * The product id and the activity go to the constructor unchanged, and the content element is
     * the owner.
     */
    public PurchaseOperation createPurchaseOperation(ContentElement<?> contentElement, String productId, DpsActivity activity) {
        PurchaseOperation purchaseOperation = new PurchaseOperation(contentElement, productId, activity);

        _applicationGraph.inject(purchaseOperation);

        purchaseOperation.postConstruct();
        purchaseOperation.setOwner(contentElement, true);
        return purchaseOperation;
    }

    /**
     * Only the article goes to the constructor, and it is also the owner.
     */
    public RefreshProductIdsOperation createRefreshProductIdsOperation(Article article) {
        RefreshProductIdsOperation refreshProductIdsOperation = new RefreshProductIdsOperation(article);

        _applicationGraph.inject(refreshProductIdsOperation);

        refreshProductIdsOperation.postConstruct();
        refreshProductIdsOperation.setOwner(article, true);
        return refreshProductIdsOperation;
    }

    /**
     * The collection element and progress listener go to the constructor; the article is the
     * owner.
     */
    public OperationList createArticleSharedResourcesDownloadOperationList(Article article, CollectionElement collectionElement, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        ArticleSharedResourcesDownloadOperationList articleSharedResourcesDownloadOperationList = new ArticleSharedResourcesDownloadOperationList(article, collectionElement, progressListener);

        _applicationGraph.inject(articleSharedResourcesDownloadOperationList);

        articleSharedResourcesDownloadOperationList.postConstruct();
        articleSharedResourcesDownloadOperationList.setOwner(article);
        return articleSharedResourcesDownloadOperationList;
    }

    /**
     * Takes the same download collaborators as the manifest XML download, but its owner is set
     * with the one-argument setOwner.
     */
    public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(Article article, Collection collection) throws IOException {
        ManifestJsonDownloadOperation manifestJsonDownloadOperation = new ManifestJsonDownloadOperation(article, collection, _downloadManager,
                _threadUtils, _settingsService);

        _applicationGraph.inject(manifestJsonDownloadOperation);

        manifestJsonDownloadOperation.postConstruct();
        manifestJsonDownloadOperation.setOwner(article);
        return manifestJsonDownloadOperation;
    }

    /**
     * Unlike the manifest XML parse, this operation receives no DatabaseUtils; it uses the same
     * JSON reader instance as the shared-resource JSON parse.
     */
    public ManifestJsonParseOperation createManifestJsonParseOperation(Article article) {
        ManifestJsonParseOperation manifestJsonParseOperation = new ManifestJsonParseOperation(article, _fileUtils,
                _streamFactory, _manifestJsonReader);

        _applicationGraph.inject(manifestJsonParseOperation);

        manifestJsonParseOperation.postConstruct();
        manifestJsonParseOperation.setOwner(article);
        return manifestJsonParseOperation;
    }

    /**
     * The collection, article and listener go to the constructor in that order; the article alone
     * becomes the owner.
     */
    public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(
            Collection collection, Article article,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
        SharedResourcesDownloadOperationBucket sharedResourcesDownloadOperationBucket =
                new SharedResourcesDownloadOperationBucket(collection, article, progressListener);

        _applicationGraph.inject(sharedResourcesDownloadOperationBucket);

        sharedResourcesDownloadOperationBucket.postConstruct();
        sharedResourcesDownloadOperationBucket.setOwner(article);
        return sharedResourcesDownloadOperationBucket;
    }

    /**
     * The owner is the article-to-shared-resource join object rather than the collection or the
     * shared resource.
     */
    public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(
            Collection collection, ArticleSharedResource articleSharedResource,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener) {

        SharedResourceDownloadOperationList sharedResourceDownloadOperationList =
                new SharedResourceDownloadOperationList(collection, articleSharedResource, progressListener);

        _applicationGraph.inject(sharedResourceDownloadOperationList);

        sharedResourceDownloadOperationList.postConstruct();
        sharedResourceDownloadOperationList.setOwner(articleSharedResource);
        return sharedResourceDownloadOperationList;
    }

    /**
     * Receives the executor in addition to the download trio; the shared resource, not the
     * article, is the owner.
     */
    public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(
            Collection collection, Article article, SharedResource sharedResource) throws IOException {
        SharedResourceJsonDownloadOperation operation = new SharedResourceJsonDownloadOperation(
                collection, article, sharedResource, _downloadManager, _threadUtils, _executor, _settingsService);

        _applicationGraph.inject(operation);

        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    /**
     * Parses with the same manifest JSON reader the article manifest JSON parse uses, and the
     * shared resource is the owner.
     */
    public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(SharedResource sharedResource) {
        SharedResourceJsonParseOperation operation = new SharedResourceJsonParseOperation(sharedResource,
                _fileUtils, _streamFactory, _manifestJsonReader);

        _applicationGraph.inject(operation);

        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    /**
     * Its constructor takes the executor before the thread utilities, an argument order that
     * differs from the shared-resource JSON download.
     */
    public SharedResourceDownloadOperation createSharedResourceDownloadOperation(SharedResource sharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
        SharedResourceDownloadOperation operation = new SharedResourceDownloadOperation(sharedResource, progressListener,
                _downloadManager, _executor, _threadUtils, _settingsService);

        _applicationGraph.inject(operation);

        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    /**
     * Only the article goes to the constructor, and it is also the owner, set with the
     * two-argument form.
     */
    public SetArticleSharedResourcesOperation createSetArticleSharedResourcesOperation(Article article) {
        SetArticleSharedResourcesOperation setArticleSharedResourcesOperation = new SetArticleSharedResourcesOperation(article);

        _applicationGraph.inject(setArticleSharedResourcesOperation);

        setArticleSharedResourcesOperation.postConstruct();
        setArticleSharedResourcesOperation.setOwner(article, true);
        return setArticleSharedResourcesOperation;
    }
}
