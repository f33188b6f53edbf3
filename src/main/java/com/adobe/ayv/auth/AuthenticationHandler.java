/*
 * Drives one sign-in at a time for an AuthenticationFragment. signIn asks the AuthenticationModel
 * for a SignInOperation, shows a progress dialog and subscribes to the operation's state changes.
 * When the operation is done, onSignInDone runs on the UI thread. It unsubscribes, drops the
 * dialog and tells the fragment whether the sign-in succeeded, was rejected or failed. _operation
 * is shared by these paths: it is the busy guard and the identity check that lets only the current
 * operation report. release tears it all down.
 */
package com.adobe.ayv.auth;

import android.app.ProgressDialog;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.operation.Operation;
import com.adobe.ayv.operation.OperationState;
import com.adobe.ayv.operation.SignInOperation;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Runs the sign-in that the AuthenticationFragment asks for: starts it on the AuthenticationModel,
 * shows progress, and reports the outcome back to the fragment on the UI thread.
 */
public class AuthenticationHandler
{
    /**
     * The constructor does not set these fields, so they must be injected before signIn is called.
     */
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    AuthProgressDialogFactory _progressDialogFactory;
    @Inject
    ThreadUtils _threadUtils;

    private final AuthenticationFragment _authFragment;
    /**
     * Non-null exactly while a sign-in started here is in progress; cleared by onSignInDone or
     * release.
     */
    private SignInOperation _operation = null;
    private ProgressDialog _progressDialog = null;

    /**
     * Held in a field: signals keep their handlers only weakly.
     */
    private final Signal.Handler<Operation<Void>> _stateChangeHandler = new Signal.Handler<Operation<Void>>()
    {
        @Override
        public void onDispatch(final Operation<Void> operation)
        {
            // Intermediate state changes are ignored; only a terminal state is reported.
            if (operation.isDone())
            {
                // The signal may dispatch on any thread, but the dialog and the fragment must be
                // touched on the UI thread.
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onSignInDone(operation);
                    }
                });
            }
        }
    };

    public AuthenticationHandler(AuthenticationFragment authFragment)
    {
        _authFragment = authFragment;
    }

    /**
     * Starts signing in, unless one is already running. Call on the UI thread.
     */
    public void signIn(String email, String password)
    {
        // A second tap while a sign-in runs is ignored, with no error shown.
        if (_operation != null)
        {
            return;
        }
        SignInOperation operation = _authenticationModel.signIn(email, password);
        if (operation == null)
        {
            // Another sign-in or sign-out is still running.
            _authFragment.onSignInFailed();
            return;
        }
        _operation = operation;
        // The dialog is shown before subscribing, so a completion reported at once still finds a
        // dialog to dismiss.
        _progressDialog = _progressDialogFactory.show(_authFragment.getActivity());
        operation.getStateChangeSignal().add(_stateChangeHandler);
        // The operation may have ended before the handler was added.
        if (operation.isDone())
        {
            onSignInDone(operation);
        }
    }

    /**
     * Cancels a running sign-in and drops the progress dialog; the fragment is going away.
     */
    public void release()
    {
        if (_operation != null)
        {
            // Unsubscribing before cancelling keeps the cancel's state change from reaching a
            // fragment that is going away.
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
            _operation.cancel();
            _operation = null;
        }
        dismissProgress();
    }

    /**
     * A completed operation with the reader signed in is a success; completed without, the
     * credentials were rejected; failed or cancelled, the sign-in could not be done.
     */
    private void onSignInDone(Operation<?> operation)
    {
        // Makes the method run once per operation: if both the posted runnable and the direct call
        // in signIn arrive, or release has already cleared _operation, the later call returns
        // here.
        if (operation != _operation)
        {
            return;
        }
        _operation.getStateChangeSignal().remove(_stateChangeHandler);
        _operation = null;
        // Cleanup happens before the fragment is told, so a success that dismisses the dialog
        // never leaves the progress dialog showing.
        dismissProgress();

        if (operation.getState() == OperationState.COMPLETED)
        {
            if (_authenticationModel.isSignedIn())
            {
                _authFragment.onSignInSucceeded();
            }
            else
            {
                _authFragment.onSignInRejected();
            }
        }
        else
        {
            // Cancelled and failed both land here and are logged with the operation's state and
            // throwable.
            DpsLog.w(DpsLogCategory.AUTHENTICATION, operation.getThrowable(), "Sign-in ended with state %s", operation.getState());
            _authFragment.onSignInFailed();
        }
    }

    private void dismissProgress()
    {
        if (_progressDialog != null)
        {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }
}
