/*
 * Fills in the elements and layout that a collection descriptor depends on before it is used. When
 * the descriptor already carries both, it builds a shell layout from them, using a self link taken
 * from the descriptor's layout link, and persists it. Otherwise two tasks run on the background
 * executor: one fetches and parses the elements over HTTP, and one resolves, persists and, if
 * needed, refreshes the layout. The caller waits on a two-count latch and any failure either task
 * recorded is rethrown. For a top-level collection it then refreshes the first collection or
 * article among the elements if that entity is still a shell.
 */
package com.adobe.ayv.operation.helpers;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.Entity;
import com.adobe.ayv.model.Layout;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.model.vo.CollectionDescriptor;
import com.adobe.ayv.model.vo.ContentDescriptor;
import com.adobe.ayv.model.vo.ElementsDescriptor;
import com.adobe.ayv.model.vo.LayoutDescriptor;
import com.adobe.ayv.model.vo.LinkDescriptor;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.operation.VersionedEntityMimeTypes;
import com.adobe.ayv.operation.exceptions.OperationException;
import com.adobe.ayv.operation.refresh.EntityRefreshOperation;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance; its collaborators arrive by field injection after the empty constructor
 * runs.
 */
@Singleton
public class CollectionDependencyHelper
{
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntityFactory _entityFactory;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;

    @Inject
    public CollectionDependencyHelper() {}

    /**
     * Mutates desc in place and blocks the caller until both tasks finish. isTopLevelCollection is
     * only acted on in the fetch branch; when elements and layout are already present it is not
     * read.
     */
    public void updateDependencies(final CollectionDescriptor desc, boolean isTopLevelCollection) throws Throwable
    {
        //if we were able to get elements from the parent artifact,
        //we need to fill the elements dependency with what we have
        if (desc.elements != null && desc.layout != null)
        {
            //We have our Layout descriptor... kinda sorta.
            //Fill with what we do have. It should be enough to get a shell Layout object
            desc.layout.links = new HashMap<String, LinkDescriptor>();
            // The self link reuses the href of the collection's "layout" link, so desc.links must
            // hold that entry on this branch.
            LinkDescriptor selfLink = new LinkDescriptor();
            selfLink.name = "self";
            selfLink.href = desc.links.get("layout").href;
            desc.layout.links.put("self", selfLink);
            desc.layout.selfHref = selfLink.href;
            // Only a non-null set overwrites the layout's own card templates.
            if (desc.cardTemplates != null)
            {
                desc.layout.cardTemplates = desc.cardTemplates;
            }
            // A SQLException from persist propagates to the caller.
            Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
            layout.persist();
        }
        else if (desc.links == null)
        {
            // Without links, neither the elements nor the layout can be located.
            throw new Exception("No links in Collection descriptor.");
        }
        else
        {
            // One count per task. Both tasks count down in finally, so await returns even when a
            // task throws.
            final CountDownLatch latch = new CountDownLatch(2);
            final LinkDescriptor elementsLink = desc.links.get("elements");
            final LinkDescriptor layoutLink = desc.links.get("layout");
            // Shared by both tasks, and a later set overwrites an earlier one, so if both tasks
            // fail only the last recorded failure is thrown.
            final AtomicReference<Exception> exception = new AtomicReference<Exception>();
            final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();

            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);

                    Response response;
                    try
                    {
                        // With no elements link the task does nothing, so elementsDesc stays null
                        // and desc.elements is left as it was.
                        if (elementsLink != null)
                        {
                            String linkUrl = _settingsService.createDeliveryUrl(elementsLink.href);
                            Request request = _httpUtils.createRequestBuilder()
                                .url(linkUrl)
                                .addHeader("Accept", VersionedEntityMimeTypes.VIEW_ELEMENTS)
                                .build();
                            response = _httpUtils.getHttpClient().newCall(request).execute();
                            DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);

                            // A non-2xx status or an unexpected content type fails the update, and
                            // the body is closed first to release the connection. For example, a
                            // 404 is recorded as "Invalid Server Response: 404" inside "Elements
                            // update failed".
                            if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.VIEW_ELEMENTS))
                            {
                                response.body().close();
                                String msg = "Invalid Server Response: " + response.code();
                                exception.set(new Exception("Elements update failed", new Exception(msg)));
                            }
                            else
                            {
                                elementsDesc.set(_entityParser.parseElements(response.body().byteStream()));
                                DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        exception.set(new Exception("Elements update failed", e));
                    }
                    catch (EntityDeliveryServiceParserException e)
                    {
                        exception.set(new Exception("Elements update failed", e));
                    }
                    finally
                    {
                        latch.countDown();
                    }
                }
            });

            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (layoutLink != null)
                        {
                            // This desc is the layout descriptor; it shadows the collection
                            // descriptor of the enclosing method.
                            LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink);
                            Layout layout = _entityFactory.getOrCreateLayout(desc);
                            try
                            {
                                layout.persist();
                            }
                            catch (SQLException e)
                            {
                                // A persist failure is recorded but does not stop the shell
                                // refresh below.
                                exception.set(e);
                            }

                            if (layout.isShell())
                            {
                                try
                                {
                                    EntityRefreshOperation errOp = layout.refresh();
                                    // Blocks this worker until the refresh ends; any final state
                                    // other than COMPLETED counts as a failure.
                                    errOp.waitForCompletion();
                                    if (!errOp.getState().equals(OperationState.COMPLETED))
                                    {
                                        exception.set(new Exception("Failed to update Layout"));
                                    }
                                }
                                catch (InterruptedException ie)
                                {
                                    exception.set(new Exception("Layout update was interrupted", ie));
                                }
                                catch (OperationException oe)
                                {
                                    exception.set(new Exception("Layout update didn't start correctly", oe));
                                }
                            }
                        }
                    }
                    finally
                    {
                        latch.countDown();
                    }
                }
            });

            //Wait for both threads to finish
            latch.await();

            // Reached once both tasks have counted down. An interrupt during await instead throws
            // InterruptedException out of the method.
            if (exception.get() != null)
            {
                throw exception.get();
            }

            //Threads has finished. We should have the individual Elements and Layout descriptors now. Fill the collection descriptor
            if (elementsDesc.get() != null)
            {
                // Only a fetched result replaces desc.elements, so a missing elements link keeps
                // any existing value.
                desc.elements = elementsDesc.get();
            }

            if (isTopLevelCollection)
            {
                // Runs after the elements are filled in, since it reads desc.elements.
                updateTLCDependencies(desc);
            }
        }
    }

    /**
     * Requires desc.elements. If it is null, or holds no collection or article, the top-level
     * collection is rejected. For example, a collection titled News with only other element types
     * throws "Top level collection News does not contain any viewable elements".
     */
    private void updateTLCDependencies(CollectionDescriptor desc) throws Throwable
    {
        //OK, we do have all the pieces for this Collection, but we should also update the first viewable ContentDescriptor
        ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
        if (cd == null)
        {
            throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
        }
        Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);
        // A null entity, or one that is not a shell, is left alone. Only a shell is refreshed, and
        // the call waits for that refresh to finish.
        if (firstViewableEntity != null && firstViewableEntity.isShell())
        {
            try
            {
                EntityRefreshOperation errOp = firstViewableEntity.refresh();
                errOp.waitForCompletion();
                if (!errOp.getState().equals(OperationState.COMPLETED))
                {
                    throw new Exception("Failed to update first top level entity");
                }
            }
            catch (InterruptedException ie)
            {
                throw new Exception("Entity update was interrupted", ie);
            }
            catch (OperationException oe)
            {
                throw new Exception("Entity update didn't start correctly", oe);
            }
        }
    }

    /**
     * Returns the first element that is a collection or an article, skipping all other descriptor
     * types. Returns null for a null elements descriptor or when nothing matches.
     */
    private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor)
    {
        if (elementsDescriptor != null)
        {
            for (ContentDescriptor descriptor : elementsDescriptor.elements)
            {
                if ((descriptor instanceof CollectionDescriptor) || (descriptor instanceof ArticleDescriptor))
                {
                    return descriptor;
                }
            }
        }
        return null;
    }
}
