/*
 * Base for local authenticator helpers: a subclass checks the credentials in
 * validateAuthentication, and help then applies the configured expiry rules to the returned
 * principal. The fluent setters powerUser and authenticationRules should run before help, because
 * every rule check reads the shared rule map and userCredentials. Any ACException from validation
 * or from the expiry checks goes through validateRuleOnError, which attaches extra suppressed
 * errors before it is rethrown.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticationRules;
import com.lanmeren.ac.AuthenticatorHelper;
import com.lanmeren.ac.Credentials;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.rule.AuthenticateRule;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

public abstract class DefaultLocalHelper implements AuthenticatorHelper {
    protected final CredentialsDto userCredentials;
    /**
     * Keyed by rule kind; a missing key turns that rule off, so an empty map accepts every
     * credential age.
     */
    protected Map<AuthenticationRules, AuthenticateRule> authenticationRules;
    protected boolean powerUser;
    public DefaultLocalHelper(CredentialsDto userCredentials) {
        this.userCredentials = userCredentials;
        authenticationRules = new HashMap<>();
    }
    public DefaultLocalHelper powerUser(boolean powerUser) {
        this.powerUser = powerUser;
        return this;
    }
    /**
     * Merges into the existing map, so repeated calls add to it and a later rule replaces one with
     * the same key; null is ignored.
     */
    public DefaultLocalHelper authenticationRules(Map<AuthenticationRules, AuthenticateRule> authenticationRules) {
        if (null != authenticationRules) {
            this.authenticationRules.putAll(authenticationRules);
        }
        return this;
    }

    @Override
    public final Principal help(Credentials credentials) throws ACException {
        try {
            TrinityPrincipal principal = validateAuthentication(credentials);
            principal.setPowerUser(powerUser);
            // This throws when ERROR_ON_SECRET_EXPIRED is set, and the catch below handles it;
            // false means the secret is expired but only a warning is attached.
            if (!isValidSecretExpiredRules()) {
                principal.addSuppressedError(new ACException(powerUser ? ErrorCodes.WAC01005 : ErrorCodes.WAC00005));
                principal.setCredentialsExpiredWarning(true);
            }
            if (isValidCredentialsPriorExpireRule()) {
                principal.setCredentialsExpirationWarning(true);
            }
            return principal;
        }
        catch (ACException error) {
            throw validateRuleOnError(error);
        }
    }

    // Valid Credentials Expired
    protected void validateValidCredentialsExpiredRule() throws ACException {
        // Unlike isValidSecretExpiredRules, an expired secret always throws here, whether or not
        // ERROR_ON_SECRET_EXPIRED is set.
        if (!isValidSecretExpiredRule()) {
            ACException validCredentialsButExpiredError = new ACException(powerUser ? ErrorCodes.EAC01005 : ErrorCodes.EAC00005);
            if (powerUser
                    || authenticationRules.containsKey(AuthenticationRules.ENABLE_RESET_EXPIRED_CREDENTIALS)) {
                ACException resetCredentialsError = new ACException(ErrorCodes.EAC00010);
                resetCredentialsError.addSuppressed(validCredentialsButExpiredError);
                throw resetCredentialsError;
            }
            else {
                throw validCredentialsButExpiredError;
            }
        }
    }
    /**
     * True only when ERROR_ON_SECRET_EXPIRED and PRIOR_CREDENTIALS_EXPIRE_DAYS are both configured
     * and the prior-days rule rejects the last update timestamp.
     */
    protected boolean isValidCredentialsPriorExpireRule() {
        if (authenticationRules.containsKey(AuthenticationRules.ERROR_ON_SECRET_EXPIRED)
                && authenticationRules.containsKey(AuthenticationRules.PRIOR_CREDENTIALS_EXPIRE_DAYS)) {
            AuthenticateRule rule = authenticationRules.get(AuthenticationRules.PRIOR_CREDENTIALS_EXPIRE_DAYS);
            return !rule.isValid(userCredentials.getUpdateTimestamp());
        }
        return false;
    }
    protected ACException validateRuleOnError(ACException error) {
        // EAC20001 is returned untouched, so no expiry or power-user details are attached to it.
        if (ErrorCodes.EAC20001 == error.getErrorCode()) {
            return error;
        }
        else {
            // Example: for a failing power user whose secret is expired, the original error gets
            // EAC21005 and then EAC01001 as suppressed errors.
            if (!isValidSecretExpiredRule()) {
                error.addSuppressed(new ACException(powerUser ? ErrorCodes.EAC21005 : ErrorCodes.EAC20005));
            }
            if (powerUser) {
                error.addSuppressed(new ACException(ErrorCodes.EAC01001));
            }
            return error;
        }
    }

    protected abstract TrinityPrincipal validateAuthentication(Credentials credentials) throws ACException;

    /**
     * True when no ENFORCE_SECRET_EXPIRED rule is configured; otherwise it returns that rule's
     * verdict on the last update timestamp.
     */
    protected boolean isValidSecretExpiredRule() {
        if (authenticationRules.containsKey(AuthenticationRules.ENFORCE_SECRET_EXPIRED)) {
            AuthenticateRule rule = authenticationRules.get(AuthenticationRules.ENFORCE_SECRET_EXPIRED);
            return rule.isValid(userCredentials.getUpdateTimestamp());
        }
        return true;
    }

    /**
     * Returns true when the secret is not expired, and false when it is expired and
     * ERROR_ON_SECRET_EXPIRED is absent. With that rule present, it throws EAC00010 carrying the
     * expired error for a power user or when reset is enabled, and otherwise throws the expired
     * error itself.
     */
    protected boolean isValidSecretExpiredRules() throws ACException {
        if (!isValidSecretExpiredRule()) {
            if (authenticationRules.containsKey(AuthenticationRules.ERROR_ON_SECRET_EXPIRED)) {
                ACException validCredentialsButExpiredError = new ACException(powerUser ? ErrorCodes.EAC01005 : ErrorCodes.EAC00005);
                if (powerUser
                        || authenticationRules.containsKey(AuthenticationRules.ENABLE_RESET_EXPIRED_CREDENTIALS)) {
                    ACException resetCredentialsError = new ACException(ErrorCodes.EAC00010);
                    resetCredentialsError.addSuppressed(validCredentialsButExpiredError);
                    throw resetCredentialsError;
                }
                else {
                    throw validCredentialsButExpiredError;
                }
            }
            else {
                return false;
            }
        }
        return true;
    }
}
