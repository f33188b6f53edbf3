/*
 * Marks a tile as installed under the operation's key and writes it to storage without fetching
 * any assets.
 */
package com.adobe.ayv.operation.article;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.Tile;
import com.adobe.ayv.operation.Operation;

public class TileSetDownloadedOperation extends Operation<Void>
{
    private final Article _article;
    private final Tile _tile;

    public TileSetDownloadedOperation(Article article, Tile tile)
    {
        super(true);

        _article = article;
        _tile = tile;
    }

    @Override
    public void doWork() throws Throwable
    {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Setting tile %d downloaded for article %s", _tile.getIndex(), _article.getId());
        _tile.setInstalled(_key, true);
        // Unlike TileDownloadOperation, a persist failure is not caught here; it leaves doWork and
        // fails the operation.
        _tile.persist();
    }

    @Override
    public String getThreadDescription()
    {
        // For example, "abc tile#3", with no dash between the article id and the tile.
        return _article.getId() + " tile#" + _tile.getIndex();
    }
}
