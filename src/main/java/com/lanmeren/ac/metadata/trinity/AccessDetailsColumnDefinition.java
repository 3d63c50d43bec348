/*
 * Columns of the access-details table; each column name is the enum constant's own name.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum AccessDetailsColumnDefinition implements ColumnDefinition {

	USERUID, ACCESSTS, LASTACCESSTS, LOCKED, RESETCRED, INVALIDCREDCNT, ACCESSTOKEN, UPDATETS;

	public String getColumnName() {
		return name();
	}

}
