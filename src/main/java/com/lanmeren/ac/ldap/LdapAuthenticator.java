/*
 * Deprecated subclass that adds nothing and inherits all of DefaultAuthenticator's behaviour.
 */
package com.lanmeren.ac.ldap;

import com.lanmeren.ac.DefaultAuthenticator;

@Deprecated
public class LdapAuthenticator extends DefaultAuthenticator {
}
