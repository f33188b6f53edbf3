/*
 * Produces model objects, returning the stored row when the database already holds one matching
 * the descriptor and otherwise building a new object, injecting it from the application
 * ObjectGraph and then calling postConstruct. Most getOrCreate methods hold a per-type factory
 * lock across the whole lookup-then-create sequence and nest the model class's DATABASE_LOCK
 * around the DAO query alone. Lookups key on selfHref, except publications and card templates
 * without a ";version=" marker, which take the newest matching row, and join rows or tiles, which
 * key on their parent objects. SQL errors during lookup are logged or ignored and treated as a
 * miss. Paged chunks are the only objects this class persists itself.
 */
package com.adobe.ayv.model.factory;

import com.adobe.ayv.articlemodel.TileData;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.Entitlement;
import com.adobe.ayv.entitlement.EntitlementDescriptor;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Banner;
import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.CollectionChunks;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.Entity;
import com.adobe.ayv.model.Layout;
import com.adobe.ayv.model.PagedChunk;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.SharedResource;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.joins.ArticleSharedResource;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.joins.LayoutCardTemplate;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.model.vo.BannerDescriptor;
import com.adobe.ayv.model.vo.CardTemplateDescriptor;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.model.vo.ElementsDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.model.vo.LayoutDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;
import com.adobe.ayv.model.vo.PublicationDescriptor;
import com.adobe.ayv.model.vo.Resource;
import com.adobe.ayv.model.vo.SharedResourceDescriptor;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EntityFactory {

    /**
     * Graph used to inject every object built here; it is filled by field injection after
     * construction, not by the constructor.
     */
    @Inject
    ObjectGraph _applicationGraph;

    /**
     * Supplies the project id and publication href used for the shell publication and for the
     * newest-publication lookup.
     */
    @Inject
    SettingsService _settingsService;
    
    /**
     * Monitors private to this factory, one per built type; most wrap a getOrCreate lookup plus
     * creation, while _publicationLock covers only createPublication and _collectionElementLock
     * only the sideloading element builder.
     */
    private final Object _articleLock = new Object();
    private final Object _bannerLock = new Object();
    private final Object _cardLock = new Object();
    private final Object _layoutCardTemplateLock = new Object();
    private final Object _collectionLock = new Object();
    private final Object _collectionElementLock = new Object();
    private final Object _layoutLock = new Object(); 
    private final Object _publicationLock = new Object();
    private final Object _tileLock = new Object();
    private final Object _sharedResourceLock = new Object();
    private final Object _articleSharedResourceLock = new Object();

    /**
     * Empty on purpose; the Dagger adapter sets the injected fields once this returns.
     */
    @Inject
    public EntityFactory() {
    }

    /**
     * Dispatches on the descriptor's runtime type to the matching getOrCreate method; null or any
     * descriptor outside these five types yields null.
     */
    public Entity<?> getOrCreateEntity(EntityDescriptor desc) {
        return desc instanceof PublicationDescriptor ? getOrCreatePublication((PublicationDescriptor) desc)
             : desc instanceof ArticleDescriptor ? getOrCreateArticle((ArticleDescriptor) desc)
             : desc instanceof CollectionDescriptor ? getOrCreateCollection((CollectionDescriptor) desc)
             : desc instanceof LayoutDescriptor ? getOrCreateLayout((LayoutDescriptor) desc)
             : desc instanceof CardTemplateDescriptor ? getOrCreateCardTemplate((CardTemplateDescriptor) desc)
             : null;
    }

    /**
     * Tests only whether a row with selfHref as its id exists, without the newest-version query
     * that getOrCreatePublication and getOrCreateCardTemplate use for unversioned hrefs.
     */
    public boolean hasEntity(EntityDescriptor desc) {
        try {
            if (desc instanceof PublicationDescriptor) {
                // Each branch holds only that model's DATABASE_LOCK, not the factory's per-type
                // locks.
                synchronized (Publication.DATABASE_LOCK) {
                    return Publication.getDao().idExists(desc.selfHref);
                }
            } else if (desc instanceof ArticleDescriptor) {
                synchronized (Article.DATABASE_LOCK) {
                    return Article.getDao().idExists(desc.selfHref);
                }
            } else if (desc instanceof CollectionDescriptor) {
                synchronized (Collection.DATABASE_LOCK) {
                    return Collection.getDao().idExists(desc.selfHref);
                }
            } else if (desc instanceof LayoutDescriptor) {
                synchronized (Layout.DATABASE_LOCK) {
                    return Layout.getDao().idExists(desc.selfHref);
                }
            } else if (desc instanceof CardTemplateDescriptor) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    return CardTemplate.getDao().idExists(desc.selfHref);
                }
            }
        } catch (SQLException e) {
            // A failed query is logged and falls through to false, the same answer as a missing
            // row or an unsupported descriptor type.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to request Entity for the database");
        }

        return false;
    }

    /**
     * Builds a shell descriptor flagged isShell whose self link, selfHref, name and publicationId
     * all come from settings; if the configured href has no ";version=" marker, the overload
     * returns the newest stored publication for the project, so the shell is built only when none
     * is stored.
     */
    public Publication getOrCreatePublication() {
        PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
        shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();
        LinkDescriptor ld = new LinkDescriptor();
        ld.name = "self";
        ld.href = _settingsService.getPublicationHref();
        // Links are keyed by their name, so the self link is found under "self".
        shellPublicationDescriptor.links.put(ld.name, ld);
        shellPublicationDescriptor.isShell = true;
        shellPublicationDescriptor.name = _settingsService.getProjectId();
        shellPublicationDescriptor.publicationId = _settingsService.getProjectId();
        shellPublicationDescriptor.selfHref = _settingsService.getPublicationHref();
        return getOrCreatePublication(shellPublicationDescriptor);
    }
    
    public Publication getOrCreatePublication(PublicationDescriptor desc) {
        Publication publication = null;

        // A versioned href such as ".../pub;version=3" names one exact row; any other href falls
        // to the newest row for the configured project.
        if (desc.selfHref.contains(";version=")) 
        {
            synchronized (Publication.DATABASE_LOCK) {
                try {
                    publication = Publication.getDao().queryForId(desc.selfHref);
                } catch (SQLException e) {}
            }
        }
        else
        {
            // Filters by the configured project id, not by desc.publicationId, so any unversioned
            // descriptor resolves to this project's newest publication.
            String publicationId = _settingsService.getProjectId();
            synchronized (Publication.DATABASE_LOCK) {
                try {
                    // Sorts by modified descending, then published descending, so the most
                    // recently changed row comes first; queryForFirst gives null when nothing
                    // matches.
                    publication = Publication.getDao()
                        .queryBuilder()
                        .orderBy("modified", false)
                        .orderBy("published", false)
                        .where().eq("publicationId", publicationId)
                        .queryForFirst();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Publication from database");
                }
            }
        }

        // A null from either branch, including one left by the ignored SQL error in the versioned
        // branch, leads to a fresh object built from the descriptor.
        if (publication == null) {
            publication = createPublication(desc);
        }

        return publication;
    }

    /**
     * Injection runs before postConstruct, so injected fields are already set when postConstruct
     * runs; every create method below keeps the same order.
     */
    private Publication createPublication(PublicationDescriptor publicationDescriptor) {
        synchronized (_publicationLock) {
            Publication newPublication = new Publication(publicationDescriptor);
            _applicationGraph.inject(newPublication);
            newPublication.postConstruct();
            return newPublication;
        }
    }

    private Article createArticle(ArticleDescriptor articleDescriptor) {
        Article newArticle = new Article(articleDescriptor);
        _applicationGraph.inject(newArticle);
        newArticle.postConstruct();
        return newArticle;
    }

    /**
     * Sideloaded articles skip the database and are always built anew; others are read by
     * selfHref, with an SQL error treated as a miss.
     */
    public Article getOrCreateArticle(ArticleDescriptor articleDescriptor) {
        // _articleLock spans both lookup and creation, so concurrent calls queue here, while
        // Article.DATABASE_LOCK is held only during the query.
        synchronized (_articleLock) {
            Article article = null;
            
            if (!articleDescriptor.isSideloaded) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        article = Article.getDao().queryForId(articleDescriptor.selfHref);
                    } catch (SQLException e) {}
                }
            }
            
            if (article == null) {
                article = createArticle(articleDescriptor);
            }
            
            return article;
        }
    }

    private Collection createCollection(CollectionDescriptor collectionDescriptor) {
        Collection newCollection = new Collection(collectionDescriptor);
        _applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }

    /**
     * Same flow as getOrCreateArticle: a sideloaded collection is always new, others come from the
     * row whose id equals selfHref.
     */
    public Collection getOrCreateCollection(CollectionDescriptor collectionDescriptor) {
        synchronized (_collectionLock) {
            Collection collection = null;
            
            if (!collectionDescriptor.isSideloaded) {
                synchronized (Collection.DATABASE_LOCK) {
                    try {
                        collection = Collection.getDao().queryForId(collectionDescriptor.selfHref);
                    } catch (SQLException e) {}
                }
            }
            
            if (collection == null) {
                collection = createCollection(collectionDescriptor);
            }
            
            return collection;
        }
    }

    private Banner createBanner(BannerDescriptor bannerDescriptor) {
        Banner newBanner = new Banner(bannerDescriptor);
        _applicationGraph.inject(newBanner);
        newBanner.postConstruct();
        return newBanner;
    }

    /**
     * Unlike articles and collections, banners have no sideload bypass and are always looked up by
     * selfHref first.
     */
    public Banner getOrCreateBanner(BannerDescriptor bannerDescriptor) {
        synchronized (_bannerLock) {
            Banner banner = null;
            synchronized (Banner.DATABASE_LOCK) {
                try {
                    banner = Banner.getDao().queryForId(bannerDescriptor.selfHref);
                } catch (SQLException e) {}
            }
            if (banner == null) {
                banner = createBanner(bannerDescriptor);
            }
            return banner;
        }
    }

    private Layout createLayout(LayoutDescriptor layoutDescriptor) {
        Layout newLayout = new Layout(layoutDescriptor);
        _applicationGraph.inject(newLayout);
        newLayout.postConstruct();
        return newLayout;
    }

    /**
     * Looks up the exact selfHref even when it carries no version marker, unlike card templates,
     * which fall back to the newest row by entity id.
     */
    public Layout getOrCreateLayout(LayoutDescriptor layoutDescriptor) {
        synchronized (_layoutLock) {
            Layout layout = null;
            
            synchronized (Layout.DATABASE_LOCK) {
                try {
                    layout = Layout.getDao().queryForId(layoutDescriptor.selfHref);
                } catch (SQLException e) {}
            }
            
            if (layout == null) {
                layout = createLayout(layoutDescriptor);
            }
            
            return layout;
        }
    }
    
    /**
     * Keyed on selfHref like banners; the query runs under SharedResource.DATABASE_LOCK nested
     * inside _sharedResourceLock.
     */
    public SharedResource getOrCreateSharedResource(SharedResourceDescriptor sharedResourceDescriptor) {
        synchronized (_sharedResourceLock) {
            SharedResource sharedResource = null;
            
            synchronized (SharedResource.DATABASE_LOCK) {
                try {
                    sharedResource = SharedResource.getDao().queryForId(sharedResourceDescriptor.selfHref);
                } catch (SQLException e) {}
            }
            
            if (sharedResource == null) {
                sharedResource = createSharedResource(sharedResourceDescriptor);
            }
            
            return sharedResource;
        }
    }
    
    private SharedResource createSharedResource(SharedResourceDescriptor sharedResourceDescriptor) {
        SharedResource newSharedResource = new SharedResource(sharedResourceDescriptor);
        _applicationGraph.inject(newSharedResource);
        newSharedResource.postConstruct();
        return newSharedResource;
    }
    
    /**
     * Builds a new join object linking an article, one of its resources and the shared resource on
     * every call, with no lookup and no lock.
     */
    public ArticleSharedResource createArticleSharedResource(Article article, Resource resource, SharedResource sharedResource) {
        ArticleSharedResource articleSharedResource = new ArticleSharedResource(article, resource, sharedResource);
        _applicationGraph.inject(articleSharedResource);
        articleSharedResource.postConstruct();
        return articleSharedResource;
    }

    /**
     * Builds a new element placing contentElement at chunkIndex within chunk chunkId, with its
     * sort value and card template and true as the last constructor argument; no lookup or lock is
     * involved.
     */
    public CollectionElement createCollectionElement(Collection collection,
            ContentElement<?> contentElement, int chunkId, int chunkIndex, String sortValue, CardTemplate cardTemplate) {
        CollectionElement collectionElement = new CollectionElement(collection,
                contentElement, chunkId, chunkIndex, sortValue, cardTemplate, true);
        _applicationGraph.inject(collectionElement);
        collectionElement.postConstruct();
        return collectionElement;
    }
    
    /**
     * Same construction under _collectionElementLock, but with a null sort value and card template
     * and false as the last argument.
     */
    public CollectionElement createCollectionElementForSideloading(Collection collection,
            ContentElement<?> contentElement, int chunkId, int chunkIndex) {
        synchronized (_collectionElementLock) {
            CollectionElement collectionElement = new CollectionElement(collection,
                    contentElement, chunkId, chunkIndex, null, null, false);
            _applicationGraph.inject(collectionElement);
            collectionElement.postConstruct();
            return collectionElement;
        }
    }
    
    private CardTemplate createCardTemplate(CardTemplateDescriptor desc) {
        CardTemplate cardTemplate = new CardTemplate(desc);
        _applicationGraph.inject(cardTemplate);
        cardTemplate.postConstruct();
        return cardTemplate;
    }

    /**
     * An href without ";version=" resolves to the newest template sharing desc.entityId, ordered
     * by modified then published, both descending; a versioned href must match a row id exactly.
     */
    public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor desc) {
        synchronized (_cardLock) {
            CardTemplate cardTemplate = null;
            
            synchronized (CardTemplate.DATABASE_LOCK) {
                try {
                    if (!desc.selfHref.contains(";version=")) {
                        cardTemplate = CardTemplate
                                .getDao()
                                .queryBuilder()
                                .orderBy("modified", false)
                                .orderBy("published", false)
                                .where().eq("entityId", desc.entityId)
                                .queryForFirst();
                    } else {
                        cardTemplate = CardTemplate.getDao().queryForId(desc.selfHref);
                    }
                } catch (SQLException e) {}
            }
            
            if (cardTemplate == null) {
                cardTemplate = createCardTemplate(desc);
            }
            
            return cardTemplate;
        }
    }

    private LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate template) {
        LayoutCardTemplate newLayoutCardTemplate = new LayoutCardTemplate(layout, template);
        _applicationGraph.inject(newLayoutCardTemplate);
        newLayoutCardTemplate.postConstruct();
        return newLayoutCardTemplate;
    }

    /**
     * Finds the join row whose layoutId and cardTemplateId columns match the given layout and
     * template; a miss or an ignored SQL error creates a new join object.
     */
    public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate template) {
        synchronized (_layoutCardTemplateLock) {
            LayoutCardTemplate layoutCardTemplate = null;
            
            synchronized (LayoutCardTemplate.DATABASE_LOCK) {
                try {
                    layoutCardTemplate = LayoutCardTemplate.getDao().queryBuilder()
                            .where()
                            .eq("layoutId", layout)
                            .and()
                            .eq("cardTemplateId", template)
                            .queryForFirst();
                } catch (SQLException e) {}
            }
            if (layoutCardTemplate == null) {
                layoutCardTemplate = createLayoutCardTemplate(layout, template);
            }
            
            return layoutCardTemplate;
        }
    }

    private Tile createTile(TileData tileData, Article article) {
        Tile newTile = new Tile(tileData, article);
        _applicationGraph.inject(newTile);
        newTile.postConstruct();
        return newTile;
    }

    /**
     * Identifies a tile by its article plus tileData.index, so asking for index 2 of an article
     * returns the stored tile at index 2 if one exists, otherwise a new tile.
     */
    public Tile getOrCreateTile(TileData tileData, Article article) {
        synchronized (_tileLock) {
            Tile tile = null;
            
            synchronized (Tile.DATABASE_LOCK) {
                try {
                    tile = Tile.getDao().queryBuilder()
                            .where()
                            .eq("articleId", article )
                            .and()
                            .eq("index", tileData.index)
                            .queryForFirst();
                } catch (SQLException e) {}
            }
            if (tile == null) {
                tile = createTile(tileData, article);
            }
            
            return tile;
        }
    }

    /**
     * Injects the new object but, unlike the other builders, does not call postConstruct; no lock
     * is taken.
     */
    public CollectionChunks createCollectionChunks(Collection collection) {
        CollectionChunks chunks = new CollectionChunks(collection);
        _applicationGraph.inject(chunks);
        return chunks;
    }

    /**
     * Builds a chunk with the true flag, injects it, runs postConstruct and persists it at once; a
     * persist failure is only logged and the unsaved chunk is still returned.
     */
    private PagedChunk createSignalingChunk(CollectionChunks chunks) {
        PagedChunk chunk = new PagedChunk(chunks, true);
        _applicationGraph.inject(chunk);
        chunk.postConstruct();
        try {
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed.");
        } 
        return chunk;
    }

    /**
     * init runs after the helper's persist, and this overload does not persist again afterwards.
     */
    public PagedChunk createSignalingChunk(CollectionChunks chunks, ElementsDescriptor desc) {
        PagedChunk chunk = createSignalingChunk(chunks);
        chunk.init(desc);
        return chunk;
    }

    /**
     * Persists twice: once in the helper before init, then again after init(elements); each
     * failure is logged and the chunk is still returned.
     */
    public PagedChunk createSignalingChunk(CollectionChunks chunks, List<CollectionElement> elements) {
        PagedChunk chunk = createSignalingChunk(chunks);
        chunk.init(elements);
        try {
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed.");
        } 
        return chunk;
    }
    
    /**
     * Injects then runs postConstruct, the same order as the entity builders.
     */
    public Entitlement createEntitlement(EntitlementDescriptor entitlementDescriptor) {
        Entitlement entitlement = new Entitlement(entitlementDescriptor);
        _applicationGraph.inject(entitlement);
        entitlement.postConstruct();
        return entitlement;
    }
    
    /**
     * Builds an Entitlement from a null descriptor and injects it but skips postConstruct, unlike
     * createEntitlement.
     */
    public Entitlement createNonEntitlement() {
        Entitlement entitlement = new Entitlement(null);
        _applicationGraph.inject(entitlement);
        return entitlement;
    }
}
