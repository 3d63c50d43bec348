/*
 * Wraps a public key as a JSON Web Key tagged with the given key id, turning jose4j's
 * JoseException, raised for example for an unsupported key type, into ACException EAC31004 that
 * carries the original message.
 */
package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;

import java.security.PublicKey;

import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.lang.JoseException;

public class JwkUtils {

    
    public static PublicJsonWebKey getPublicJwk(PublicKey key, String keyId)throws ACException {
        PublicJsonWebKey jwk = null;
        try {
            jwk = PublicJsonWebKey.Factory.newPublicJwk(key);
            jwk.setKeyId(keyId);
             return jwk;
        } catch (JoseException e) {
            throw new ACException(e, ErrorCodes.EAC31004, e.getMessage());
        }
    }
    
}
