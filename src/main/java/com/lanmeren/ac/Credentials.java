/*
 * Marker for credentials that are serializable and can be destroyed after use.
 */
package com.lanmeren.ac;

import java.io.Serializable;

import javax.security.auth.Destroyable;

public interface Credentials extends Destroyable, Serializable
{

}
