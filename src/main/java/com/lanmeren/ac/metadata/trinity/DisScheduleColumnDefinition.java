/*
 * Columns of the disschedule table; each column name is taken directly from the constant's name.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum DisScheduleColumnDefinition implements ColumnDefinition {
	SCHEDULEUUID, JOBNAME, DESCRIPTION, ACTIVATE, JOBGROUP, CRONEXPRESSION, JOBTYPE, XMLDATA;

    public String getColumnName() {
        return name();
    }

}
