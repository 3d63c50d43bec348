/*
 * Declares no methods and adds no contract of its own.
 */
package com.lanmeren.ac;

public interface AuthenticationService {

}
