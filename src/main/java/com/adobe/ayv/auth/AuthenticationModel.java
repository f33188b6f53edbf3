package com.adobe.ayv.auth;

import android.content.Intent;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.controller.LoadAt;
import com.adobe.ayv.collectionview.controller.NavigationController;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.joins.CollectionElement;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationFactory;
import com.adobe.ayv.operation.OperationOwner;
import com.adobe.ayv.operation.OperationOwnerDelegate;
import com.adobe.ayv.operation.SignInOperation;
import com.adobe.ayv.operation.SignOutOperation;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.ModificationKey;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationModel implements OperationOwner
{
    @Inject
    OperationFactory _operationFactory;

    @Inject
    BackgroundExecutor _executor;

    private final AuthenticationProvider _authenticationProvider;
    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null)
    {
        @Override
        protected void onStateChangingOperationChange(Operation oldValue, Operation newValue)
        {
            // Each change of the running sign-in or sign-out operation is republished on this
            // model's own signal, so listeners need only one subscription.
            _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "currentStateChangingOperation", oldValue, newValue));
        }
    };

    /**
     * Handler for changes coming from the AuthenticationProvider
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>()
    {
        @Override
        public void onDispatch(final PropertyChange<AuthenticationProvider> propertyChange)
        {
            // Provider names are renamed for model listeners: "isAuthenticated" becomes
            // "isSignedIn" and "isAuthenticationEnabled" becomes "hasAuthentication"; any other
            // property is dropped.
            if (propertyChange.getPropertyName().equals("isAuthenticated"))
            {
                // Dispatched before any restart below, so listeners learn of the sign-out before
                // the task is cleared.
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "isSignedIn", propertyChange.getOldValue(), propertyChange.getNewValue()));

                /*
                 * If we have signed out, reset the top level content's scroll position and
                 * restart the app at the top level content.
                 */
                if (!(boolean) propertyChange.getNewValue())
                {
                    // Reached only when the new value is false, meaning sign-out; the cast
                    // unboxes, so a null new value throws before this point.
                    final CollectionElement topLevelContentStartElement = MainApplication.getPublication().getTopLevelContent();
                    
                    // The scroll position is cleared before persisting, so the saved top-level
                    // content reopens at its start.
                    topLevelContentStartElement.setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
                    topLevelContentStartElement.backgroundPersist();
                    
                    //  Construct @LoadAt which will cause us to restart at the start.
                    final LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelContentStartElement.getId(), null, null, null, null, null, null, null);

                    //  Reenter at the CollectionActivity (start) with the launching parameters.
                    final Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
                    intent.putExtra("load_at", loadAt);
                    // CLEAR_TASK with NEW_TASK drops every activity already in the task, so
                    // nothing opened while signed in stays on the back stack; NEW_TASK is also
                    // needed to start from the application context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainApplication.getAppContext().startActivity(intent);
                }
            }
            else if (propertyChange.getPropertyName().equals("isAuthenticationEnabled"))
            {
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "hasAuthentication", propertyChange.getOldValue(), propertyChange.getNewValue()));
            }
        }
    };

    @Inject
	public AuthenticationModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider)
	{
        // Must be assigned before the handler is registered below, because the handler dispatches
        // on this signal.
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        // This class never removes the handler, so it stays subscribed for as long as the provider
        // keeps it.
        _authenticationProvider.getChangedSignal().add(_authenticationChangedHandler);
	}

    /** {@inheritDoc} */    
    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /** {@inheritDoc} */    
    @Override
    public void registerOperation(Operation<?> operation)
    {
        _operationOwnerDelegate.registerOperation(operation);
    }

    /** {@inheritDoc} */    
    @Override
    public void operationComplete(Operation<?> operation)
    {
        _operationOwnerDelegate.operationComplete(operation);
    }

    /** {@inheritDoc} */    
    @Override
    public boolean validateKey(ModificationKey key)
    {
        return _operationOwnerDelegate.validateKey(key);
    }

    /**
     * Getter for changed signal
     * @return The Signal object for the change signal
     */
    public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * Start a SignInOperation
     * @param sUserID   Username
     * @param sPassword Password
     * @return The newly started operation, or null if none was started
     */
    public SignInOperation signIn(String sUserID, String sPassword) {
        SignInOperation retval = null;

        // Only one state-changing operation runs at a time; calling this while one is in progress
        // returns null and starts nothing.
        if (getCurrentStateChangingOperation() == null) {
            retval = _operationFactory.createSignIn(this, sUserID, sPassword, null);
            try {
                // A double start discards the operation and returns null, so callers treat it
                // exactly like "not started".
                retval.start(_executor);
            }
            catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
                retval = null;
            }
        }

        return retval;
    }

    /**
     * Start a SignOutOperation
     * @return The newly started operation, or null if none was started
     */
    public SignOutOperation signOut() {
        SignOutOperation retval = null;

        // Same single-operation rule as signIn.
        if (getCurrentStateChangingOperation() == null) {
            retval = _operationFactory.createSignOut(this);

            try {
                retval.start(_executor);
            }
            catch (Operation.DoubleStartException ex) {
                DpsLog.w(DpsLogCategory.MODEL, ex, "Unexpected double start");
                retval = null;
            }
        }

        return retval;
    }

    /**
     * Is there a signed in user
     * @return true if the current authentication provider is signed in, false otherwise
     */
    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * Is authentication enabled
     * @return true if the current authentication provider has authentication enabled, false otherwise
     */
    public boolean hasAuthentication() {
        return _authenticationProvider.isAuthenticationEnabled();
    }
}
