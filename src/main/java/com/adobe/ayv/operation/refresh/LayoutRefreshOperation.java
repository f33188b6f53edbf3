/*
 * Refreshes a layout through the shared entity refresh flow. Before the layout is updated, every
 * card template listed in its descriptor is stored and, if it is still a shell, refreshed. Shell
 * templates are refreshed on the background executor while the calling thread waits on a
 * CountDownLatch. A failure in any of them is recorded in _exception and rethrown after the wait,
 * so the layout refresh fails instead of going on to update the layout.
 */
package com.adobe.ayv.operation.refresh;

import com.adobe.ayv.model.CardTemplate;
import com.adobe.ayv.model.Layout;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.vo.CardTemplateDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.model.vo.LayoutDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.operation.exceptions.OperationException;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class LayoutRefreshOperation extends EntityRefreshOperation {
    @Inject
    EntityFactory _entityFactory;
    @Inject
    BackgroundExecutor _executor;

    private Exception _exception;
    private final Layout _layout;
    public LayoutRefreshOperation(Layout layout) {
        super(layout);
        _layout = layout;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        LayoutDescriptor desc = (LayoutDescriptor) newDesc;
        LinkDescriptor link = desc.links.get("cardTemplates");

        if (link != null) {
            @SuppressWarnings("unchecked")
            List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) link.otherData.get("cardTemplates");
            // The latch starts at the list size, and each descriptor counts it down once, either
            // in this loop or in the runnable's finally block. For example, with three templates
            // of which one is a shell, two count down in the loop, and await returns when the
            // shell's refresh finishes.
            CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());

            for (CardTemplateDescriptor cardTemplateDescriptor : cardTemplateDescriptors) {
                CardTemplate template = _entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);
                template.persist();
                if (template.isShell()) {
                    _executor.execute(refreshCardTemplate(template, latch));
                } else {
                    latch.countDown();
                }
            }

            latch.await();
            if (_exception != null) {
                throw (_exception);
            }
        }
    }

    private Runnable refreshCardTemplate(final CardTemplate template, final CountDownLatch latch) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    EntityRefreshOperation op = template.refresh();
                    op.waitForCompletion();
                    if (!op.getState().equals(OperationState.COMPLETED)) {
                        _exception = new Exception("Failed to refresh CardTemplate");
                    }
                } catch (InterruptedException e) {
                    _exception = new Exception("CardTemplate update was interrupted", e);
                } catch (OperationException e) {
                    _exception = new Exception("CardTemplate update didn't start correctly", e);
                } finally {
                    // Counting down in finally releases the waiting thread even when the refresh
                    // throws or ends in a state other than COMPLETED.
                    latch.countDown();
                }
            }
        };
    }

    @Override
    public String getThreadDescription() {
        return _layout.toString();
    }
}
