/*
 * Lists the known tables and binds each one to its key columns. Each constant passes a table name,
 * and sometimes a schema, to the private constructors, and getFullName joins the two. Each
 * constant body overrides getPrimaryKeys with a set drawn from the matching column enum. Callers
 * can therefore treat every table through TableDefinition without knowing which column enum backs
 * it.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;
import com.lanmeren.ac.metadata.TableDefinition;

import java.util.EnumSet;
import java.util.Set;

public enum TrinityTableEnum implements TableDefinition {

	AUDITING("AUDITING") {

		@Override
		public Set<? extends ColumnDefinition> getPrimaryKeys() {
			return EnumSet.of(AuditingColumnDefinition.AUDITINGID);
		}
	},
	TRINITYCONFIG("TRINITYCONFIG") {
		@Override
		public Set<? extends ColumnDefinition> getPrimaryKeys() {
			return EnumSet.of(TrinityConfigColumnDefinition.VERSIONID);
		}
	},
	TRINITYUSER("TRINITYUSER") {

		@Override
		public Set<? extends ColumnDefinition> getPrimaryKeys() {
			return EnumSet.of(TrinityUserColumnDefinition.USERUID);
		}
	},
    TRINITYUSERPWD("TRINITYUSERPWD") {

        @Override
        public Set<? extends ColumnDefinition> getPrimaryKeys() {
            // A composite key: rows are identified by a user together with an update time.
            return EnumSet.of(TrinityUserPwdColumnDefinition.USERUID, TrinityUserPwdColumnDefinition.LASTUPDATETIME);
        }
    },
	DISCONFIG("DISCONFIG") {

		@Override
		public Set<? extends ColumnDefinition> getPrimaryKeys() {
			return EnumSet.of(DisConfigColumnDefinition.MODULE, DisConfigColumnDefinition.CONFIGNAME);
		}
	},
	/**
	 * The two-argument form places this table in the "ac" schema, so its full name gets that
	 * schema prefix.
	 */
	ACCOUNTCREDENTIALS("ac", "acctcreds") {
		@Override
		public Set<? extends ColumnDefinition> getPrimaryKeys() {
			return EnumSet.of(AccountCredentialsColumnDefinition.USERUID, AccountCredentialsColumnDefinition.UPDATETS);
		}
	},
	CREDENTIALSBLACKLIST("ac", "credblklist") {
		@Override
		public Set<? extends ColumnDefinition> getPrimaryKeys() {
			return EnumSet.of(CredentialsBlackListColumnDefinition.CREDBLKLISTUID);
		}
	},
	ACCESSDETAILS("ac", "accessdetails") {
		@Override
		public Set<? extends ColumnDefinition> getPrimaryKeys() {
			return EnumSet.of(AccessDetailsColumnDefinition.USERUID);
		}
	},
	/**
	 * The name is lowercase as written, and getFullName returns it exactly as given here.
	 */
	DISSCHEDULE("disschedule") {
		@Override
		public Set<? extends ColumnDefinition> getPrimaryKeys() {
			return EnumSet.of(DisScheduleColumnDefinition.SCHEDULEUUID);
		}
	},
	ROLEMEMBER("rolemember"){
		@Override
		public Set<? extends ColumnDefinition> getPrimaryKeys(){
			// A composite key: one row per role and user pair.
			return EnumSet.of(TrinityRolememberColumnDefinition.ROLEUID,TrinityRolememberColumnDefinition.USERUID);
		}
	};	
	
	
	/**
	 * <code>null</code> if no schema prefix.
	 */
	private final String schemaName;

	private final String tableName;

	private TrinityTableEnum(String tableName) {
		// Passing a null schema makes getFullName return the bare table name.
		this(null, tableName);
	}

	private TrinityTableEnum(String schemaName, String tableName) {
		this.schemaName = schemaName;
		this.tableName = tableName;
	}

	public String getFullName() {
		// For example, ACCESSDETAILS gives "ac.accessdetails" and DISCONFIG gives "DISCONFIG".
		return null == schemaName ? tableName : schemaName + "." + tableName;
	}

}
