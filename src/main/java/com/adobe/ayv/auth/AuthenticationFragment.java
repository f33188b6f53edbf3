/*
 * The sign-in dialog fragment. It checks the fields locally and hands valid credentials to an
 * AuthenticationHandler, created in onCreate, which calls back onSignInSucceeded, onSignInRejected
 * or onSignInFailed. Errors go on a field through showTransientError, which keeps at most one
 * ErrorClearingTextWatcher per field in _errorWatchers. Each watcher calls clearTransientError
 * when its field is edited. The handler is released in onDestroy so that a sign-in still running
 * is cancelled.
 */
package com.adobe.ayv.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The sign-in dialog: email and password fields and a sign-in button. Field errors are shown on
 * the field and cleared by an ErrorClearingTextWatcher as soon as the reader edits it.
 */
public class AuthenticationFragment extends DialogFragment
{
    /**
     * Used both as the fragment's tag when shown and to look for an existing instance, so the two
     * must stay the same.
     */
    private static final String TAG = "AuthenticationFragment";

    /**
     * Null until the injection in onCreate, so it must not be used earlier.
     */
    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;

    private AuthenticationHandler _authenticationHandler;
    private EditText _emailField;
    private EditText _passwordField;
    /** The watcher that clears each field's error, by view id. */
    private final Map<Integer, ErrorClearingTextWatcher> _errorWatchers = new HashMap<Integer, ErrorClearingTextWatcher>();

    /**
     * Shows the dialog unless it is already showing.
     */
    public static void showAuthenticationDialog(FragmentActivity activity)
    {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // A second call while this dialog is already in the fragment manager does nothing, so
        // repeated taps do not stack dialogs.
        if (fragmentManager.findFragmentByTag(TAG) == null)
        {
            new AuthenticationFragment().show(fragmentManager, TAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before the next line, which reads the field this injection fills.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _authenticationHandler = _authenticationHandlerFactory.createAuthenticationHandler(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // No parent is passed, because the AlertDialog becomes the view's container.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.authentication_dialog, null);
        _emailField = (EditText) view.findViewById(R.id.auth_email);
        _passwordField = (EditText) view.findViewById(R.id.auth_password);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.auth_title)
                .setView(view)
                .setPositiveButton(R.string.auth_sign_in, null)
                .setNegativeButton(R.string.auth_cancel, null)
                .create();
        // Set here rather than in the builder, so a click does not close the dialog before the
        // sign-in has succeeded.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // getButton returns null until the dialog is shown, which is why this listener is
                // attached in onShow.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        submit();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onDestroy()
    {
        // Cancels any sign-in still running and dismisses its progress dialog before the fragment
        // goes away.
        _authenticationHandler.release();
        super.onDestroy();
    }

    private void submit()
    {
        // The email is trimmed but the password is not, so an all-space email counts as empty
        // while spaces in a password are kept.
        String email = _emailField.getText().toString().trim();
        String password = _passwordField.getText().toString();
        // Only one error is shown at a time, and the email is checked first; a sign-in starts only
        // when both fields are non-empty.
        if (email.isEmpty())
        {
            showTransientError(R.id.auth_email, getString(R.string.auth_error_email_required));
        }
        else if (password.isEmpty())
        {
            showTransientError(R.id.auth_password, getString(R.string.auth_error_password_required));
        }
        else
        {
            _authenticationHandler.signIn(email, password);
        }
    }

    void onSignInSucceeded()
    {
        // Allows state loss because this callback can arrive after the activity has saved its
        // state, when a plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    void onSignInRejected()
    {
        // Rejected credentials and other failures are both shown on the password field, with
        // different messages.
        showTransientError(R.id.auth_password, getString(R.string.auth_error_invalid_credentials));
    }

    void onSignInFailed()
    {
        showTransientError(R.id.auth_password, getString(R.string.auth_error_failed));
    }

    /**
     * Shows errorText on the field until the reader edits it.
     */
    private void showTransientError(int viewId, String errorText)
    {
        // An id other than the two fields gives null, and then nothing is shown.
        EditText field = getField(viewId);
        if (field == null)
        {
            return;
        }
        // Drops the watcher of an earlier error on this field, so one field never has two
        // watchers.
        ErrorClearingTextWatcher oldWatcher = _errorWatchers.remove(viewId);
        if (oldWatcher != null)
        {
            field.removeTextChangedListener(oldWatcher);
        }
        // Focusing after setting the error makes the field show its error popup.
        field.setError(errorText);
        field.requestFocus();
        ErrorClearingTextWatcher watcher = new ErrorClearingTextWatcher(this, viewId, errorText);
        field.addTextChangedListener(watcher);
        _errorWatchers.put(viewId, watcher);
    }

    /**
     * Called by the watcher when the field is edited: clears the error it was made for and
     * removes the watcher.
     */
    public void clearTransientError(int viewId, ErrorClearingTextWatcher watcher, String errorText)
    {
        EditText field = getField(viewId);
        if (field == null)
        {
            return;
        }
        // Clears only if the field still shows the text this watcher was made for; for example, a
        // watcher made for "email required" leaves a newer, different error in place.
        // contentEquals is used because getError returns a CharSequence.
        if (field.getError() != null && errorText != null && errorText.contentEquals(field.getError()))
        {
            field.setError(null);
        }
        // The watcher is removed from the field, so each watcher acts on the first edit only.
        field.removeTextChangedListener(watcher);
        // The map entry is dropped only if it still holds this watcher, so a stale watcher cannot
        // remove the entry of a newer one.
        if (_errorWatchers.get(viewId) == watcher)
        {
            _errorWatchers.remove(viewId);
        }
    }

    private EditText getField(int viewId)
    {
        if (viewId == R.id.auth_email)
        {
            return _emailField;
        }
        if (viewId == R.id.auth_password)
        {
            return _passwordField;
        }
        return null;
    }
}
