/*
 * Runs the helper and treats a null principal as failure, throwing EAC00001 instead of returning
 * it.
 */
package com.lanmeren.ac;

import java.security.Principal;

public class DefaultAuthenticator implements Authenticator
{

	@Override
    public Principal authenticate(Credentials credentials, AuthenticatorHelper helper) throws ACException
    {
    	Principal principal = helper.help(credentials);
    	if (null == principal)
    	{
    		throw new ACException(ErrorCodes.EAC00001);
    	}
    	return principal;
    }
}
