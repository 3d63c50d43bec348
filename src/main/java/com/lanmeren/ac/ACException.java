/*
 * Checked exception that carries an ErrorCodes value and an optional reset-credentials token.
 * Every constructor ends in the three-argument one. A missing code defaults to EAC99999 and a
 * missing message to the empty string. The token starts null and is only filled by
 * setResetCredentialsToken after construction.
 */
package com.lanmeren.ac;

import java.util.concurrent.atomic.AtomicReference;

public class ACException extends Exception {
    
    private static final long serialVersionUID = -3505728357883861607L;
    private final ErrorCodes errorCode;
    /**
     * The AtomicReference lets this final field still change after construction. It starts with no
     * token, so getResetCredentialsToken returns null until a token is set.
     */
    private final AtomicReference<String> resetCredentialsToken;

    public ACException() {
        this(ErrorCodes.EAC99999);
    }

    public ACException(String message) {
        this(ErrorCodes.EAC99999, message);
    }
    
    public ACException(ErrorCodes errorCode) {
        this(errorCode, "");
    }

    public ACException(ErrorCodes errorCode, String message) {
        this(null, errorCode, message);
    }

    public ACException(Throwable cause, ErrorCodes errorCode) {
        this(cause, errorCode, "");
    }
    
    public ACException(Throwable cause, ErrorCodes errorCode, String message) {
        // Suppression and a writable stack trace are both on, so the stack is captured where the
        // exception is built.
        super(message, cause, true, true);

        this.errorCode = errorCode;
        resetCredentialsToken = new AtomicReference<>();
    }
    
    public ErrorCodes getErrorCode() {
        return errorCode;
    }
    
    public String getResetCredentialsToken() {
        return resetCredentialsToken.get();
    }

    public void setResetCredentialsToken(String resetCredentialsToken) {
        this.resetCredentialsToken.set(resetCredentialsToken);
    }
}
