/*
 * Checks a username and password against a stored secret. It encrypts the given password with
 * defaultKey through LocalUtils and compares the result byte for byte with the stored value, using
 * UTF-8 where available. Warnings raised on the way travel with the returned principal, while
 * mismatches and absent input end in exceptions.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.Credentials;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.util.CommonUtils;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

public class LocalHelper extends DefaultLocalHelper {
    /**
     * Passed to LocalUtils.encrypt; set it with defaultKey before authenticating.
     */
    protected String defaultKey;

    public LocalHelper(CredentialsDto userCredentials) {
        super(userCredentials);
    }
    public LocalHelper defaultKey(String defaultKey) {
        this.defaultKey = defaultKey;
        return this;
    }

    @Override
    protected TrinityPrincipal validateAuthentication(Credentials credentials) throws ACException {
        // Any other Credentials type fails here with a ClassCastException.
        UsernamePasswordCredentials upc = (UsernamePasswordCredentials) credentials;
        if (null != userCredentials && null != upc.getSecret() && upc.getSecret().length != 0) {
            ACException warning = null;
            Charset charset;
            try {
                charset = Charset.forName("UTF-8");
            }
            catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
                // Falls back to the platform charset and records the lookup failure as a warning.
                charset = Charset.defaultCharset();
                warning = new ACException(e, ErrorCodes.WAC11002);
            }
            byte[] plainBytes = userCredentials.getSecret().getBytes(charset);
            // Stays a zeroed buffer of the stored secret's length if encrypt returns null.
            byte[] encryptedBytes = new byte[plainBytes.length];
            try {
                String encrypted = LocalUtils.encrypt(upc.getSecret(), defaultKey);
                if (null != encrypted) {
                    encryptedBytes = encrypted.getBytes(charset);
                }
            }
            catch (ACException e) {
                // Only warning-level errors are collected; any other error propagates directly,
                // without the EAC00001 wrapping below.
                if (!e.getErrorCode().isWarning()) {
                    throw e;
                }
                if (null == warning) {
                    warning = e;
                }
                else {
                    warning.addSuppressed(e);
                }
            }
            try {
                // the stored secret must match the encrypted given secret
                if (!CommonUtils.slowEquals(plainBytes, encryptedBytes)) {
                    throw new ACException(ErrorCodes.EAC20002);
                }
                return new TrinityPrincipal(userCredentials.getUserid(), warning);
            }
            catch (ACException e) {
                // A mismatch surfaces as EAC00001 with the EAC20002 cause attached as a suppressed
                // error.
                ACException mainError = new ACException(ErrorCodes.EAC00001);
                mainError.addSuppressed(e);
                throw mainError;
            }
            finally {
                // Clears both byte copies of the secrets whether the comparison passed or failed.
                CommonUtils.wipe(plainBytes);
                CommonUtils.wipe(encryptedBytes);
            }
        }
        else {
            // dummy comparison so a missing user takes about as long as a real check
            byte[] padding = new byte[256];
            Arrays.fill(padding, (byte) 0x20);
            CommonUtils.slowEquals(new byte[256], padding);
            // Reached when no user record exists or when the given secret is null or empty.
            throw new ACException(ErrorCodes.EAC20001);
        }
    }
}
