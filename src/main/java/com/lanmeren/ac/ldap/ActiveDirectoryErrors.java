/*
 * Maps Active Directory bind sub-error codes, each three characters long, to short readable
 * messages. LdapHelper builds a regex from every code here and then uses the matched message both
 * for display and for string comparisons. Editing a message text therefore changes how a failed
 * login is classified.
 */
package com.lanmeren.ac.ldap;

public enum ActiveDirectoryErrors {
    AD_525("525","user not found"),          // The username could not be found
    AD_52E("52e","invalid credentials"),
    AD_530("530","not permitted to logon at this time"),
    AD_531("531","not permitted to logon at this workstation"),
    AD_532("532","password expired"),
    AD_533("533","account disabled"),
    AD_534("534","The user has not been granted the requested logon type at this machine"),
    AD_701("701","account expired"),
    AD_773("773","user must reset password"),
    AD_775("775","user account locked");

    private String code;
    private String message;

    ActiveDirectoryErrors(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return this.code;
    }
    public String getMessage() {
        return this.message;
    }
}
