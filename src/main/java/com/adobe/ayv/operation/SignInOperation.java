/*
 * Operation that, when run, passes a username, password and token unchanged to the injected
 * authentication provider.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignInOperation extends Operation<Void> {

	@Inject
	AuthenticationProvider _authenticationProvider;

	private final String _username;
	private final String _password;
	private final String _token;

	protected SignInOperation(String username, String password, String token) {
		super(true);
		_username = username;
		_password = password;
		_token = token;
		// Set after the superclass constructor so sign-in is marked cancelable; sign-out leaves
		// this flag alone.
		_isCancelable = true;
	}

	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.authenticate(_username, _password, _token);
	}

}
