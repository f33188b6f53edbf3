/*
 * Watches the collection scroll position and, when the focused element is a metered article,
 * starts a DWELL_TIME_MS timer through ThreadUtils. Every position change cancels the pending
 * timer and clears the article first, so only an article that stays focused the whole time is
 * reported. When the timer fires, the preview is recorded on the background executor, after
 * checking the server's preview answer and the entitlement of the article and of its collection.
 */
package com.adobe.ayv.collectionview.paywall;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.collectionview.CollectionContext;
import com.adobe.ayv.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.ArticlePreviewResponse;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.Article;
import com.adobe.ayv.model.CollectionScrollPosition;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.enums.AccessState;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

/**
 * Counts a metered article as previewed once the reader has stayed on it for DWELL_TIME_MS: the
 * entitlement server is told, and answers with the previews left. Articles the reader is
 * entitled to, or has already previewed, are not counted.
 */
public class MeteringDwellManager
{
    /**
     * In milliseconds, the delay handed to postOnUiThread.
     */
    static final long DWELL_TIME_MS = 5000;

    @Inject
    EntitlementService _entitlementService;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    BackgroundExecutor _executor;

    private final CollectionContext _context;
    private final CollectionScrollPositionManager _scrollPositionManager;
    /**
     * Volatile so the runnable reads the latest write; null means no dwell is pending.
     */
    private volatile Article _dwellArticle = null;

    private final Runnable _dwellRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Read once into a local so the background task keeps this article even if a later
            // position change clears or replaces the field.
            final Article article = _dwellArticle;
            if (article != null)
            {
                // The entitlement calls run on the background executor rather than on the thread
                // the timer fires on.
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        consumePreview(article);
                    }
                });
            }
        }
    };

    /**
     * Held in a field: signals keep their handlers only weakly.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _positionChangedHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>()
    {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> data)
        {
            // The signal's payload is ignored; the current position is read from the manager.
            onPositionChanged(_scrollPositionManager.getScrollPosition());
        }
    };

    public MeteringDwellManager(CollectionContext context, CollectionScrollPositionManager scrollPositionManager)
    {
        // Injection runs first so the services exist before the handler can fire.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
        _scrollPositionManager = scrollPositionManager;
        // Registered last, and with no initial call, so nothing is counted until the first
        // position change.
        _scrollPositionManager.getPositionChangedSignal().add(_positionChangedHandler);
    }

    /**
     * Restarts the dwell timer for the focused element if it is a metered article.
     */
    private void onPositionChanged(CollectionScrollPosition position)
    {
        // Cancelled before anything else, so any position change, even back to the same article,
        // restarts the full count.
        _threadUtils.removeUiThreadRunnable(_dwellRunnable);
        _dwellArticle = null;

        if (position == null || position.getViewableElements() == null)
        {
            return;
        }
        int index = position.getViewablePosition(position.getFocusEntityName());
        List<CollectionElement> elements = position.getViewableElements();
        // A negative or too-large focus index ends here with no timer running.
        if (index < 0 || index >= elements.size())
        {
            return;
        }
        ContentElement<?> content = elements.get(index).getContentElement();
        // Only articles whose access state is METERED start a timer; other elements leave it
        // stopped.
        if (content instanceof Article && ((Article) content).getAccessState() == AccessState.METERED)
        {
            _dwellArticle = (Article) content;
            _threadUtils.postOnUiThread(_dwellRunnable, DWELL_TIME_MS, true);
        }
    }

    private void consumePreview(Article article)
    {
        ArticlePreviewResponse preview = _entitlementService.getArticlePreview();
        // Checked when the timer fires, not when it starts. Previews disabled, an id already in
        // consumedPreviews, an entitled article or an entitled collection each return without
        // recording.
        if (!preview.enabled || preview.consumedPreviews.contains(article.getId())
                || article.isEntitled() || _context.getCollection().isEntitled())
        {
            return;
        }
        try
        {
            // A failure is only logged; a later dwell on the same article tries again as long as
            // its id is not yet in consumedPreviews.
            _entitlementService.consumeArticlePreview(article.getId());
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Recording the preview of %s failed", article.getId());
        }
    }
}
