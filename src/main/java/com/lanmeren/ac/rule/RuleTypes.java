/*
 * AuthenticateRule subclasses report AUTHENTICATION, PasswordPolicy subclasses SECRETPOLICY, and
 * each other rule shown reports GENERAL.
 */
package com.lanmeren.ac.rule;

public enum RuleTypes {
	AUTHENTICATION,
	SECRETPOLICY,
	GENERAL
}
