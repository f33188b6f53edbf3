package com.adobe.ayv.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating AuthenticationHandler objects
 * 
 */
@Singleton
public class AuthenticationHandlerFactory
{
	/**
	 * Filled by the generated adapter after construction, so it is still null while the
	 * constructor runs.
	 */
	@Inject
	ObjectGraph _applicationGraph;
	
	@Inject
	public AuthenticationHandlerFactory()
	{
	}
	
	/**
	 * Creates an AuthenticationHandler object and initializes it with the AuthenticationFragment object parameter.
	 * Calls inject on the newly constructed AuthenticationHandler to take care of its dependency injections.
	 * 
	 * @param authFragment  The AuthenticationFragment object to provide with the AuthenticationHandler.
	 * @return The newly created AuthenticationHandler object.
	 */
	public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment authFragment)
	{
		AuthenticationHandler retVal = new AuthenticationHandler(authFragment);
		// The handler is built with new rather than by the graph, so its injected fields stay
		// unset until this call fills them.
		_applicationGraph.inject(retVal);
		return retVal;
	}
}
