/*
 * Turns an article's downloaded XML into an ArticleDescriptor and applies it to the Article. The
 * format is chosen in a fixed order: legacy articles read Folio.xml, HTML-index articles are only
 * flagged as parsed, and every other article reads the index XML and the optional overlays XML
 * named in the manifest. On that last path, _resources is filled with every manifest resource. The
 * recursive remove helpers then delete each source that a tile or overlay references, and whatever
 * is left is stored in manifest.sharedResources. Articles already parsed are skipped.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.articlemodel.Asset;
import com.adobe.ayv.articlemodel.AudioOverlay;
import com.adobe.ayv.articlemodel.ButtonOverlay;
import com.adobe.ayv.articlemodel.HyperlinkOverlay;
import com.adobe.ayv.articlemodel.ImageOverlay;
import com.adobe.ayv.articlemodel.ImagePanOverlay;
import com.adobe.ayv.articlemodel.ImageSequenceOverlay;
import com.adobe.ayv.articlemodel.MultiStateOverlay;
import com.adobe.ayv.articlemodel.Overlay;
import com.adobe.ayv.articlemodel.ScrollableFrameOverlay;
import com.adobe.ayv.articlemodel.TileData;
import com.adobe.ayv.articlemodel.VideoOverlay;
import com.adobe.ayv.articlemodel.parser.ArticleReaderException;
import com.adobe.ayv.articlemodel.parser.ArticleXmlReader;
import com.adobe.ayv.articlemodel.parser.FolioXmlReader;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.logging.LoggingService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.model.vo.ArticleManifestDescriptor;
import com.adobe.ayv.model.vo.Resource;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ArticleAndOverlaysXmlParseOperation extends Operation<OperationProgress> {

	@Inject
	LoggingService _loggingService;

	// dependencies
 	private Article _article;

 	// services
	private FileUtils _fileUtils;
	private StreamFactory _streamFactory;
	private ArticleXmlReader _articleXmlReader;
	private FolioXmlReader _folioXmlReader;

	/**
	 * Keyed by resource source path. Entries left after pruning are the resources that no parsed
	 * tile or overlay references.
	 */
	private HashMap<String, Resource> _resources = new HashMap<String, Resource>();

	protected ArticleAndOverlaysXmlParseOperation() {
		super(false);
	}

	@Override
	public void doWork() throws Throwable {
		ArticleManifestDescriptor manifest = _article.getManifest();

		// An already parsed article is left untouched, so a repeated run reads no files.
		if (!_article.isParsed()) {
			// The legacy check comes first, so a legacy article parses Folio.xml whatever its
			// manifest says.
			if (_article.isLegacyFolioFormat()) {
				parseLegacyFolioFormat();
			} else if (manifest != null && manifest.isHtmlIndexType()) {
				// An HTML index has no XML to parse, so the article is only flagged, and
				// sharedResources is not computed for it.
				_article.setParsed(_key, this, true);
			} else {
				// Only this path sends an ArticleParseError event. The exception is rethrown so
				// the operation still fails, while legacy parse errors propagate with no event.
				try {
					parseJupiterArticleFormat();
				} catch (Exception e) {
					_loggingService.createLogBuilder()
						.setEntityId(_article.getId())
						.setClientEvent(LoggingService.ClientEvent.ArticleParseError)
						.setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
						.setMessage("Error parsing Article or Overlay xml file")
						.send();
					throw e;
				}
			}
		}
	}

	@Override
    public String getThreadDescription() {
        return _article.getId();
	}


	private void parseJupiterArticleFormat() throws Exception {
		File root = _article.getRoot();
		DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _article.getId(), root);

		ArticleManifestDescriptor manifest = _article.getManifest();
		// For example, a root of /data/a1 and an indexHRef of index.xml give /data/a1/index.xml.
		File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
		InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
		// This stays null when the manifest has no overlays href, and the reader then receives
		// null for the overlays.
		InputStream isOverlayXml = null;
		File overlaysXMLFile = (manifest.overlaysHRef == null) ? null : _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
		if (overlaysXMLFile != null) {
			isOverlayXml = _streamFactory.createFileInputStream(overlaysXMLFile);
		}

		ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml(isArticleXml, isOverlayXml, root, false);
		// The copy has to come before pruning. For example, manifest resources {a.jpg, b.jpg,
		// c.mp3}, a tile using a.jpg and a video overlay using c.mp3 give sharedResources [b.jpg].
		// The array order follows HashMap iteration, not manifest order.
		_resources.putAll(manifest.resources);
		removeManifestAssetsFromResourceSet(articleDescriptor);
		manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);

		articleDescriptor.isParsed = true;
		_article.updateWith(_key, this, articleDescriptor, false);
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _article.getId(), root);
	}

	private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException {
		File root = _article.getRoot();
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _article.getId(), root);
		// The legacy format always reads Folio.xml at the article root and never consults the
		// manifest hrefs.
		String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
		File articleXmlFile = _fileUtils.createFile(articleFilePath);
		InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
		ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);
		parsedArticleDesc.isParsed = true;
		_article.updateWith(_key, this, parsedArticleDesc, false);
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed legacy format article parse for article %s at path %s", _article.getId(), root);
	}

	/**
	 * Covers each tile's browse thumbnail and content, plus every top-level overlay. A null tile
	 * or overlay list is skipped.
	 */
	private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc) {
		if (parsedArticleDesc.tileDatas != null) {
			for (TileData tile : parsedArticleDesc.tileDatas) {
				removeAssetFromResourceSet(tile.browseThumbnail);
				removeAssetFromResourceSet(tile.content);
			}
		}

		if (parsedArticleDesc.overlays != null) {
			for (Overlay overlay : parsedArticleDesc.overlays) {
				removeOverlaySourcesFromResourceSet(overlay);
			}
		}
	}

	/**
	 * Multi-state and scrollable-frame overlays recurse into their children, so sources nested at
	 * any depth are removed. Hyperlink and video overlays hold source strings directly, while the
	 * others go through Asset. An overlay of any type not listed here removes nothing.
	 */
	private void removeOverlaySourcesFromResourceSet(Overlay overlay) {
		if (overlay instanceof ImageOverlay) {
			removeAssetFromResourceSet(((ImageOverlay)overlay).thumbnail);
			removeAssetFromResourceSet(((ImageOverlay)overlay).asset);
		} else if (overlay instanceof HyperlinkOverlay) {
			removeSourceFromResourceSet(((HyperlinkOverlay)overlay).downStateAssetSource);
			removeSourceFromResourceSet(((HyperlinkOverlay)overlay).upStateAssetSource);
		} else if (overlay instanceof MultiStateOverlay) {
			for (MultiStateOverlay.State state : ((MultiStateOverlay)overlay).states.values()) {
				for (Overlay msoChild : state.children) {
					removeOverlaySourcesFromResourceSet(msoChild);
				}
			}
		} else if (overlay instanceof ButtonOverlay) {
			removeAssetFromResourceSet(((ButtonOverlay)overlay).downAsset);
			removeAssetFromResourceSet(((ButtonOverlay)overlay).normalAsset);
			removeAssetFromResourceSet(((ButtonOverlay)overlay).selectedAsset);
		} else if (overlay instanceof ScrollableFrameOverlay) {
			for (Overlay scrollChild : ((ScrollableFrameOverlay)overlay).children) {
				removeOverlaySourcesFromResourceSet(scrollChild);
			}
		} else if (overlay instanceof VideoOverlay) {
			removeSourceFromResourceSet(((VideoOverlay)overlay).source);
		} else if (overlay instanceof ImageSequenceOverlay) {
			removeAssetListFromResourceSet(((ImageSequenceOverlay)overlay).assets);
		} else if (overlay instanceof ImagePanOverlay) {
			removeAssetFromResourceSet(((ImagePanOverlay)overlay).asset);
		} else if (overlay instanceof AudioOverlay) {
			AudioOverlay audioOverlay = (AudioOverlay)overlay;
			removeSourceFromResourceSet(audioOverlay.source);
			removeAssetListFromResourceSet(audioOverlay.pauseAssets);
			removeAssetListFromResourceSet(audioOverlay.playAssets);
		}
	}

	/**
	 * A null list is ignored, and each asset in it has its source removed.
	 */
	private void removeAssetListFromResourceSet(List<Asset> assets) {
		if (assets != null) {
			for (Asset asset : assets) {
				removeSourceFromResourceSet(asset.source);
			}
		}
	}

	private void removeAssetFromResourceSet(Asset asset) {
		if (asset != null) {
			removeSourceFromResourceSet(asset.source);
		}
	}

	/**
	 * Removing a source absent from the map does nothing, so a source shared by several overlays
	 * is safely removed more than once.
	 */
	private void removeSourceFromResourceSet(String source) {
		if (source != null) {
			_resources.remove(source);
		}
	}
}
