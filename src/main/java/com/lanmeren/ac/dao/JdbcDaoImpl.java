/*
 * Base for JDBC DAOs that share one connection, giving them a commit helper and a row mapper for
 * blacklist entries.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.CredentialsBlackListDto;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * abstract class for jdbc data access.
 */
public abstract class JdbcDaoImpl {

	protected Connection connection;

	public JdbcDaoImpl(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Returns the failure instead of throwing it, so callers choose how to handle it; null means
	 * success. The auto-commit check matters because JDBC's commit throws in auto-commit mode.
	 */
	protected AuthenticationDataException commit() {
		try {
			// if autocommit, never commit
			if (!connection.getAutoCommit()) {
				connection.commit();
			}

			return null;
		} catch (SQLException ignore) {
			return new AuthenticationDataException(ignore, "commit error.");
		}
	}

	/**
	 * Expects columns in the order secret, hash, timestamp, description; a null timestamp is
	 * replaced by the current time.
	 */
	protected CredentialsBlackListDto resultSetToCredentialsBlackListDto(ResultSet resultSet) throws SQLException {
		CredentialsBlackListDto dto = new CredentialsBlackListDto();

		dto.setSecret(resultSet.getString(1));
		dto.setHash(resultSet.getString(2));
		Timestamp ts = resultSet.getTimestamp(3);
		dto.setUpdatets(null == ts ? System.currentTimeMillis() : ts.getTime());
		dto.setDescription(resultSet.getString(4));

		return dto;
	}
}
