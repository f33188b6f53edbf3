/*
 * Loading cover that gets its services injected in the constructor and binds its child views after
 * inflation. It works with a layout that lacks any of them, since every use checks for null.
 * setOperation watches one operation's state signal at a time. When the signal reports done,
 * completion is moved to the UI thread, where onOperationDone checks that the operation is still
 * the current one, hides the wheel and runs the stored callback once. setOperation and
 * onOperationDone are synchronized on the view, so the operation and its callback always change
 * together.
 */
package com.adobe.ayv.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.DynamicSizedImageHref;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationProgress;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;

import javax.inject.Inject;

/**
 * The cover shown while an entity (or the whole collection view) loads: the entity's title and
 * thumbnail, and a progress wheel that follows the loading operation. animate() fades it out and
 * leaves it GONE.
 */
public class SplashScreenView extends FrameLayout {

    public enum AnimationType {
        /** the whole cover fades out */
        FADE_AND_HIDE,
        /** title, thumbnail and wheel fade out first, then the background */
        TWO_STAGE_FADE_AND_HIDE
    }

    /**
     * Used for each stage, so the two-stage fade takes 600 ms in all.
     */
    static final long FADE_DURATION_MS = 300;

    /**
     * Filled by the application graph in the constructor, so they are set before any other method
     * runs.
     */
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;

    private ImageView _imageView;
    private TextView _titleView;
    private OperationProgressWheel _progressWheel;
    private View _contentView;

    private Operation _operation = null;
    /**
     * Belongs to _operation and is cleared before it runs, so it runs at most once.
     */
    private Runnable _onOperationDone = null;

    private final Signal.Handler<Operation> _operationStateHandler = new Signal.Handler<Operation>() {
        @Override
        public void onDispatch(final Operation operation) {
            // Every state but done is ignored; even then, the work is only posted, so
            // onOperationDone always runs on the UI thread.
            if (operation.isDone()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onOperationDone(operation);
                    }
                });
            }
        }
    };

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Any of these may be absent from the layout; each method below checks for null before
        // using them.
        _contentView = findViewById(R.id.splash_content);
        _imageView = (ImageView) findViewById(R.id.splash_image);
        _titleView = (TextView) findViewById(R.id.splash_title);
        _progressWheel = (OperationProgressWheel) findViewById(R.id.splash_progress);
    }

    /**
     * Prepares a freshly inflated entity cover: no metadata and no wheel until they are set.
     */
    public void postConstruct() {
        if (_titleView != null) {
            _titleView.setText(null);
            _titleView.setVisibility(View.GONE);
        }
        if (_imageView != null) {
            _imageView.setImageDrawable(null);
        }
        if (_progressWheel != null) {
            _progressWheel.setVisibility(View.INVISIBLE);
        }
    }

    public void setTitle(String title) {
        if (_titleView != null) {
            _titleView.setText(title);
            // Both null and an empty string hide the title (GONE).
            _titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Loads the thumbnail of the entity, sized for this view (or the screen before layout).
     */
    public void setImageViewUrl(String entityId, DynamicSizedImageHref href) {
        if (_imageView == null || href == null) {
            return;
        }
        // Before the first layout the size is 0, so the screen size is used instead; a view not
        // yet laid out on a 1080x1920 screen asks for a 1080x1920 rendition.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        try {
            // The href picks the rendition for the requested size. An IOException from building
            // the URL is only logged, and the image stays empty.
            String url = _settingsService.createDeliveryUrl(entityId, href.getHrefForSize(width, height));
            // The image is cropped to fill the view, cross-faded in, and its source is kept in
            // Glide's disk cache.
            Glide.with(getContext()).load(url).centerCrop().crossFade()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(_imageView);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to build the splash image url for %s", entityId);
        }
    }

    /**
     * Shows the operation's progress on the wheel until it is done, then runs onDone (may be null)
     * on the UI thread. A null operation clears the wheel.
     */
    @SuppressWarnings("unchecked")
    public synchronized void setOperation(Operation operation, Runnable onDone) {
        // Detaches from the previous operation first, so that operation's later state changes no
        // longer reach the handler.
        if (_operation != null) {
            _operation.getStateChangeSignal().remove(_operationStateHandler);
        }
        _operation = operation;
        _onOperationDone = onDone;
        if (_progressWheel != null) {
            // Raw cast to the wheel's progress type; the method's annotation silences the
            // unchecked warning.
            _progressWheel.setOperation((Operation<OperationProgress>) operation);
            // The wheel shows only while the operation is running; a null or finished operation
            // leaves it INVISIBLE, so it keeps its space in the layout.
            _progressWheel.setVisibility(operation != null && !operation.isDone() ? View.VISIBLE : View.INVISIBLE);
        }
        if (operation != null) {
            operation.getStateChangeSignal().add(_operationStateHandler);
            // Checks the state right away, so an operation that finished before the handler was
            // added still completes through the same UI-thread post.
            _operationStateHandler.onDispatch(operation);
        }
    }

    /**
     * Fades the cover out and then sets it GONE. Overloads View.animate().
     */
    public void animate(AnimationType animationType) {
        // Without a content view, the two-stage type falls back to a single fade of the whole
        // cover.
        if (animationType == AnimationType.TWO_STAGE_FADE_AND_HIDE && _contentView != null) {
            // When the content has faded, the whole cover fades next, so the background stays
            // until the second stage.
            fadeOut(_contentView, new Runnable() {
                @Override
                public void run() {
                    fadeOut(SplashScreenView.this, null);
                }
            });
        } else {
            fadeOut(this, null);
        }
    }

    private synchronized void onOperationDone(Operation operation) {
        // The post may arrive after setOperation has moved to another operation; such a stale
        // completion is ignored by the identity check.
        if (operation != _operation) {
            return;
        }
        // Unsubscribes, so later dispatches for this operation post nothing more.
        operation.getStateChangeSignal().remove(_operationStateHandler);
        if (_progressWheel != null) {
            _progressWheel.setVisibility(View.INVISIBLE);
        }
        // The field is cleared before the run, so a repeated done dispatch, or a setOperation from
        // inside the callback, cannot run it twice.
        Runnable onDone = _onOperationDone;
        _onOperationDone = null;
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * Fades the view out and sets it GONE (the inner content INVISIBLE so the cover keeps its
     * layout), then runs next.
     */
    private void fadeOut(final View view, final Runnable next) {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(FADE_DURATION_MS);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (view == SplashScreenView.this) {
                    setVisibility(View.GONE);
                    // the next showing starts with its content visible again
                    if (_contentView != null) {
                        _contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Only the inner content takes this path, and it becomes INVISIBLE rather than
                    // GONE.
                    view.setVisibility(View.INVISIBLE);
                }
                if (next != null) {
                    next.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(animation);
    }
}
