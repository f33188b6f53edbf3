/*
 * Turns a launching Intent's extras into a LoadAt and then resolves it to the collection element,
 * publication or top-level collection to display. Database lookups go through the model DAOs under
 * each model class's DATABASE_LOCK, and SQL failures become null results. For side-loading it
 * scans directories for article folders, sorts them by URI, and builds a publication, a collection
 * and one element per article through the injected EntityFactory. The static ArticleViewUtils
 * field classifies the directories, so it must be injected before any side-loading call.
 */
package com.adobe.ayv.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.Publication;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;
import com.adobe.ayv.model.vo.PublicationDescriptor;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CollectionViewUtils {

	@Inject
	static ArticleViewUtils _articleViewUtils;

	@Inject
	BackgroundExecutor _executor;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	SettingsService _settingsService;
	@Inject
	EntitlementService _entitlementService;

	@Inject
	public CollectionViewUtils() {
	}

	/**
	 * A sideload_dir extra wins over a serialized load_at extra. With neither, or with no extras
	 * at all, this returns a top-level-content LoadAt with element id -1. It also makes sure
	 * MainApplication holds a publication, which the top-level fallback in
	 * getCollectionElementFromLoadAt relies on.
	 */
	public LoadAt getLoadAtFromIntent(Intent intent) {
		LoadAt loadAt = null;

		Bundle extras = intent.getExtras();

		if (extras != null) {
			// If activity was launched through side loading, the extra holds the side loading directory.
			Object sideLoadDir = extras.get("sideload_dir");

			if (sideLoadDir != null) {
				ArrayList<String> sideloadDirAsStringAry = new ArrayList<String>();
				sideloadDirAsStringAry.add((String) sideLoadDir);
				loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SIDELOADING, -1, null, null, null, null, null, null,
						sideloadDirAsStringAry);
			} else if (extras.containsKey("load_at")) {
				loadAt = (LoadAt) extras.getSerializable("load_at");
			}
		}

		if (loadAt == null) {
			loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, -1, null, null, null, null, null, null, null);
		}

		// Side loading should have already set the publication
		// otherwise grab the latest version from the database
		if (MainApplication.getPublication() == null) {
			// A publication is fetched only when none is set, so one installed earlier, such as
			// the side-loaded publication, is kept.
			MainApplication.setPublication(_entityFactory.getOrCreatePublication());
		}

		return loadAt;
	}

	/**
	 * Get the content for the activity from either the local database as described in the loadAt parameter or the side
	 * loading directory specified in the loadAt parameter.
	 * <p/>
	 * Note that this is a blocking method.
	 *
	 * @param loadAt
	 * @return the collection element to show, or null if it could not be resolved
	 */
	public CollectionElement getCollectionElementFromLoadAt(LoadAt loadAt) {

		// Element-id and find-element types look up a stored element, get-entity builds an empty
		// side-loaded collection, and side-loading builds a collection from directories. Top-level
		// content tries the stored id and then falls back to the publication's top-level content,
		// so it can still return null.
		LoadAt.Type loadAtType = loadAt.getType();
		CollectionElement collectionElement = null;

		if (loadAtType != LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
			int elementId = loadAt.getElementId();
			ArrayList<String> sideLoadedDirs = loadAt.getSideloadDirs();

			// Get the collection element from the local database.
			if (((loadAtType == LoadAt.Type.LOAD_VIA_ELEMENT_ID) || (loadAtType == LoadAt.Type.LOAD_VIA_FIND_ELEMENT))
					&& (elementId != -1)) {
				try {
					synchronized (CollectionElement.DATABASE_LOCK) {
						// Both element-id types need a real id; an id of -1 falls through to the
						// invalid-parameters log below. The read takes the same CollectionElement
						// lock as the other element lookups in this class.
						collectionElement = CollectionElement.getDao().queryForId(elementId);
					}

					if (collectionElement == null) {
						DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get collectionElement %d", elementId);
					}
				} catch (SQLException ex) {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW, ex, "Invalid CollectionElementId requested: %s", elementId);
				}
			} else if (loadAtType == LoadAt.Type.LOAD_VIA_GET_ENTITY) {
				// Setup a collection object
				CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
				// A random UUID serves as entity id, self href and name, so each call yields a
				// fresh collection rather than a stored one; side-loading repeats this setup
				// below.
				collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
				collectionDescriptor.entityId = UUID.randomUUID().toString();
				collectionDescriptor.selfHref = collectionDescriptor.entityId;
				collectionDescriptor.name = collectionDescriptor.entityId;
				collectionDescriptor.isSideloaded = true;

				Collection collection = _entityFactory.getOrCreateCollection(collectionDescriptor);
				ArrayList<CollectionElement> elements = new ArrayList<CollectionElement>();
				// The collection gets an empty element list, and the returned element wraps it
				// with a null parent at index 0.
				collection.setSideloadedCollectionElements(elements);

				// Create a collection element
				collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
			} else if (loadAtType == LoadAt.Type.LOAD_VIA_SIDELOADING && sideLoadedDirs != null) {
				Object sideLoadedDir = loadAt.getSideloadDirs();
				// The LoadAt's directory list is passed as an Object, so
				// getSideloadingArticlesFromExtras takes its ArrayList branch.
				List<SideloadedArticle> articlesToLoad = getSideloadingArticlesFromExtras(sideLoadedDir);

				if (articlesToLoad != null && !articlesToLoad.isEmpty()) {
					CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
					collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
					collectionDescriptor.entityId = UUID.randomUUID().toString();
					collectionDescriptor.selfHref = collectionDescriptor.entityId;
					collectionDescriptor.name = collectionDescriptor.entityId;
					collectionDescriptor.isSideloaded = true;

					// Setup a shell publication
					PublicationDescriptor publicationDescriptor = new PublicationDescriptor();
					publicationDescriptor.links = new HashMap<>();

					// Create a LinkDescriptor for self
					LinkDescriptor publicationSelfLinkDescriptor = new LinkDescriptor();
					publicationSelfLinkDescriptor.name = "self";
					publicationSelfLinkDescriptor.href = _settingsService.getPublicationHref();

					// Create a LinkDescriptor for the latest version
					LinkDescriptor publicationLatestVersionLinkDescriptor = new LinkDescriptor();
					publicationLatestVersionLinkDescriptor.name = "latestVersion";
					publicationLatestVersionLinkDescriptor.href = _settingsService.getPublicationHref();

					// Add the LinkDescriptor to the Descriptor
					publicationDescriptor.links.put(publicationSelfLinkDescriptor.name, publicationSelfLinkDescriptor);

					publicationDescriptor.isShell = false;
					publicationDescriptor.topLevelContent = new HashMap<>();
					publicationDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);

					// The publication's id and self href both come from the same settings href,
					// and its name comes from the project id.
					publicationDescriptor.name = _settingsService.getProjectId();
					publicationDescriptor.publicationId = _settingsService.getPublicationHref();
					publicationDescriptor.selfHref = _settingsService.getPublicationHref();

					// Get/Create the publication object in the database
					Publication publication = _entityFactory.getOrCreatePublication(publicationDescriptor);
					// This replaces the application's current publication, so later
					// top-level-content fallbacks resolve to this side-loaded one.
					MainApplication.setPublication(publication);

					Collection collection = _entityFactory.getOrCreateCollection(collectionDescriptor);
					ArrayList<CollectionElement> elements = new ArrayList<>();

					// Create a collection element for each side loaded article.
					for (int i = 0; i < articlesToLoad.size(); i++) {
						// Articles arrive sorted by URI, so index i follows that order; for
						// example, folders .../a and .../b get indexes 0 and 1.
						SideloadedArticle article = articlesToLoad.get(i);

						ArticleDescriptor articleDescriptor = new ArticleDescriptor();
						// The uri came from Uri.fromFile, so its path is the folder's file-system
						// path and becomes the article root.
						articleDescriptor.root = new File(article.uri.getPath());
						articleDescriptor.entityId = UUID.randomUUID().toString();
						articleDescriptor.selfHref = articleDescriptor.entityId;
						articleDescriptor.isLegacyFolioFormat = article.isLegacyFolioFormat;
						articleDescriptor.isSideloaded = true;
						articleDescriptor.links = new HashMap<>();

						LinkDescriptor manifestLinkDescriptor = new LinkDescriptor();
						// Each article points at fixed file names inside its root: manifest.xml
						// for the folio link and Article.xml for the content link.
						manifestLinkDescriptor.href = "manifest.xml";
						articleDescriptor.links.put("articleFolio", manifestLinkDescriptor);

						LinkDescriptor articleContentUrlLinkDescriptor = new LinkDescriptor();
						articleContentUrlLinkDescriptor.href = "Article.xml";
						articleDescriptor.links.put("contentUrl", articleContentUrlLinkDescriptor);

						Article newArticLe = _entityFactory.getOrCreateArticle(articleDescriptor);
						// Each article element is parented to the new collection. After the loop
						// the list is attached, and the collection itself is wrapped in a
						// parentless element, which is what the caller receives.
						CollectionElement articleCollectionElement = _entityFactory.createCollectionElementForSideloading(collection,
								newArticLe, 0, i);
						elements.add(articleCollectionElement);
					}

					collection.setSideloadedCollectionElements(elements);
					collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
				} else {
					DpsLog.e(DpsLogCategory.ARTICLE_VIEW,
							"Failed to get article list from the activity extras or from the model.");
				}
			} else {
				DpsLog.e(DpsLogCategory.ARTICLE_VIEW,
						"CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
			}
		} else {
			// Get the top level content.
			if (loadAt.getElementId() != -1) {
				try {
					synchronized (CollectionElement.DATABASE_LOCK) {

						// A stored id is tried first; a missing row or an SQL error leaves the
						// element null and triggers the fallback below.
						collectionElement = CollectionElement.getDao().queryForId(loadAt.getElementId());
						DpsLog.d(DpsLogCategory.TEMPORARY, "topLevelContent loatAt.getElementId() == (%s) id(%s) ",
								loadAt.getElementId(), collectionElement != null ? collectionElement.getId() : null);
					}
				} catch (SQLException ex) {
					DpsLog.e(DpsLogCategory.DATABASE, ex, "Invalid CollectionElementId requested: %s",
							loadAt.getElementId());
				}
			}
			// fall back to the publication's top level content
			if (collectionElement == null) {
				// This uses the publication that getLoadAtFromIntent set up. The resolved id is
				// written back into loadAt, so a later call finds the element by id directly.
				collectionElement = MainApplication.getPublication().getTopLevelContent();
				if (collectionElement != null) {
					loadAt.setElementId(collectionElement.getId());
				}
			}
		}

		return collectionElement;
	}

	/**
	 * Returns null when the LoadAt has no publication id, when no row matches, or when the query
	 * throws SQLException, which is swallowed without logging.
	 */
	public Publication getPublicationFromLoadAt(LoadAt loadAt) {
		Publication publication = null;
		String publicationId = loadAt.getPublicationId();
		if (publicationId != null) {
			synchronized (Publication.DATABASE_LOCK) {
				try {
					publication = Publication.getDao().queryForId(publicationId);
				} catch (SQLException e) {
					publication = null;
				}
			}
		}

		return publication;
	}

	/**
	 * Follows the same pattern as getPublicationFromLoadAt, keyed by the top-level collection
	 * element id under the CollectionElement lock; every miss or error gives null.
	 */
	public CollectionElement getTopLevelCollectionElementFromLoadAt(LoadAt loadAt) {

		CollectionElement collectionElement = null;
		Integer collectionElementId = loadAt.getTopLevelCollectionElementId();
		if (collectionElementId != null) {
			synchronized (CollectionElement.DATABASE_LOCK) {
				try {
					collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
				} catch (SQLException e) {
					collectionElement = null;
				}
			}
		}
		return collectionElement;
	}

	/**
	 * Looks up the top-level collection by its string id under Collection.DATABASE_LOCK, returning
	 * null for a missing id, a missing row or an SQL error.
	 */
	public Collection getTopLevelCollectionFromLoadAt(LoadAt loadAt) {

		String collectionId = loadAt.getTopLevelCollectionId();
		Collection collection = null;
		if (collectionId != null) {
			synchronized (Collection.DATABASE_LOCK) {
				try {
					collection = Collection.getDao().queryForId(collectionId);
				} catch (SQLException e) {
					collection = null;
				}
			}
		}

		return collection;
	}

	/* Side Loading */

	private final class SideloadedArticle implements Comparable<SideloadedArticle> {
		public final Uri uri;
		public final boolean isLegacyFolioFormat;

		public SideloadedArticle(Uri uri, boolean isLegacyFolioFormat) {
			this.uri = uri;
			this.isLegacyFolioFormat = isLegacyFolioFormat;
		}

		@Override
		public int compareTo(SideloadedArticle another) {
			// Uri.compareTo compares string forms, so the order is lexical: a folder named a10
			// sorts before a2.
			return this.uri.compareTo(another.uri);
		}
	}

	/**
	 * Parse the side loading directories into a list of SideloadedArticle objects.
	 *
	 * @param uris A directory or list of directories of side loaded content
	 * @return A list of SideloadedArticle objects or null if the extra could not be read
	 */
	private List<SideloadedArticle> getSideloadingArticlesFromExtras(Object uris) {
		// A null argument is logged and gives null; anything else gives a list, possibly empty. An
		// ArrayList is read entry by entry using each entry's toString as a path, and any other
		// object is treated as a single path. The merged results are sorted once at the end.
		List<SideloadedArticle> uriList = null;
		if (uris == null) {
			DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Sideload directory was null");
		} else {
			uriList = new ArrayList<SideloadedArticle>();
			if (uris instanceof ArrayList<?>) {
				for (Object o : (ArrayList<?>) uris) {
					File file = new File(o.toString());
					uriList.addAll(getSideloadedArticlesFromFile(file));
				}
			} else {
				File file = new File(uris.toString());
				uriList.addAll(getSideloadedArticlesFromFile(file));
			}
			// order by uri
			Collections.sort(uriList);
		}
		return uriList;
	}

	private List<SideloadedArticle> getSideloadedArticlesFromFile(File file) {
		List<SideloadedArticle> results = new ArrayList<SideloadedArticle>();
		// A folder that is itself an article yields one entry, an article collection is scanned
		// one level deep, and any other type yields an empty list.
		ArticleViewUtils.DirectoryType directoryType = _articleViewUtils.getSideloadedDirectoryType(file);
		switch (directoryType) {
		case FOLIO_ARTICLE:
		case JUPITER_ARTICLE:
			Uri uri = Uri.fromFile(file);
			results.add(new SideloadedArticle(uri,
					directoryType == ArticleViewUtils.DirectoryType.FOLIO_ARTICLE));
			break;
		case ARTICLE_COLLECTION:
			// listFiles returns null when the path is not a directory or cannot be read, and then
			// nothing is added.
			File[] articles = file.listFiles();
			if (null != articles) {
				for (File article : articles) {
					// Each child is classified on its own and never searched further, so nested
					// collections and other types are skipped.
					switch (_articleViewUtils.getSideloadedDirectoryType(article)) {
					case FOLIO_ARTICLE:
						results.add(new SideloadedArticle(Uri.fromFile(article), true));
						break;
					case JUPITER_ARTICLE:
						results.add(new SideloadedArticle(Uri.fromFile(article), false));
						break;
					default:
						break;
					}
				}
			}
			break;
		default:
			break;
		}
		return results;
	}
}
