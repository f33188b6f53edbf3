/*
 * Keeps, for one collection, a list of paged chunks of collection elements, ordered by each
 * chunk's first sort value, and joins neighbouring chunks whose sort ranges overlap. Chunks come
 * from the factory, from the lookup or entity request made by loadAt, or from the database on the
 * first getChunks call after deserialization, and every insertion goes through addChunkSorted.
 * mergeChunkIfOverlapped finds a chunk's neighbours under _chunksLock; the two merge helpers then
 * splice element lists, reindex and persist them, drop the absorbed chunk and announce the change
 * on the chunk-merged signal. Static services must be injected before any instance is built or
 * read back.
 */
package com.adobe.ayv.model;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.ViewerExceptionCode;
import com.adobe.ayv.collectionview.controller.LoadAt;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.model.vo.ArticleDescriptor;
import com.adobe.ayv.model.vo.ElementsDescriptor;
import com.adobe.ayv.model.vo.EntityDescriptor;
import com.adobe.ayv.operation.exceptions.DistributionException;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk;
import com.adobe.ayv.signal.collection.ISignalingPagedChunk.LoadMoreOption;
import com.adobe.ayv.utils.DatabaseUtils;
import com.adobe.ayv.utils.EntityDeliveryServiceParser;
import com.adobe.ayv.utils.EntityDeliveryServiceParserException;
import com.adobe.ayv.utils.HttpUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class CollectionChunks implements Serializable
{
	@SuppressWarnings("compatibility:8747623373600986467")
	private static final long serialVersionUID = 1L;

	/**
	 * Only this id is serialized; the Collection object itself is reloaded from the database by
	 * getCollection when it is null.
	 */
	private String _collectionId = null;
	private Collection _collection = null;
	private LinkedList<PagedChunk> _chunks = new LinkedList<PagedChunk>();
	/**
	 * False means this collection's chunks have not yet been read from the database; the
	 * constructor sets it true, so only a deserialized instance loads chunks from the database.
	 */
	private AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);
	/**
	 * Guards _chunks; getChunks, addChunkSorted, findChunk and mergeChunkIfOverlapped all lock it,
	 * and nested locking by the same thread works because Java monitors are reentrant.
	 */
	private Object _chunksLock = new Object();

	@Inject
	EntityFactory _entityFactory;
    
    @Inject
    static HttpUtils _httpUtils;
    
    @Inject
    static SettingsService _settingsService;
    
    @Inject
    static EntityDeliveryServiceParser _entityParser;
    
    @Inject
    static SignalFactory _signalFactory;
    
    @Inject
    DatabaseUtils _databaseUtils;
	
	/**
	 * Initialised from the static _signalFactory, so static injection must have run before the
	 * first constructor call, or this line throws a NullPointerException.
	 */
	private SignalFactory.SignalImpl<PropertyChange<CollectionChunks>> _chunkMergedSignal = _signalFactory.createSignal();
	
	public CollectionChunks(Collection collection)
	{
		_collection = collection;
		_collectionId = collection.getId();
		_hasLoadedChunks.set(true);
	}

	/**
	 * Both public createPagedChunk overloads build a chunk through the factory and insert it in
	 * sort order; nothing is persisted here.
	 */
	public PagedChunk createPagedChunk(ElementsDescriptor desc)
	{
		PagedChunk chunk = _entityFactory.createSignalingChunk(this, desc);
		addChunkSorted(chunk);
		return chunk;
	}
	
	public PagedChunk createPagedChunk(List<CollectionElement> elements)
	{
		PagedChunk chunk = _entityFactory.createSignalingChunk(this, elements);
		addChunkSorted(chunk);
		return chunk;
	}
	
	public LinkedList<PagedChunk> getChunks()
	{
		synchronized (_chunksLock)
		{
			// getAndSet flips the flag before loading, so the addChunkSorted calls below, which
			// call getChunks again, return at once instead of loading a second time; a failed
			// query still leaves the flag true.
			if (!_hasLoadedChunks.getAndSet(true))
			{
				synchronized (PagedChunk.DATABASE_LOCK)
				{
					try
					{
						// Stored chunks of this collection are read in ascending id order, then
						// each is placed by sort value, so id order does not decide the final
						// order.
						List<PagedChunk> chunks = PagedChunk.getDao()
								.queryBuilder().orderBy("id", true)
								.where().eq("collectionId", getCollection())
								.query();
					
						if (chunks != null)
						{
							for (PagedChunk chunk : chunks)
							{
								addChunkSorted(chunk);
							}
						}
					}
					catch(java.sql.SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionChunk for Collection: "+_collectionId);
					}
				}
			}
		}
		
		// The live internal list is returned, not a copy.
		return _chunks;
	}
	
	public ISignalingPagedChunk getLeadingChunk()
	{
		Iterator<PagedChunk> chunkIterator = getChunks().iterator();
        PagedChunk chunk;

		while (chunkIterator.hasNext())
        {
			chunk = chunkIterator.next();
            
			// The leading chunk is the first in list order with no previous page; null is returned
			// when every chunk has one or the list is empty.
			if (chunk.getPrevPage() == null)
			{
				return chunk;
			}
        }
		
		return null;
		
	}

	public Collection getCollection()
	{
		// Lazy load by id; if the query fails the error is logged, null is returned, and the next
		// call tries again.
		if (_collection == null)
		{
			synchronized(Collection.DATABASE_LOCK)
			{
				try
				{
					_collection = Collection.getDao().queryForId(_collectionId);
				}
				catch(java.sql.SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: "+_collectionId);
				}
			}
		}
		
		return _collection;
	}
	
	public ISignalingPagedChunk loadAt(LoadAt loadAt) throws Throwable
	{
		PagedChunk chunk = null;
		
		// A find-element request first reuses a chunk that already holds an element with that
		// name, and asks the server only when none does.
		if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAt.getType())
		{
			chunk = findChunk(loadAt.getEntityName());
			
			if (chunk == null)
			{
				String findElementTemplate = this.getCollection().getFindElementHref();
				
				if (findElementTemplate == null)
				{
					throw new IllegalArgumentException("findElementHref is not provided in Collection " + _collectionId);
				}
				
				// Pattern.quote is needed because replaceAll treats its first argument as a
				// regular expression, where braces are metacharacters; for example, template
				// x/{entityType}/{entityName} with type article and name a1 becomes x/article/a1.
				String entityTypeToken = Pattern.quote("{entityType}");
				String entityNameToken = Pattern.quote("{entityName}");
				
				String temp = findElementTemplate
						.replaceAll(entityTypeToken, loadAt.getEntityType());
				String findElement = temp
						.replaceAll(entityNameToken, loadAt.getEntityName());
				
				// If the server yields no descriptor, chunk stays null and null is returned.
				ElementsDescriptor elementsDescriptor = PagedChunk.loadAt(findElement);

				if (elementsDescriptor != null)
				{
					chunk = createPagedChunk(elementsDescriptor);
				}
			}
		}
		else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAt.getType())
		{
			// The get-entity path comes from the publication's template, not the collection; the
			// resulting descriptor becomes a one-element sideloaded chunk, or null when it is not
			// an article.
			Publication publication = MainApplication.getPublication();
			
			String getEntityHref = publication.getGetEntityHref();
			
			String entityTypeToken = Pattern.quote("{entityType}");
			String entityNameToken = Pattern.quote("{entityName}");
			
			String temp = getEntityHref.replaceAll(entityTypeToken, loadAt.getEntityType());
			String entityPath = temp.replaceAll(entityNameToken, loadAt.getEntityName());
						
			EntityDescriptor entityDescriptor = getEntity(entityPath);
			
			if(entityDescriptor != null)
			{
				chunk = createPagedChunk(entityDescriptor);
			}
		}
		
		// Null for any LoadAt type other than the two handled above.
		return chunk;
	}
	
	/**
	 * Joins chunk with its neighbours when their sort ranges overlap: PREV checks only the
	 * previous neighbour, NEXT only the next, INIT both. A previous chunk overlaps when its last
	 * sort value is at or after chunk's first, e.g. last c against first b; a next chunk overlaps
	 * when its first sort value is at or before chunk's last.
	 */
	public void mergeChunkIfOverlapped(PagedChunk chunk, LoadMoreOption option)
	{
		PagedChunk prevChunk = null;
        PagedChunk currChunk = null;
		PagedChunk nextChunk = null;
		boolean inList = false;

		synchronized(_chunksLock)
		{
			
	        ListIterator<PagedChunk> it = _chunks.listIterator();

	        // Walks to chunk by identity, leaving prevChunk and nextChunk as its neighbours in the
	        // current order, each null at an end of the list.
	        jumpFrom: while (it.hasNext())
	        {
	        	prevChunk = currChunk;
	            currChunk = it.next();
		        
	            if (currChunk != chunk)
	            {
	            	continue;
	            }
	            
	            inList = true;
	            
	            if (it.hasNext())
	            {
	            	nextChunk = it.next();
	            }
	            else
	            {
	            	nextChunk = null;
	            }

	            break jumpFrom;
	        }
	        
	        if (LoadMoreOption.INIT == option)
	        {
	        	// For INIT, a chunk already in the list is removed and re-inserted so its position
	        	// matches its current first sort value, and its neighbours are then found again.
	        	if (inList)
	        	{
	        		_chunks.remove(chunk);
	        		addChunkSorted(chunk);

	        		it = _chunks.listIterator();
	        		currChunk = null;
	                
	            	while (it.hasNext())
	                {
	            		prevChunk = currChunk;
	    	            currChunk = it.next();
	    		        
	    	            if (currChunk != chunk)
	    	            {
	    	            	continue;
	    	            }
	    	            
	    	            if (it.hasNext())
	    	            {
	    	            	nextChunk = it.next();
	    	            }
	    	            else
	    	            {
	    	            	nextChunk = null;
	    	            }
	    	            
	    	            break;
	                }
	        		
	        	}
	        	else
	        	{
	        		// A chunk not in the list is not inserted here; prevChunk becomes the last
	        		// chunk whose first sort value is not greater than chunk's first, and
	        		// nextChunk the first chunk whose first sort value is greater, e.g. firsts a,
	        		// c, e and a new chunk starting at d give prev c and next e.
	        		String firstSortValueInNewChunk = chunk.getElements().getFirst().getSortValue();
	        		prevChunk = null;
	        		
	        		it = _chunks.listIterator();
	        		
	                jumpFrom: while (it.hasNext())
	                {		
		                currChunk = it.next();
			                
		                String firstSortValueInCurrentChunk = currChunk.getElements().getFirst().getSortValue();
		                
		            	if (firstSortValueInCurrentChunk.compareTo(firstSortValueInNewChunk) > 0)
		            	{
		            		nextChunk = currChunk;
		            		
		            		break jumpFrom;
		            	}
		            	
		            	prevChunk = currChunk;
	                }
	        	}
	        		
	        }
	        
	        if (prevChunk != null && (LoadMoreOption.PREV == option || LoadMoreOption.INIT == option))
	        {
	        	String lastSortValueInPrevChunk = prevChunk.getElements().getLast().getSortValue();

	        	String firstSortValueInCurrentChunk = chunk.getElements().getFirst().getSortValue();
	        	
	            if (lastSortValueInPrevChunk != null && lastSortValueInPrevChunk.compareTo(firstSortValueInCurrentChunk) >= 0)
	            {
	            	// chunk absorbs prevChunk, so chunk stays in the list and prevChunk is
	            	// removed.
	            	mergePreviousChunkIntoNextChunk(prevChunk, chunk);
	            }
	        }
	        
	        if (nextChunk != null && (LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option))
	        {
	        	String firstSortValueInNextChunk = nextChunk.getElements().getFirst().getSortValue();

	        	String lastSortValueInCurrentChunk = chunk.getElements().getLast().getSortValue();

	            if (firstSortValueInNextChunk != null && firstSortValueInNextChunk.compareTo(lastSortValueInCurrentChunk) <= 0)
	            {
	            	// chunk absorbs nextChunk; for INIT both merges can run, each keeping chunk as
	            	// the survivor.
	            	mergeNextChunkIntoPreviousChunk(nextChunk, chunk);
	            }
	        }
		}
	}
	
	/**
	 * Finds the first element in nextChunk whose sort value equals previousChunk's last; if none
	 * matches, nothing changes. Otherwise that element and all before it are dropped from
	 * nextChunk and replaced by previousChunk's elements, e.g. previous a,b,c and next b,c,d,e
	 * give a,b,c,d,e held by nextChunk.
	 */
	private void mergePreviousChunkIntoNextChunk(PagedChunk previousChunk, PagedChunk nextChunk)
	{
		boolean stitchElementFound = false;
		
		String sortValueToMatch = previousChunk.getElements().getLast().getSortValue();
				
		LinkedList<CollectionElement> nextElementList = nextChunk.getElements();
		ListIterator<CollectionElement> nextElementsIt = nextElementList.listIterator();
		
		
		while (nextElementsIt.hasNext())
        {
            CollectionElement element = nextElementsIt.next();
            
            // Equality uses compareTo, so only an exact sort-value match stitches the two lists.
            if (element.getSortValue().compareTo(sortValueToMatch) == 0)
            {
            	stitchElementFound = true;
            	break;
            }
        }
		
		if (stitchElementFound)
		{
			List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
				
			// the last sort value of the previous chunk matches an element in the next chunk,
			// which links the overlapped page.
			// the overlapping element in the previous chunk is kept, so go backwards
			// from the matching element and remove it and everything before it
			while (nextElementsIt.hasPrevious())
			{
				CollectionElement element = nextElementsIt.previous();
				
				overlappedElementList.add(element);
				
				nextElementsIt.remove();
			}
			
			// unpersist the elements which are removed
			_databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);
			
			LinkedList<CollectionElement> previousElementList = previousChunk.getElements();
			// Walking the previous elements from last to first with addFirst keeps their original
			// order at the front.
			Iterator<CollectionElement> prevElementsIt = previousElementList.descendingIterator();
			
			while (prevElementsIt.hasNext())
			{
				CollectionElement element = prevElementsIt.next();
										
				// the merge direction is from previous to next
				// the final chunk's elements are from next
				nextElementList.addFirst(element);
			}
			
			// reset the chunk id and index of CollectionElement that are persisted to Db
			int index = 0;
			// Every element now belongs to nextChunk, with indexes rewritten as 0 to size-1 in
			// list order.
			for (CollectionElement element : nextElementList)
			{
				element.setChunkId(nextChunk.getId());
				
				element.setIndex(index);
				
				index++;
			}

			// reindex the signaling elements inside chunk
			nextChunk.reindexViewableElements();

			// The merged chunk inherits the previous chunk's earlier page link, so paging
			// backwards continues past the absorbed chunk.
			nextChunk.setPrevPage(previousChunk.getPrevPage());
			
			_databaseUtils.persistCollectionElementsInBatch(nextElementList);
			
			// The absorbed chunk leaves _chunks before it is unpersisted, so a database failure
			// below is only logged and the list no longer holds it.
			_chunks.remove(previousChunk);
			
			try
			{
				previousChunk.unpersist();
			}
			catch(java.sql.SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", previousChunk.getId());
			}
			// Two events are sent: one mapping the absorbed chunk to the survivor, and one for the
			// survivor itself.
			_chunkMergedSignal.dispatch(new PropertyChange<CollectionChunks>(this, "chunkMerge", previousChunk, nextChunk, this));
			_chunkMergedSignal.dispatch(new PropertyChange<CollectionChunks>(this, "chunkMerge", nextChunk, nextChunk, this));
		}
		
	};
	
	/**
	 * Mirror of the previous merge: finds the first element of previousChunk whose sort value
	 * equals nextChunk's first; when found, that element and all after it are replaced by
	 * nextChunk's elements, e.g. previous a,b,c,d and next c,d,e give a,b,c,d,e held by
	 * previousChunk.
	 */
	private void mergeNextChunkIntoPreviousChunk(PagedChunk nextChunk, PagedChunk previousChunk)
	{
		boolean stitchElementFound = false;
		
		String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();
				
		LinkedList<CollectionElement> prevElementList = previousChunk.getElements();
		ListIterator<CollectionElement> prevElementsIt = prevElementList.listIterator();
		
		
		while (prevElementsIt.hasNext())
        {
            CollectionElement element = prevElementsIt.next();
            
            if (element.getSortValue().compareTo(sortValueToMatch) == 0)
            {
            	stitchElementFound = true;
            	break;
            }
        }
		
		if (stitchElementFound)
		{
			List<CollectionElement> overlappedElementList = new ArrayList<CollectionElement>();
				
			// the first sort value of the next chunk matches an element in the previous chunk,
			// which links the overlapped page.
			// the overlapping element in the next chunk is kept, so step back to include
			// the matching element and remove it and everything after it
			prevElementsIt.previous();
			
			// The earlier previous() call moved the cursor back before the match, so this loop
			// removes the match first and then everything after it.
			while (prevElementsIt.hasNext())
			{
				CollectionElement element = prevElementsIt.next();
				
				overlappedElementList.add(element);
				
				prevElementsIt.remove();
			}
			
			// unpersist the elements which are removed
			_databaseUtils.unPersistCollectionElementsInBatch(overlappedElementList);
			
			LinkedList<CollectionElement> nextElementsList = nextChunk.getElements();
			Iterator<CollectionElement> nextElementsIt = nextElementsList.iterator();
			
			while (nextElementsIt.hasNext())
			{
				CollectionElement element = nextElementsIt.next();
										
				prevElementList.addLast(element);
			}
			
			// reset the chunk id and index of CollectionElement that are persisted to Db
			int index = 0;
			for (CollectionElement element : prevElementList)
			{
				element.setChunkId(previousChunk.getId());
				
				element.setIndex(index);
				
				index++;
			}
			
			// reindex the signaling elements inside chunk
			previousChunk.reindexViewableElements();

			// The survivor takes over the absorbed chunk's next-page link, so paging forwards
			// continues past it.
			previousChunk.setNextPage(nextChunk.getNextPage());
			
			_databaseUtils.persistCollectionElementsInBatch(prevElementList);

			_chunks.remove(nextChunk);
			
			try
			{
				nextChunk.unpersist();
			}
			catch(java.sql.SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", nextChunk.getId());
			}
			
			_chunkMergedSignal.dispatch(new PropertyChange<CollectionChunks>(this, "chunkMerge", previousChunk, previousChunk, this));
			_chunkMergedSignal.dispatch(new PropertyChange<CollectionChunks>(this, "chunkMerge", nextChunk, previousChunk, this));
		}
		
	};
    
	public Signal<PropertyChange<CollectionChunks>> getChunkMergedSignal()
	{
		return _chunkMergedSignal;
	}
    
    /**
     * Only a format marker and the collection id are written; the chunks and the Collection are
     * reloaded from the database after reading.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeLong(1);
		out.writeObject(_collectionId);
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The marker value is read and ignored.
		in.readLong();
		
		_collectionId = (String) in.readObject();
		_chunks = new LinkedList<PagedChunk>();
		// False makes the next getChunks call load this collection's chunks from the database.
		_hasLoadedChunks = new AtomicBoolean(false);
		_chunksLock = new Object();
		
		// Needs the static _signalFactory already injected; the instance fields _entityFactory and
		// _databaseUtils are not read from the stream, and members injection sets them.
		_chunkMergedSignal = _signalFactory.createSignal();
	}
    
    /**
     * Inserts newChunk before the first chunk whose first sort value is greater; an equal first
     * sort value counts as already present and is skipped with a warning. E.g. firsts b, d and new
     * c: b is less than c so i becomes 1, d is greater so c goes in at index 1. An empty list, or
     * no greater value, appends; getFirst throws on a chunk with no elements.
     */
    private void addChunkSorted(PagedChunk newChunk)
    {
    	synchronized (_chunksLock)
		{
    		// contains uses equals, so adding the same chunk twice has no effect.
    		if (!getChunks().contains(newChunk))
            {
	    		if (!getChunks().isEmpty())
	    		{
		    		int i = 0;
		    		boolean added = false;
		    		String newSortValue = newChunk.getElements().getFirst().getSortValue();
		    		
		    		for (PagedChunk chunk : getChunks())
		    		{
		    			String currentSortValue = chunk.getElements().getFirst().getSortValue();
		    			
		    			int val = currentSortValue.compareTo(newSortValue);
		    			
		    			if (val > 0)
		    			{
		    				getChunks().add(i, newChunk);
		    				added = true;
		    				break;
		    			}
		    			else if (val >= 0)
		    			{
		    				DpsLog.w(DpsLogCategory.ARTICLE_PROCESSING, "Chunk is already added");
		    				added = true;
		    				break;
		    			}
		    			
		    			i++;
		    		}
		    		
		    		if (!added)
		    		{
		                getChunks().add(i, newChunk);
		    		}
	    		}
	    		else
	    		{
	    			getChunks().add(newChunk);
	    		}
            }
		}
    }
	
	/**
	 * Linear scan over every element of every chunk; the first chunk holding a content element
	 * with exactly that name is returned, otherwise null.
	 */
	private PagedChunk findChunk(String elementName)
	{
		synchronized (_chunksLock)
		{
			for (PagedChunk chunk : getChunks())
			{
				LinkedList<CollectionElement> list = chunk.getElements();
				
				for (CollectionElement element : list)
				{
					ContentElement<?> content = element
							.getContentElement();
					
					if (content.getName() != null && content.getName().equals(elementName))
					{
						return chunk;
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Makes a synchronous OkHttp call to the delivery URL built from entityPath, and parses a
	 * successful body as an article.
	 */
	private EntityDescriptor getEntity(String entityPath)  throws Throwable
	{
		Request request = null;

		try
		{
			request = _httpUtils.createRequestBuilder().url(
					_settingsService.createDeliveryUrl(entityPath))
					.build();
			
			Response response = _httpUtils.getHttpClient()
					.newCall(request).execute();

			if (response.isSuccessful())
			{
				ArticleDescriptor articleDesc = _entityParser.parseArticle(response.body()
						.byteStream());
				
				return articleDesc;
			}
			else
			{
				response.body().close();
				// 404 maps to NOT_FOUND and any other unsuccessful status to BAD_RESPONSE, both
				// carrying the status code.
				if (response.code() == 404)
				{
					throw new DistributionException(
							ViewerExceptionCode.NOT_FOUND,
							"Http request failed", new IOException(),
							request == null ? null : request.url(),
							response.code());
				}
				else
				{
					throw new DistributionException(
							ViewerExceptionCode.BAD_RESPONSE,
							"Http request failed", new IOException(),
							request == null ? null : request.url(),
							response.code());
				}
			}		
		}
		
		catch (IOException e)
		{
			// Network failures carry -1 in place of a status code.
			throw new DistributionException(
					ViewerExceptionCode.BAD_RESPONSE,
					"IOException when requesting a page from a paged collection",
					e, request == null ? null : request.url(), -1);
		}
		
		catch (EntityDeliveryServiceParserException e)
		{
			throw new DistributionException(
					ViewerExceptionCode.PARSE_ERROR,
					"EntityDeliveryServiceParserException when parsing a page from a paged collection",
					e, request.url(), -1);
		}
	}
	
	/**
	 * Only an ArticleDescriptor yields a chunk; any other descriptor returns null.
	 */
	private PagedChunk createPagedChunk(EntityDescriptor desc)
	{
		PagedChunk chunk = null;
		
		if (desc instanceof ArticleDescriptor)
		{
			List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();
			
			Article article = _entityFactory.getOrCreateArticle((ArticleDescriptor)desc);
			
			// The article is wrapped as a single sideloaded element, with both numeric arguments
			// zero.
			CollectionElement collectionElement = _entityFactory
					.createCollectionElementForSideloading(
							getCollection(), article, 0, 0);
			
			collectionElementsAdded.add(collectionElement);
			
			chunk = _entityFactory.createSignalingChunk(
					this, collectionElementsAdded);
			
			addChunkSorted(chunk);
			
			try
			{
				// Unlike the public overloads, this chunk is persisted; a failure is logged, and
				// the chunk is still returned and stays in the list.
				chunk.persist();
			}
			catch(java.sql.SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", chunk.getId());
			}
		}

		return chunk;
	}
}
