/*
 * Categories used to group the configuration settings.
 */
package com.lanmeren.ac;

public enum ConfigTypes
{
	GENERAL,
	SECRET_POLICY,
	AUTHENTICATION_RULE;
}
