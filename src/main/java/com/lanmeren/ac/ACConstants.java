/*
 * Shared constants for audit log entries and authentication action names. The class only holds
 * static values and cannot be instantiated.
 */
package com.lanmeren.ac;

public final class ACConstants {
    
    public static final String MODULE_NAME = "AC";
    
    /**
     * AuthenticationScheduleService uses this as the audit target type when it locks a user
     * account.
     */
    public static final String TYPE = "USER";
    
    /**
     * Audit log level
     */
    public static final char AUDIT_LOG_LEVEL = '1';
    
    /**
     * Authentication Method(Login)
     */
    public static final String AUTHENTICATION_METHOD_LOGIN = "Login";
    
    /**
     * Authentication Method(Logout)
     */
    public static final String AUTHENTICATION_METHOD_LOGOUT = "Logout";
    
    /**
     * Authentication Method(Token)
     */
    public static final String AUTHENTICATION_METHOD_TOKEN = "Token";
    
    /**
     * Credentials Method(Edit)
     */
    public static final String CREDENTIALS_METHOD_EDIT = "Edit";
    
    /**
     * Account Method(Lock)
     */
    public static final String ACCOUNT_METHOD_LOCK = "Lock";
    
    /**
     * Account Method(Unlock)
     */
    public static final String ACCOUNT_METHOD_UNLOCK = "Unlock";

    public static final String RESET_TOKEN_KEY = "resetToken";
    
    /**
     * Throwing here, rather than leaving the constructor empty, also blocks creation through
     * reflection.
     */
    private ACConstants() {
        throw new IllegalAccessError("Utility class");
    }
}
