/*
 * Columns of the TRINITYCONFIG table, named by their constants. Each constant's name() is returned
 * unchanged, so the spelling here must match the database columns exactly.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum TrinityConfigColumnDefinition implements ColumnDefinition {

    VERSIONID, DUALSERVERMODE, PRIMARYHOST, PRIMARYPORT, STANDBYHOST, STANDBYPORT, SMTPSERVER, SMTPUSER, SMTPPASSWORD,
    AUTHMODE, LDAPSERVER, DEFAULTDOMAIN, METAAUTOCOMPARE, METACOMPARETIME, METADOCUMENTTYPE, METACOMPAREKEEPPERIOD,PWDENFORCE, PWDLEVEL, PWDMINLEN,PWDCYCLE,PWDEXPIREDAY;

    public String getColumnName() {
        return name();
    }

}
