/*
 * Low-level primitives for V2: random salt generation and PBKDF2 key derivation.
 */
package com.lanmeren.ac.local;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class LocalUtilsV2 {

    /**
     * Throws NoSuchAlgorithmException when the named SecureRandom algorithm is unavailable.
     */
    static byte[] salt(String algorithm, int bytes) throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance(algorithm);
        byte[] salt = new byte[bytes];
        sr.nextBytes(salt);
        return salt;
    }

    static byte[] hash(char[] secret, byte[] salt, int iterations, int bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Key length is given in bits, so 256 requested bytes become 2048 bits.
        PBEKeySpec spec = new PBEKeySpec(secret, salt, iterations, bytes * 8);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(V2.PBKDF2_ALGORITHMS);
            return factory.generateSecret(spec).getEncoded();
        }
        finally {
            // Clears the spec's copy of the password even when derivation fails.
            spec.clearPassword();
        }
    }
}
