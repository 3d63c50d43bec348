/*
 * Columns of the TRINITYUSER table. Each column name is the constant's name, and USERUID is the
 * key that TrinityTableEnum reports for this table.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum TrinityUserColumnDefinition implements ColumnDefinition {
    
    USERUID, USERID, USERNAME, DESCRIPTION, USERTYPE, PASSWORD, ACTIVATE, EMAIL, MOBILE, 
    DEFAULTLANG, CREATEDUSERUID, SSOID, LOCALACCOUNT, ONLYFOREXECUTION, HOMEDIR, PWDCHANGETIME, XMLDATA,LASTUPDATETIME;
    
    public String getColumnName() {
        return name();
    }

}
