/*
 * Columns of the rolemember table, each named exactly as its constant.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum TrinityRolememberColumnDefinition implements ColumnDefinition {

	ROLEUID, USERUID, LASTUPDATETIME;

	@Override
	public String getColumnName() {
		return name();
	}
}
