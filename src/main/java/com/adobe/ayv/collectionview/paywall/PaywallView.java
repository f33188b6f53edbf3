/*
 * Covers content the reader may not open and keeps its buy and sign-in buttons in step with the
 * reader's state. After inflation binds the child views and click handlers, postConstruct must be
 * called before anything else, since it supplies the collection, element and services that every
 * other method reads. postConstruct subscribes to authentication changes and starts a background
 * refresh of offers. Both paths end by posting one shared runnable to the UI thread, which
 * recomputes button visibility from the authentication model and the offers the entitlement
 * service holds. Title, author and thumbnail are set separately, and the thumbnail URL is built
 * off the UI thread.
 */
package com.adobe.ayv.collectionview.paywall;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.ayv.R;
import com.adobe.ayv.auth.AuthenticationFragment;
import com.adobe.ayv.auth.AuthenticationModel;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.entitlement.EntitlementService;
import com.adobe.ayv.model.Collection;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.DynamicSizedImageHref;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Full-screen cover over content the reader is not entitled to: title, author and thumbnail, with
 * a button that lists the offers to buy and one to sign in.
 */
public class PaywallView extends FrameLayout
{
    /**
     * These seven stay null until postConstruct; the click handlers, updateAuthenticationState and
     * setImageViewUrl all read them, so postConstruct has to come first.
     */
    private Collection _collection;
    private ContentElement _contentElement;
    private EntitlementService _entitlementService;
    private AuthenticationModel _authenticationModel;
    private ThreadUtils _threadUtils;
    private BackgroundExecutor _executor;
    private SettingsService _settingsService;

    /**
     * Bound once in onFinishInflate from the inflated layout, and used only on the UI thread.
     */
    private TextView _titleView;
    private TextView _authorView;
    private ImageView _imageView;
    private Button _buyButton;
    private Button _signInButton;

    /**
     * One shared instance is posted from both the offers refresh and the authentication signal.
     * Each run reads the current state, so several posts in a row only repeat the same result.
     */
    private final Runnable _updateAuthenticationStateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateAuthenticationState();
        }
    };

    /**
     * Held in a field: signals keep their handlers only weakly.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> changes)
        {
            // Views are changed only on the UI thread, so the update is posted there rather than
            // run here.
            _threadUtils.runOnUiThread(_updateAuthenticationStateRunnable);
        }
    };

    public PaywallView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The casts assume that the layout's ids name these widget types.
        _titleView = (TextView) findViewById(R.id.paywall_title);
        _authorView = (TextView) findViewById(R.id.paywall_author);
        _imageView = (ImageView) findViewById(R.id.paywall_image);
        _buyButton = (Button) findViewById(R.id.paywall_buy);
        _signInButton = (Button) findViewById(R.id.paywall_sign_in);

        _buyButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The cast assumes the view sits in a FragmentActivity; the dialog gets the
                // collection and element that postConstruct set.
                PaywallDialogFragment.showOffers((FragmentActivity) getContext(), _collection, _contentElement);
            }
        });
        _signInButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same FragmentActivity assumption as the buy button; after a sign-in, the
                // authentication signal refreshes the buttons.
                AuthenticationFragment.showAuthenticationDialog((FragmentActivity) getContext());
            }
        });
    }

    /**
     * Hands over what the view shows and the services it uses, then fetches the element's offers.
     */
    public void postConstruct(Collection collection, ContentElement contentElement, EntitlementService entitlementService,
                              AuthenticationModel authenticationModel, ThreadUtils threadUtils, BackgroundExecutor executor,
                              SettingsService settingsService)
    {
        _collection = collection;
        _contentElement = contentElement;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _threadUtils = threadUtils;
        _executor = executor;
        _settingsService = settingsService;

        // Subscribing before the refresh starts means a sign-in during the fetch still triggers an
        // update.
        _authenticationModel.getChangedSignal().add(_authChangedHandler);
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs on the executor so the fetch stays off the UI thread. A failure is only
                    // logged, and the buttons are updated afterwards either way, from whatever
                    // offers the service already holds.
                    _entitlementService.refreshOffers(_contentElement);
                }
                catch (Exception e)
                {
                    DpsLog.e(DpsLogCategory.PAYWALL, e, "Refreshing offers for %s failed", _contentElement.getId());
                }
                _threadUtils.runOnUiThread(_updateAuthenticationStateRunnable);
            }
        });
    }

    public void setTitle(String title)
    {
        _titleView.setText(title);
        // A null title hides the view (GONE, so it takes no space); an empty string still leaves
        // it VISIBLE.
        _titleView.setVisibility(title != null ? VISIBLE : GONE);
    }

    public void setAuthor(String author)
    {
        _authorView.setText(author);
        // Same rule as the title: only null hides the author.
        _authorView.setVisibility(author != null ? VISIBLE : GONE);
    }

    /**
     * Loads the thumbnail; its href is resolved against the entity's folder in the background,
     * since that may wait for the endpoints.
     */
    public void setImageViewUrl(final String entityId, final DynamicSizedImageHref href)
    {
        // With no href the image is hidden and no background work starts.
        if (href == null)
        {
            _imageView.setVisibility(GONE);
            return;
        }
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // createDeliveryUrl may throw, so it runs inside the try. Only the URL is
                    // built in the background, from the default href rather than a sized one;
                    // Glide is started back on the UI thread.
                    final String url = _settingsService.createDeliveryUrl(entityId, href.getDefaultHref());
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // fitCenter scales the image to fit inside the view without cropping.
                            Glide.with(getContext()).load(url).fitCenter().into(_imageView);
                        }
                    });
                }
                catch (Exception e)
                {
                    // On failure nothing is loaded, and the image view keeps whatever it showed
                    // before.
                    DpsLog.e(DpsLogCategory.PAYWALL, e, "Failed to load the paywall image of %s", entityId);
                }
            }
        });
    }

    /**
     * Sign-in is offered while authentication is enabled and nobody is signed in; buying while
     * the collection or the element has offers.
     */
    public void updateAuthenticationState()
    {
        // Example: with authentication enabled and nobody signed in, the button is VISIBLE; once
        // signed in, or with no authentication at all, it is GONE.
        _signInButton.setVisibility(_authenticationModel.hasAuthentication() && !_authenticationModel.isSignedIn() ? VISIBLE : GONE);
        // Offers on either the element or its collection count. Because of the short-circuit, the
        // collection is queried only when the element has none.
        boolean hasOffers = !_entitlementService.getOffers(_contentElement).isEmpty()
                || !_entitlementService.getOffers(_collection).isEmpty();
        _buyButton.setVisibility(hasOffers ? VISIBLE : GONE);
    }

    /**
     * Fades out, then leaves the view GONE.
     */
    public void hidePaywall()
    {
        // From fully opaque to transparent over 300 ms.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The alpha animation does not change visibility by itself, so the view is set
                // GONE when it ends; clearAnimation then drops the finished animation from the
                // view.
                setVisibility(GONE);
                clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        startAnimation(animation);
    }
}
