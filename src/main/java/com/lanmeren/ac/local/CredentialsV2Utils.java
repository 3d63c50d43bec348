/*
 * Static helpers over V2: hash turns a secret into a freshly salted version:iterations:salt:hash
 * string, and isEquals parses such a string, checks a secret against it, then wipes it.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.util.Log;

import javax.security.auth.DestroyFailedException;

public final class CredentialsV2Utils {
    private static Log log = Log.getLogger();

    public static boolean isEquals(String hashed, char[] secret) throws ACException {
        V2 v2 = new V2(hashed);
        boolean valid = v2.isEquals(secret);
        try {
            v2.destroy();
        }
        catch (DestroyFailedException e) {
            log.error(e);
        }
        return valid;
    }

    public static String hash(char[] secret) throws ACException {
        V2 v2 = new V2(secret);
        return v2.toString();
    }
}
