/*
 * Callback an Authenticator can use to turn credentials into a Principal, reporting failure
 * through ACException.
 */
package com.lanmeren.ac;

import java.security.Principal;

public interface AuthenticatorHelper {
    Principal help(Credentials credentials) throws ACException;
}
