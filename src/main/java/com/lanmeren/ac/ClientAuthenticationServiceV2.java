/*
 * Adds login with an access token, login with encrypted credentials, and credential change to the
 * basic client service. Timestamps are passed as strings.
 */
package com.lanmeren.ac;

import java.security.Principal;

import javax.security.auth.login.CredentialExpiredException;

public interface ClientAuthenticationServiceV2 extends ClientAuthenticationService {
    
    public Principal loginWithAccessToken(String timestamp, String ip, String isExecution) throws Exception;

    /**
     * CredentialExpiredException is declared on its own so callers can tell expired credentials
     * apart, even though Exception already covers it.
     */
    public Principal loginWithEncryptedCredentials(String encryptCredentials, String timestamp, String ip) 
            throws CredentialExpiredException, Exception;

    public void changeCredentials(String oldSecret, String encryptCredentials, String timestamp) throws Exception;
    
}
