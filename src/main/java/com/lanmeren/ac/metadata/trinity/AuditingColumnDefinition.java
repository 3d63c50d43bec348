/*
 * Columns of the auditing table; each column name is the constant's name, so renaming a constant
 * renames the column.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum AuditingColumnDefinition implements ColumnDefinition {

    AUDITINGID,MODULE,USERID,ACTION,TARGETTYPE,PARAMETERUID,PARAMETERDESCRIPTION,LEVEL,IP,TIMESTAMP;
    
    @Override
    public String getColumnName() {
        return name();
    }

}
