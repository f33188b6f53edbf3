package com.adobe.ayv.auth;

import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;

/**
 * This class is the interface to the Authentication Providers
 *
 */
public interface AuthenticationProvider
{
    /**
     * Does the provider support authentication
     * @return true if the provider supports authentication, false otherwise
     */
    boolean isAuthenticationEnabled();

    /**
     * Is the current user authenticated
     * @return true if the current user is authenticated, false otherwise
     */
    boolean isAuthenticated();

    /**
     * Authenticates the provider and returns the result
     * @param sUsername The username
     * @param sPassword The password
     * @param sOperationReference The performing operation
     * @return true if authentication is successful
     * @throws Exception an exception is thrown if for some reason authentication could not be performed
     */
    boolean authenticate(String sUsername, String sPassword, String sOperationReference) throws Exception;

    /**
     * Log out from this provider
     */
	void logout();

	/**
	 * The Signal indicating that an authentication change has occurred
	 * @return The Signal class for this event
	 */
    Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();
}
