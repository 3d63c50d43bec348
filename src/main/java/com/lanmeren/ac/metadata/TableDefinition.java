/*
 * A common contract for table constants, giving each table's qualified name and key columns.
 */
package com.lanmeren.ac.metadata;

import java.util.Set;

public interface TableDefinition {

	String getFullName();

	Set<? extends ColumnDefinition> getPrimaryKeys();

}
