/*
 * Abstract base that builds the ac schema and its tables and manages this module's rows in the
 * DISCONFIG table, using a connection that subclasses supply through getConnection. Schema work
 * goes through executeSql, while the config methods bind the module value "ac" and either delete
 * its rows, insert one row per ConfigSettings entry or set the stored version. Every statement
 * commits on its own when auto-commit is off, and a SQL warning becomes an
 * AuthenticationDataException, except during the drop. A full rebuild runs drop, create, populate
 * and then updateVersion, because the version is written into a row that the populate step
 * inserts.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.metadata.trinity.DisConfigColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.EnumSet;

public abstract class ACSchemaDao {
	/**
	 * The drop is allowed to raise warnings because IF EXISTS on a missing schema can report a
	 * notice instead of an error; CASCADE also removes every table in the schema.
	 */
	protected static final String SQL_DROP_SCHEMA_AC_CASCADE =
			"DROP SCHEMA IF EXISTS ac CASCADE";
	/**
	 * There is no IF NOT EXISTS here, so createSchemaAndTables fails if the schema is still
	 * present from an earlier run.
	 */
	protected static final String SQL_CREATE_SCHEMA_AC =
			"CREATE SCHEMA ac";
	
	//CREATE TABLE AC.
	protected static final String SQL_CREATE_TABLE_AC_ACCTCREDS =
			"CREATE TABLE IF NOT EXISTS ac.acctcreds ("
			+ "  useruid character(36) NOT NULL,"
			+ "  updatets timestamp without time zone NOT NULL,"
			+ "  secret character varying(4096) NOT NULL,"
			+ "  CONSTRAINT ac_acctcreds_pk PRIMARY KEY (useruid, updatets))";
	
	/**
	 * The unique constraint on secret makes a second insert of the same blacklisted secret fail.
	 */
	protected static final String SQL_CREATE_TABLE_AC_CREDBLKLIST =
			"CREATE TABLE IF NOT EXISTS ac.credblklist ("
			+ "  credblklistuid bigserial NOT NULL,"
			+ "  secret character varying(128) NOT NULL,"
			+ "  hash character varying(256) NOT NULL," 
			+ "  updatets timestamp without time zone NOT NULL DEFAULT now(),"
			+ "  description character varying(255),"
			+ "  CONSTRAINT ac_credblklist_pk PRIMARY KEY (credblklistuid),"
			+ "  CONSTRAINT ac_credblklist_secret_key UNIQUE (secret))";
			
	/**
	 * useruid is the only key column, so each user has at most one access row.
	 */
	protected static final String SQL_CREATE_TABLE_AC_ACCESSDETAILS =
			"CREATE TABLE IF NOT EXISTS ac.accessdetails ("
			+ "  useruid character(36) NOT NULL,"   
			+ "  accessts timestamp without time zone,"
			+ "  lastaccessts timestamp without time zone,"
			+ "  locked smallint NOT NULL DEFAULT 0,"
			+ "  invalidcredcnt smallint NOT NULL DEFAULT 0,"
			+ "  resetcred smallint NOT NULL DEFAULT 0,"
			+ "  accesstoken character varying(4096),"
			+ "  updatets timestamp without time zone NOT NULL DEFAULT now(),"
			+ "  CONSTRAINT ac_accessdetails_pk PRIMARY KEY (useruid))";
	//CREATE TABLE AC.
	
	protected static final String SQL_DELETE_TABLE_DISCONFIG =
			SqlStmtGenerator.generateDeleteSql(TrinityTableEnum.DISCONFIG, 
	    			EnumSet.of(DisConfigColumnDefinition.MODULE));
	
	/**
	 * EnumSet iterates in enum declaration order, so placeholders 1 to 3 in
	 * doPopulatePredefinedConfigSettings assume MODULE, CONFIGNAME and VALUE are declared in that
	 * order.
	 */
	protected static final String SQL_INSERT_TABLE_DISCONFIG =
			SqlStmtGenerator.generateInsertSql(TrinityTableEnum.DISCONFIG, 
    			EnumSet.of(DisConfigColumnDefinition.MODULE, 
    					DisConfigColumnDefinition.CONFIGNAME,
    					DisConfigColumnDefinition.VALUE));
	
	/**
	 * Placeholder 1 is the new value, and 2 and 3 are the module and config name that select the
	 * row, as bound in updateVersion.
	 */
	protected static final String SQL_UPDATE_TABLE_DISCONFIG =
			SqlStmtGenerator.generateUpdateSql(TrinityTableEnum.DISCONFIG,
					EnumSet.of(DisConfigColumnDefinition.VALUE),
					EnumSet.of(DisConfigColumnDefinition.MODULE,
							DisConfigColumnDefinition.CONFIGNAME));
	
	/**
	 * None of the methods here closes the returned connection, so the subclass decides how long it
	 * lives.
	 */
	protected abstract Connection getConnection() 
			throws AuthenticationDataException;

	/**
	 * Runs one parameterless statement and returns its update count, with 0 raised to 1 so that
	 * DDL statements, which report 0, still count once.
	 */
	protected int executeSql(String sql, boolean allowWarning)
			throws AuthenticationDataException {
		Connection connection = getConnection();
		int result = 0;

		try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
			result = pstmt.executeUpdate();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
			SQLWarning warning = pstmt.getWarnings();
			// The commit has already happened, so the statement's effect stays even when a warning
			// is thrown.
			if (null != warning && !allowWarning) {
				throw new AuthenticationDataException(warning, result);
			}
			// Example: CREATE SCHEMA reports 0 rows, which becomes 1, so a successful
			// createSchemaAndTables returns 4.
			if (result == 0) {
				return ++result;
			}
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}

		return result;
	}

	public int dropSchemaAndTables() throws AuthenticationDataException {
		return executeSql(SQL_DROP_SCHEMA_AC_CASCADE,
				true/*allowWarning*/);
	}

	/**
	 * The schema must exist before the tables because every table name is qualified with ac.
	 */
	public int createSchemaAndTables() throws AuthenticationDataException {
		int result = executeSql(SQL_CREATE_SCHEMA_AC,
				false/*allowWarning*/);
		
		//AC.
		result += executeSql(SQL_CREATE_TABLE_AC_ACCTCREDS,
				false/*allowWarning*/);
		result += executeSql(SQL_CREATE_TABLE_AC_CREDBLKLIST,
				false/*allowWarning*/);
		result += executeSql(SQL_CREATE_TABLE_AC_ACCESSDETAILS,
				false/*allowWarning*/);
		//AC.
		
		
		return result;
	}
	
	/**
	 * Deletes all DISCONFIG rows whose module is "ac" and returns how many went; 0 means there
	 * were none.
	 */
	public int doDeleteConfigSettings()
			throws AuthenticationDataException {
		Connection connection = getConnection();
		int result = 0;

		try (PreparedStatement pstmt =
				connection.prepareStatement(SQL_DELETE_TABLE_DISCONFIG)) {
			pstmt.setString(1, DisConfigDao.DISCONFIG_MODULE_VALUE);
			
			result = pstmt.executeUpdate();
			
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
			
			SQLWarning warning = pstmt.getWarnings();
			if (null != warning) {
				throw new AuthenticationDataException(warning);
			}
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}

		return result;
	}
	
	/**
	 * Inserts every predefined setting with its default value in a single batch and returns the
	 * sum of the batch counts.
	 */
	public int doPopulatePredefinedConfigSettings()
			throws AuthenticationDataException {
		Connection connection = getConnection();
		int result = 0;

		try (PreparedStatement pstmt =
				connection.prepareStatement(SQL_INSERT_TABLE_DISCONFIG)) {
			
			for (ConfigSettings configSetting : ConfigSettings
					.getConfigSettings()) {
				pstmt.setString(1, DisConfigDao.DISCONFIG_MODULE_VALUE);
				pstmt.setString(2, configSetting.getName());
				// The default value is stored as text, whatever its type.
				pstmt.setString(3, String.valueOf(configSetting.getDefaultValue()));
				pstmt.addBatch();
			}
			
			int[] results = pstmt.executeBatch();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
			// A driver may report Statement.SUCCESS_NO_INFO (-2) for an entry, and that value is
			// added to the sum as it is.
			for (int recordFetched : results) {
				result += recordFetched;
			}
			
			SQLWarning warning = pstmt.getWarnings();
			if (null != warning) {
				throw new AuthenticationDataException(warning);
			}
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}

		return result;
	}

	/**
	 * Returns 0 when no version row exists for module "ac", for example before the populate step
	 * has run.
	 */
	public int updateVersion(long versionOfSchemaAndTables)
			throws AuthenticationDataException {
		Connection connection = getConnection();
		int result = 0;

		try (PreparedStatement pstmt =
				connection.prepareStatement(SQL_UPDATE_TABLE_DISCONFIG)) {
			pstmt.setString(1, String.valueOf(versionOfSchemaAndTables));
			pstmt.setString(2, DisConfigDao.DISCONFIG_MODULE_VALUE);
			pstmt.setString(3, ConfigSettings.AUTHC_VERSION.getName());
			result = pstmt.executeUpdate();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
			SQLWarning warning = pstmt.getWarnings();
			if (null != warning) {
				throw new AuthenticationDataException(warning, result);
			}
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
		
		return result;
	}
	
	/**
	 * Subclass hook for moving existing data into the current layout after the tables are created.
	 */
	public abstract int doDataMigration() throws AuthenticationDataException;
	
}
