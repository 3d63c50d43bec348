/*
 * Columns of the TRINITYUSERPWD table, plus a helper that returns the table's composite key.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

import java.util.EnumSet;

public enum TrinityUserPwdColumnDefinition implements ColumnDefinition {
    
    USERUID, LASTUPDATETIME, PASSWORD;
    
    public String getColumnName() {
        return name();
    }

    /**
     * Returns the same two columns as TrinityTableEnum.TRINITYUSERPWD, and a new set on each call.
     */
    public EnumSet<? extends ColumnDefinition> getPrimaryKeys() {
        return EnumSet.of(USERUID, LASTUPDATETIME);
    }

}
