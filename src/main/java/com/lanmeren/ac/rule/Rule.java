/*
 * Common type for every rule, which reports its RuleTypes category.
 */
package com.lanmeren.ac.rule;

public interface Rule {
	RuleTypes getType();
}
