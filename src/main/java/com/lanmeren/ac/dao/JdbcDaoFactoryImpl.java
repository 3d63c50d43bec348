/*
 * Builds every DAO on one JDBC connection that all of them share. The constructor stores the
 * connection and then runs init, which reads the schema version and chooses the implementations
 * for it.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.trinity.ACAccessDetailsJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.ACAccountCredentialsJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.ACCredentialsBlackListJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.AuditLogJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityConfigJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityConfigJdbcDaoImplV2;
import com.lanmeren.ac.dao.trinity.TrinityUserJdbcDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityUserPwdJdbcDaoImpl;

import java.sql.Connection;

/**
 * JDBC data access objects factory.
 */
public class JdbcDaoFactoryImpl extends DaoFactory {

	protected Connection connection;

	public JdbcDaoFactoryImpl(Connection connection) {
		this.connection = connection;

		init();
	}

	@Override
	protected int getSupportVersion() throws AuthenticationDataException {
		return JdbcCommonUtils.getSupportVersion(connection);
	}

	/**
	 * The audit log and user DAOs are the same for every version. Version 2 or higher switches to
	 * the V2 config DAO and the account-based credentials, access-details and blacklist DAOs;
	 * lower versions, the fallback 0 included, use the older config and user-password DAOs and
	 * leave access details and blacklist to the base class's no-op ones.
	 */
	@Override
	protected void initializeDao(int version) {
		auditLogDao = new AuditLogJdbcDaoImpl(connection);
		userDao = new TrinityUserJdbcDaoImpl(connection);

		if (version >= 2) {
			configDao = new TrinityConfigJdbcDaoImplV2(connection);
			credentialsDao = new ACAccountCredentialsJdbcDaoImpl(connection);
			accessDetailsDao = new ACAccessDetailsJdbcDaoImpl(connection);
			blackListDao = new ACCredentialsBlackListJdbcDaoImpl(connection);
		} else {
			configDao = new TrinityConfigJdbcDaoImpl(connection);
			credentialsDao = new TrinityUserPwdJdbcDaoImpl(connection);
		}
	}
}
