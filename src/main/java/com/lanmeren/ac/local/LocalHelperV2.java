/*
 * Checks a username and password against a stored V2 record, which hashes the given password with
 * the stored salt and iteration count and compares the results.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.Credentials;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.dto.CredentialsDto;

import javax.security.auth.DestroyFailedException;

public class LocalHelperV2 extends DefaultLocalHelper {


    public LocalHelperV2(CredentialsDto userCredentials) {
        super(userCredentials);
    }

    @Override
    protected TrinityPrincipal validateAuthentication(Credentials credentials) throws ACException {
        UsernamePasswordCredentials upc = (UsernamePasswordCredentials) credentials;
        // With no user record, a filler V2 still runs a full hash, and a mismatch then reports
        // EAC20001 rather than EAC20002.
        V2 v2 = userCredentials == null ? new V2() : new V2(userCredentials.getSecret());
        TrinityPrincipal principal = null;
        try {
            if (!v2.isEquals(upc.getSecret())) {
                throw new ACException(null == userCredentials ? ErrorCodes.EAC20001 : ErrorCodes.EAC20002);
            }
            principal = new TrinityPrincipal(userCredentials.getUserid());
            return principal;
        }
        finally {
            try {
                v2.destroy();
            }
            catch (DestroyFailedException e) {
                // A wipe failure is attached only to a principal that was built; on the failure
                // path it is dropped.
                if (null != principal) {
                    principal.addSuppressedError(new ACException(e, ErrorCodes.WAC20001));
                }
            }
        }
    }
}
