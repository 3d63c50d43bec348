/*
 * Holds one salted PBKDF2 password record and converts it to and from the text form
 * version:iterations:hexsalt:hexhash. A record is built in one of three ways: fresh from a secret
 * with a random salt, parsed from stored text, or as a space-filled filler when there is nothing
 * usable to parse. isEquals then re-derives the hash with the record's own salt and iteration
 * count. destroy wipes the salt and hash arrays and marks the record destroyed.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ACV;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.util.CommonUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

@ACV(version = 2)
final class V2 implements Destroyable {
    static final String VERSION = "ACV2";
    static final String PBKDF2_ALGORITHMS = "PBKDF2WithHmacSHA1";
    static final String SALT_ALGORITHMS = "SHA1PRNG";
    static final int SALT_BYTES = 64;
    static final int HASH_BYTES = 256;
    static final int ITERATIONS = 10000;
    static final char SEPARATOR_CHAR = ':';

    final String version;
    final int iterations;
    final byte[] salt;
    final byte[] hash;

    private boolean destroy;
    V2() {
        version = VERSION;
        // nextInt's bound is exclusive, so the count falls between 10000 and 20000 inclusive.
        iterations = ThreadLocalRandom.current().nextInt(ITERATIONS, ITERATIONS * 2 + 1);
        salt = new byte[SALT_BYTES];
        Arrays.fill(salt, (byte) ' ');
        hash = new byte[HASH_BYTES];
        Arrays.fill(hash, (byte) ' ');
    }

    V2(String secret){
        if (null == secret) {
            version = VERSION;
            iterations = ThreadLocalRandom.current().nextInt(ITERATIONS, ITERATIONS * 2 + 1);
            salt = new byte[SALT_BYTES];
            Arrays.fill(salt, (byte) ' ');
            hash = new byte[HASH_BYTES];
            Arrays.fill(hash, (byte) ' ');
            return;
        }
        // A missing or extra field yields the filler record instead of an error, but a non-numeric
        // iteration field still throws NumberFormatException from parseInt.
        String[] parts = secret.split(":");
        // need same length as $version:$iterations:$salt:$hash
        if (parts.length != 4) {
            version = VERSION;
            iterations = ThreadLocalRandom.current().nextInt(ITERATIONS, ITERATIONS * 2 + 1);
            salt = new byte[SALT_BYTES];
            Arrays.fill(salt, (byte) ' ');
            hash = new byte[HASH_BYTES];
            Arrays.fill(hash, (byte) ' ');
        }
        else {
            // The version text is kept as stored and is not checked against VERSION.
            version = parts[0];
            iterations = Integer.parseInt(parts[1]);
            salt = CommonUtils.hexToBytes(parts[2].toCharArray());
            hash = CommonUtils.hexToBytes(parts[3].toCharArray());
        }
    }

    V2(char[] secret) throws ACException {
        try {
            version = VERSION;
            iterations = ThreadLocalRandom.current().nextInt(ITERATIONS, ITERATIONS * 2 + 1);
            salt = LocalUtilsV2.salt(SALT_ALGORITHMS, SALT_BYTES);
            hash = LocalUtilsV2.hash(secret, salt, iterations, HASH_BYTES);
        }
        catch (GeneralSecurityException e) {
            // Security provider failures, such as a missing algorithm, are rethrown as ACException
            // with WAC11001.
            throw new ACException(e, ErrorCodes.WAC11001, e.getMessage());
        }
    }

    final boolean isEquals(char[] secret) throws ACException {
        try {
            // Uses the stored iterations, so records with differing counts still verify.
            byte[] target = LocalUtilsV2.hash(secret, salt, iterations, HASH_BYTES);
            return CommonUtils.slowEquals(hash, target);
        }
        catch (GeneralSecurityException e) {
            throw new ACException(e, ErrorCodes.WAC11001, e.getMessage());
        }
    }
    @Override
    public final String toString() {
        // Example shape: ACV2:12345:<salt hex>:<hash hex>, which the String constructor splits
        // back into four parts.
        return version + SEPARATOR_CHAR + iterations + SEPARATOR_CHAR + CommonUtils.bytesToHex(salt) + SEPARATOR_CHAR + CommonUtils.bytesToHex(hash);
    }

    @Override
    public void destroy() throws DestroyFailedException {
        CommonUtils.wipe(hash);
        CommonUtils.wipe(salt);
        destroy = true;
    }

    @Override
    public boolean isDestroyed() {
        return this.destroy;
    }
}
