/*
 * Columns of the account-credentials table, each named exactly as its constant.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum AccountCredentialsColumnDefinition implements ColumnDefinition {

	USERUID, UPDATETS, SECRET;

	public String getColumnName() {
		return name();
	}
}
