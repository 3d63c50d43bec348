/*
 * Holds the SQL for a user's stored credential secrets, each row keyed by the internal useruid and
 * a timestamp; every statement takes the external userid and resolves it by a join or subquery on
 * the Trinity user table.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.dao.CredentialsDao;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.AccountCredentialsColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.metadata.trinity.TrinityUserColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityUserPwdColumnDefinition;

import java.util.EnumSet;

public interface ACAccountCredentialsDao extends CredentialsDao {

	TableDefinition TABLE = TrinityTableEnum.ACCOUNTCREDENTIALS;

	/**
	 * Only the newest credential, by UPDATETS descending with LIMIT 1.
	 */
	static final String SQL_SELECT_CURRENT_RECORD =
			"SELECT U.USERID,  P.SECRET, P.UPDATETS FROM ac.acctcreds P JOIN public.trinityuser U ON P.USERUID = U.USERUID WHERE U.USERID = ? ORDER BY UPDATETS DESC LIMIT 1";

    static final String SQL_SELECT_ALL_RECORD =
            "SELECT U.USERID,  P.SECRET, P.UPDATETS FROM ac.acctcreds P JOIN public.trinityuser U ON P.USERUID = U.USERUID WHERE U.USERID = ? ORDER BY UPDATETS DESC";

	/**
	 * Takes its useruid from the user-table SELECT, so an unknown userid inserts zero rows instead
	 * of failing; placeholders are the two data columns, then the userid.
	 */
	static final String SQL_INSERT_RECORD = "INSERT INTO " + TABLE.getFullName() 
			+ " (" + SqlStmtGenerator.flatten(EnumSet.allOf(AccountCredentialsColumnDefinition.class))+")"
			+ " SELECT U." + TrinityUserColumnDefinition.USERUID.getColumnName() 
			+ ", ?, ? FROM " + TrinityTableEnum.TRINITYUSER.getFullName() + " U WHERE U." 
			+ TrinityUserColumnDefinition.USERID.getColumnName() + " = ? ";
	
	/**
	 * Removes a single credential identified by userid plus its exact UPDATETS value.
	 */
	static final String SQL_DELETE_RECORD = "DELETE FROM "+ TABLE.getFullName() + " P WHERE P." 
			+TrinityUserPwdColumnDefinition.USERUID.getColumnName() + " = " 
			+ "(SELECT U." + TrinityUserColumnDefinition.USERUID.getColumnName() 
			+ " FROM "+ TrinityTableEnum.TRINITYUSER.getFullName() + " U WHERE U."
			+ TrinityUserColumnDefinition.USERID.getColumnName() + " = ? ) AND P."
			+ AccountCredentialsColumnDefinition.UPDATETS.getColumnName() + " = ?";

}
