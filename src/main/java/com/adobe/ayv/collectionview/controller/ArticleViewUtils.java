package com.adobe.ayv.collectionview.controller;

import android.net.Uri;

import com.adobe.ayv.articlemodel.HtmlAsset;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.model.enums.AccessState;
import com.adobe.ayv.model.vo.ArticleManifestDescriptor;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper methods for checking article formats, sideloaded directories and entitlement refreshes.
 *
 */
@Singleton
public class ArticleViewUtils
{
	@Inject BackgroundExecutor _executor;

	@Inject
	public ArticleViewUtils() {}

	public enum DirectoryType
	{
		ARTICLE_COLLECTION,
		FOLIO_ARTICLE,
		JUPITER_ARTICLE,
		NONE
	}

	/**
	 * Returns true if the given element is an article with an HTML index manifest, or
	 * an article with a single HTML tile.  If neither, return false.
	 *
	 * @param element The element whose format is to be checked
	 * @return True if the element is an HTML article
	 */
	public boolean isHtmlArticle(ContentElement<?> element)
	{
		return isJupiterHtmlArticle(element) || isLegacyHtmlArticle(element);
	}

	/**
	 * Returns true if the given ContentElement is an article whose manifest has an HTML index type
	 *
	 * @param element The element whose format is to be checked
	 * @return True if the element is an HTML article
	 */
	public boolean isJupiterHtmlArticle(ContentElement<?> element)
	{
		boolean isHtml = false;

		if (element instanceof Article)
		{
			Article article = (Article)element;
			ArticleManifestDescriptor manifest = article.getManifest();
			if (manifest != null && manifest.isHtmlIndexType())
			{
				isHtml = true;
			}
		}

		return isHtml;
	}

	/**
	 * Returns true if the given ContentElement is an article with a single HTML tile
	 *
	 * @param element The element whose format is to be checked
	 * @return True if the element is an HTML article
	 */
	public boolean isLegacyHtmlArticle(ContentElement<?> element)
	{
		if (!(element instanceof Article))
		{
			return false;
		}

		Article article = (Article)element;
		List<Tile> tiles = article.getTiles();
		// The article's tile list must be non-null. Only exactly one tile whose content is an
		// HtmlAsset qualifies.
		return ((tiles.size() == 1) && tiles.get(0).getTileData().content instanceof HtmlAsset);
	}

	public Uri getHtmlArticleUri(Article article)
	{
		Uri folioIndexPage = null;

		ArticleManifestDescriptor manifest = article.getManifest();

		// The manifest test here is a direct comparison of indexType with "text/html". Returns
		// null when neither the manifest nor a single HTML tile supplies an index; the index path
		// is resolved against the article root.
		if (manifest != null && "text/html".equals(manifest.indexType))
		{
			File indexFile = new File(article.getRoot(), manifest.indexHRef);
			folioIndexPage = Uri.fromFile(indexFile);
		}
		else
		{
			List<Tile> tiles = article.getTiles();
			if ((tiles.size() == 1) && tiles.get(0).getTileData().content instanceof HtmlAsset)
			{
				File indexFile = new File(article.getRoot(), tiles.get(0).getTileData().content.source);
				folioIndexPage = Uri.fromFile(indexFile);
			}
		}

		return folioIndexPage;
	}

	/**
	 * Looks only at the folder and its direct subfolders, matching names case-insensitively.
	 * Article.xml at the top gives JUPITER_ARTICLE. Folio.xml at the top with none below gives
	 * FOLIO_ARTICLE. Article.xml below, or Folio.xml both at the top and below, gives
	 * ARTICLE_COLLECTION. Folio.xml only in subfolders gives NONE, as does an unlistable folder.
	 */
	public DirectoryType getSideloadedDirectoryType(File folder)
	{
		boolean hasJupiterArticle = false;
		boolean hasFolioArticle = false;
		boolean jupiterArticlesInSubFolders = false;
		boolean folioArticlesInSubFolders = false;

		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file != null)
				{
					// Immediate check: we have a jupiter article at this level
					if ("Article.xml".compareToIgnoreCase(file.getName()) == 0)
					{
						hasJupiterArticle = true;
					}
					// Immediate check: we have a folio article at this level
					else if ("Folio.xml".compareToIgnoreCase(file.getName()) == 0)
					{
						hasFolioArticle = true;
					}
					// Not an article, check if it contains any articles
					else if (file.isDirectory())
					{
						File[] subfiles = file.listFiles();
						if (subfiles != null)
						{
							for (File subfile : subfiles)
							{
								if (subfile != null)
								{
									// Once a flag is set its name is no longer compared; the scan
									// still visits every subfile.
									if (!folioArticlesInSubFolders && "Folio.xml".compareToIgnoreCase(subfile.getName()) == 0)
									{
										folioArticlesInSubFolders = true;
									}
									else if (!jupiterArticlesInSubFolders && "Article.xml".compareToIgnoreCase(subfile.getName()) == 0)
									{
										jupiterArticlesInSubFolders = true;
									}
								}
							}
						}
					}
				}
			}
		}

		if (hasJupiterArticle)
		{
			return DirectoryType.JUPITER_ARTICLE;
		}
		else if (hasFolioArticle && !folioArticlesInSubFolders)
		{
			return DirectoryType.FOLIO_ARTICLE;
		}
		else if (jupiterArticlesInSubFolders || (hasFolioArticle && folioArticlesInSubFolders))
		{
			return DirectoryType.ARTICLE_COLLECTION;
		}
		else
		{
			return DirectoryType.NONE;
		}
	}

	/**
	 * @return whether the article needs a refresh, or needs its entitlements refreshed
	 * while the collection's entitlements have to be refreshed synchronously.
	 */
	public boolean needsUpdateOperation(Article article, Collection collection)
	{
		// A shell that is not sideloaded always needs a refresh, whatever its entitlement state.
		if (needsRefresh(article))
		{
			return true;
		}

		// The synchronous check runs first and may schedule an asynchronous collection refresh for
		// free articles. The article check then returns false for those articles anyway.
		return (needsSynchronousEntitlementRefresh(collection, article) && needsEntitlementRefresh(article));
	}

	public boolean needsRefresh(ContentElement ce)
	{
		return ce.isShell() && !ce.isSideloaded();
	}

	/**
	 * @see #needsSynchronousEntitlementRefresh(Collection, Article)
	 */
	public boolean needsEntitlementRefresh(ContentElement ce)
	{
		if (ce instanceof Collection)
		{
			return !ce.isSideloaded() && !ce.hasEntitlement();
		}
		else if (ce instanceof Article)
		{
			// FREE articles never need an entitlement refresh.
			return !ce.isSideloaded() && ((Article)ce).getAccessState() != AccessState.FREE && !ce.hasEntitlement();
		}
		else
		{
			// Only Collection and Article are accepted; any other element throws.
			throw new IllegalArgumentException("Unexpected ContentElement " + ce);
		}
	}

	/**
	 * @return whether the collection needs to have its entitlements refreshed
	 * synchronously because an article of the collection needs entitlement information.
	 */
	public boolean needsSynchronousEntitlementRefresh(Collection collection, Article article)
	{
		boolean articleNeedsRights = false;
		if (needsEntitlementRefresh(collection))
		{
			// For free articles this returns false but still schedules the collection refresh on
			// the background executor.
			if (article.getAccessState() == AccessState.FREE)
			{
				// Free articles don't wait for the entitlements, so refresh them asynchronously.
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());
				_executor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						collection.refreshEntitlements();
					}
				});
			}
			else
			{
				articleNeedsRights = true;
			}
		}
		return articleNeedsRights;
	}
}
