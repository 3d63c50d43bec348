/*
 * A common contract for column constants, giving each column's SQL name.
 */
package com.lanmeren.ac.metadata;

public interface ColumnDefinition {

	String getColumnName();
	
}
