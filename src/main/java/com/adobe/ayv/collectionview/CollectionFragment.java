/*
 * Android fragment that shows one collection. It builds a CollectionViewController from a LoadAt
 * position, uses the controller's view as its own, and decides whether a shared-element entry
 * transition will hide the cover view or whether it fades that view out itself. Dependencies are
 * injected from the application graph in the constructor. The fragment forwards resume, pause and
 * destroy to the controller before dispatching its own lifecycle signals. The controller and its
 * view are built once and reused each time the view is created again.
 */
package com.adobe.ayv.collectionview;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.analytics.AnalyticsTracker;
import com.adobe.ayv.collectionview.controller.CollectionViewController;
import com.adobe.ayv.collectionview.controller.CollectionViewUtils;
import com.adobe.ayv.collectionview.controller.LoadAt;
import com.adobe.ayv.collectionview.controller.ViewControllerFactory;
import com.adobe.ayv.collectionview.view.CollectionView;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;

import javax.inject.Inject;

@SuppressWarnings("UnusedDeclaration")
public class CollectionFragment extends Fragment {
    /**
     * Injected in the constructor from the application graph; package-visible so the injection
     * adapter can assign them.
     */
    @Inject ViewControllerFactory _controllerFactory;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject SignalFactory _signalFactory;

    private CollectionViewController _collectionController = null;
    private CollectionView _contentView = null;
    private View _transitionView = null;
    /**
     * Set through setTransitionName and read only when the view is first built, so it has to be
     * set before the first onCreateView.
     */
    private String _transitionName = null;

    private final SignalFactory.SignalImpl<Void> _fragmentStartedSignal;
    private final SignalFactory.SignalImpl<Void> _fragmentResumedSignal;
    private final SignalFactory.SignalImpl<Void> _fragmentPausedSignal;
    private final SignalFactory.SignalImpl<Void> _fragmentStoppedSignal;
    private final SignalFactory.SignalImpl<Void> _fragmentDestroyedSignal;

    public CollectionFragment() {
        // Injection has to come first: the signals below are made by the injected SignalFactory,
        // which is null before this call.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _fragmentStartedSignal = _signalFactory.createSignal();
        _fragmentResumedSignal = _signalFactory.createSignal();
        _fragmentPausedSignal = _signalFactory.createSignal();
        _fragmentStoppedSignal = _signalFactory.createSignal();
        _fragmentDestroyedSignal = _signalFactory.createSignal();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        CollectionActivity mainActivity = (CollectionActivity) getActivity();
        // When the view is created again, the existing view is reused. It is first detached from
        // its old parent, because a View can have only one parent, and then the HUD is refocused
        // on the element the scroll position points at.
        if (_contentView != null) {
            if (_contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _contentView.getParent()).removeView(_contentView);
            }
            rootView = _contentView;

            CollectionContext context = _collectionController.getContext();
            if (context != null) {
                CollectionElement element = context.getCollectionElementInFocus();
                mainActivity.getHudViewController().setFocusContent(element, element.getContentElement());
            }
        } else {
            boolean isContentElementReady = true;
            LoadAt loadAt;
            Bundle args = getArguments();
            // A LoadAt passed in the arguments counts as content that is ready; falling back to
            // the activity intent marks it not ready, which rules out the shared-element
            // transition below.
            if (args != null && args.containsKey("load_at")) {
                loadAt = (LoadAt) args.getSerializable("load_at");
            } else {
                loadAt = _collectionViewUtils.getLoadAtFromIntent(getActivity().getIntent());
                isContentElementReady = false;
            }

            _collectionController = _controllerFactory.createCollectionViewController(
                mainActivity,
                mainActivity.getHudViewController(),
                this,
                loadAt
            );

            _contentView = (CollectionView) _collectionController.getView();

            CollectionElement collectionItem = _collectionController.getCollectionElement();
            _transitionView = _contentView.findViewById(R.id.view_collection_activity_transition);
            // Transition names exist only from Lollipop on; on older versions the content is
            // treated as not ready, so the fade-out path below runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _transitionView.setTransitionName(_transitionName);
            } else {
                isContentElementReady = false;
            }

            // With no element, sideloaded content, content not ready or no shared element, no entry
            // transition will finish it, so the transition is completed here and the cover view faded out.
            if (collectionItem == null || collectionItem.getContentElement().isSideloaded() || !isContentElementReady
                    || _transitionName == null) {
                _collectionController.setActivityTransitionCompleted();
                hideTransitionView();
            }

            rootView = _contentView;
        }

        return rootView;
    }

    @SuppressLint("NewApi")
    public void hideTransitionView() {
        _collectionController.setActivityTransitionCompleted();

        // Fades the cover view from fully opaque to transparent over 1000 ms. An AlphaAnimation
        // does not keep its end state by default, so the end listener sets the view INVISIBLE to
        // keep it hidden.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(1000);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                _transitionView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        _transitionView.startAnimation(anim);
    }

    @Override
    public void onStart() {
        super.onStart();

        _fragmentStartedSignal.dispatch(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so the opt-in prompt is offered again each time the tracker
        // still reports it as required.
        if (_analyticsTracker.isOptInDialogRequired()) {
            _analyticsTracker.showEnableUsageTrackerPrompt(getActivity());
        } else {
            _analyticsTracker.setPrivacyStatus(null);
        }

        // The controller exists only after onCreateView has run, so lifecycle calls made before
        // that skip it.
        if (_collectionController != null) {
            _collectionController.onResume();
        }

        // Dispatched after the controller's onResume, so listeners run once the controller has
        // resumed; pause and destroy follow the same order.
        _fragmentResumedSignal.dispatch(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_collectionController != null) {
            _collectionController.onPause();
        }

        _fragmentPausedSignal.dispatch(null);
    }

    @Override
    public void onStop() {
        super.onStop();

        _fragmentStoppedSignal.dispatch(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_collectionController != null) {
            _collectionController.onDestroy();
        }

        _fragmentDestroyedSignal.dispatch(null);
    }

    public CollectionContext getCollectionContext() {
        // Requires onCreateView to have run, since the controller is null before that.
        return _collectionController.getContext();
    }

    public View getTransitionView() {
        return _transitionView;
    }

    public void setTransitionName(String name) {
        _transitionName = name;
    }

    public Signal<Void> getResumedSignal() {
        return _fragmentResumedSignal;
    }

    public Signal<Void> getPausedSignal() {
        return _fragmentPausedSignal;
    }

    public Signal<Void> getDestroyedSignal() {
        return _fragmentDestroyedSignal;
    }

}
