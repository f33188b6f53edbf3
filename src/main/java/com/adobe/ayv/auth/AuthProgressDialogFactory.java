/*
 * Creates and shows the modal, spinner-only progress dialog used during sign-in, with its text
 * taken from the auth_progress resource, and returns the dialog so the caller can dismiss it.
 */
package com.adobe.ayv.auth;

import android.app.ProgressDialog;
import android.content.Context;

import com.adobe.ayv.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds the progress dialog shown while a sign-in runs.
 */
@Singleton
public class AuthProgressDialogFactory
{
    @Inject
    public AuthProgressDialogFactory()
    {
    }

    /**
     * Shows an indeterminate dialog that the reader cannot dismiss; the caller dismisses it.
     */
    public ProgressDialog show(Context context)
    {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.auth_progress));
        dialog.setIndeterminate(true);
        // Back and outside taps cannot close the dialog, so it stays up until the sign-in code
        // dismisses it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
