package com.adobe.ayv.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

/**
 * Class to handle clearing temporary error messages in edit text fields.
 * 
 */
public class ErrorClearingTextWatcher implements TextWatcher
{
	private String _errorText = null;
	/**
	 * Placeholder until the constructor, which always overwrites all three fields.
	 */
	private int _myViewId = -1;
	private AuthenticationFragment _authFragment = null;
	
	/**
	 * Get the error message being managed.
	 * 
	 * @return The error message being managed.
	 */
	public String getErrorText()
	{
		return _errorText;
	}

	/**
	 * Constructor for ErrorClearingTextWatcher.
	 * 
	 * @param authFragment  The AuthenticationFragment being managed.
	 * @param myViewId  The view ID for the view being managed.
	 * @param myError  The error text used to identify an error.
	 */
	public ErrorClearingTextWatcher(final AuthenticationFragment authFragment, final int myViewId, final String myError)
	{
		_authFragment = authFragment;
		_myViewId = myViewId;
		_errorText = myError;
		
		// Logs the view ID and message so this entry can be paired with the removal entry in
		// afterTextChanged.
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}

	/** {@inheritDoc} */
	@Override
	public void afterTextChanged(final Editable s)
	{
		// Runs on every edit; it passes itself and its own error text, so the fragment can tell
		// which watcher and which message the call belongs to.
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);		
	}

	/** {@inheritDoc} */
	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
	{
	}

	/** {@inheritDoc} */
	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{
	}
}
