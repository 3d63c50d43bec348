/*
 * Checks the credentials, can delegate to the helper, and returns a Principal or throws
 * ACException.
 */
package com.lanmeren.ac;

import java.security.Principal;

public interface Authenticator {
    Principal authenticate(Credentials credentials, AuthenticatorHelper helper) throws ACException;
}
