/*
 * Operation that logs the user out through the injected authentication provider; its Dagger
 * binding both constructs and injects it.
 */
package com.adobe.ayv.operation;

import com.adobe.ayv.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignOutOperation extends Operation<Void> {

	@Inject
	AuthenticationProvider _authenticationProvider;

	protected SignOutOperation() {
		super(true);
	}

	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.logout();
	}

}
