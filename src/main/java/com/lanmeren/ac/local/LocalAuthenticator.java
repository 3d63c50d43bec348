/*
 * Deprecated subclass that adds nothing to DefaultAuthenticator's behaviour.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.DefaultAuthenticator;

@Deprecated
public class LocalAuthenticator  extends DefaultAuthenticator {
}
