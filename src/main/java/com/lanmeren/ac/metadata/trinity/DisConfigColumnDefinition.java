/*
 * Columns of the DISCONFIG table, named by their constant names except one overridden quoted
 * column.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum DisConfigColumnDefinition implements ColumnDefinition {

	MODULE, CONFIGNAME, VALUE {

		@Override
		public String getColumnName() {
			// Unlike the other constants, this one yields a double-quoted lowercase identifier for
			// use in SQL text.
			return "\"value\"";
		}
	},
	INSTANCE;
    
	public String getColumnName() {
		return name();
	}
	
}
