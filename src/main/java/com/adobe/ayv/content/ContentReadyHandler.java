package com.adobe.ayv.content;

import com.adobe.ayv.content.delegates.IContentLifecycle;
import com.adobe.ayv.content.overlays.IOverlayView;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Watches a list of content against one target ready state. The listener hears onShowContent when
 * nothing is pending and onHideContent when something falls back, each only on a change of
 * _contentShown.
 */
public class ContentReadyHandler implements Signal.Handler<IContent> {

  public interface ContentReadyListener {

    public void onShowContent(Object key);

    public void onHideContent(Object key);
  }

  private final ThreadUtils _threadUtils;
  private final List<IContent> _contentList;
  private final Set<IContent> _pendingContent = new HashSet<IContent>();
  private final Set<IContent> _readyContent = new HashSet<IContent>();
  private final Object _key;
  private final ContentReadyListener _listener;
  private final IContentLifecycle.ReadyState _readyState;
  private final int _readyStateOrdinal;
  private boolean _enabled = true;
  private boolean _contentShown = false;
  
  public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {
    _threadUtils = threadUtils;
    _key = key;
    _listener = listener;
    _contentList = contentList;
    _readyState = readyState;
    // An item counts as ready when its state's ordinal is at least this one. The declaration order
    // of ReadyState is therefore part of the contract.
    _readyStateOrdinal = readyState.ordinal();
    
    for (IContent content: contentList) {
      
      // Add to ready list if the current ready state consumes the specified ready
      // state.
      if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
        _readyContent.add(content);
      }    
      // Add to pending list, if the desired ready state hasn't been reached yet.
      else {
        _pendingContent.add(content);
      }    
          
      // Registration is undone only by setEnabled(false).
      content.getLifecycleDelegate().addReadyToDisplayHandler(this);
    }
    
    // With an empty list, or with every item already ready, onShowContent fires inside the
    // constructor, before the caller holds the handler.
    updateContentShown();
  }
  
  /*
   * Enables or disables the content ready checker; while disabled, input signals
   * are ignored and no callbacks are invoked.
   */
  public void setEnabled(boolean enabled) {
    
    if (_enabled != enabled) {
      _enabled = enabled;
      for (IContent content: _contentList) {
        
        if (_enabled) {
          
          IContentLifecycle.ReadyState readyState = content.getLifecycleDelegate().getReadyState();
          
          // Add to ready list if the current ready state consumes the specified ready
          // state.
          if (readyState.ordinal() >= _readyStateOrdinal) {
            _readyContent.add(content);
            _pendingContent.remove(content);
          }    
          // Add to pending list, if the desired ready state hasn't been reached yet.
          else {
            _pendingContent.add(content);
            _readyContent.remove(content);
          }    
              
          content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }
        else {
          content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
          _pendingContent.clear();
          _readyContent.clear();
        }
      }
      
      // Update immediately on enable rather than waiting for a signal.
      if (_enabled) {
        updateContentShown();
      }
    }
  }

  @Override
  public void onDispatch(final IContent data) {
    
    // Signals may arrive on any thread. The call is reposted to the UI thread so the sets and the
    // listener are only touched there, and _enabled is checked after the hop.
    if (!_threadUtils.isMainThread()) {
      _threadUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onDispatch(data);
        }
      });
    }
    else if (_enabled) {      
      IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
      
      // Add to ready list if the current ready state consumes the specified ready
      // state.
      if (readyState.ordinal() >= _readyStateOrdinal) {
        _readyContent.add(data);
        _pendingContent.remove(data);
      }    
      // Add to pending list, if the desired ready state hasn't been reached yet.
      else {
        _pendingContent.add(data);
        _readyContent.remove(data);
      }    
      
      DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", 
          _key, readyState, _readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(), (data instanceof IOverlayView) ? ((IOverlayView) data).getData().id : null);
      
      updateContentShown();
    }
  }

  private void updateContentShown() {
    // No pending items means show. An empty content list counts as ready.
    if (_pendingContent.isEmpty()) {
        
      if (!_contentShown) {
        _contentShown = true;
        _listener.onShowContent(_key);
      }
    }
    else {
      
      if (_contentShown) {
        _contentShown = false;
        _listener.onHideContent(_key);
      }
    }
  }
}
