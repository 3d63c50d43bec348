/*
 * Columns of the credentials blacklist table, each named exactly as its constant.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum CredentialsBlackListColumnDefinition implements ColumnDefinition {

	CREDBLKLISTUID, SECRET, HASH, UPDATETS, DESCRIPTION;
    
	public String getColumnName() {
		return name();
	}

}
