/*
 * In AuthenticationRules, EXECUTION adds an extra required setting for credentials expiration. The
 * schedule service uses NORMAL.
 */
package com.lanmeren.ac;

public enum AuthenticatorModes {
    NORMAL,
    EXECUTION;
}
