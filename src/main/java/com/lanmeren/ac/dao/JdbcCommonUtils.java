/*
 * Reads the authentication schema version for JDBC-backed factories from the configuration table,
 * finding the row by module and config name. A missing row or a non-numeric value both give
 * version 0, and SQL failures are wrapped as AuthenticationDataException.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dao.trinity.DisConfigDao;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.metadata.trinity.DisConfigColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;

/**
 * common utilities for JDBC.
 */
public class JdbcCommonUtils {

	/**
	 * Built once at class load: it selects the VALUE column filtered by MODULE and then
	 * CONFIGNAME, which become parameters 1 and 2 in that order.
	 */
	private static final String SQL_SELECT_VERSION = SqlStmtGenerator.generateSelectSql(TrinityTableEnum.DISCONFIG,
			EnumSet.of(DisConfigColumnDefinition.VALUE),
			EnumSet.of(DisConfigColumnDefinition.MODULE, DisConfigColumnDefinition.CONFIGNAME), null, false);

	private JdbcCommonUtils() {
	}

	public static int getSupportVersion(Connection connection) throws AuthenticationDataException {
		try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_VERSION)) {
			pstmt.setString(1, DisConfigDao.DISCONFIG_MODULE_VALUE);
			pstmt.setString(2, ConfigSettings.AUTHC_VERSION.getName());

			return readVersionResultSet(pstmt);
		} catch (SQLException ignore) {
			throw new AuthenticationDataException(ignore);
		}
	}

	private static int readVersionResultSet(PreparedStatement pstmt) throws SQLException {
		try (ResultSet resultSet = pstmt.executeQuery()) {
			// check one record
			if (!resultSet.next()) {
				return 0;
			}

			// version as String
			String valueStr = resultSet.getString(1);
			// Accepts one or more digits only, so "2" gives 2 while " 2", "-2" or "2.0" give 0; a
			// digit string beyond int range makes parseInt throw NumberFormatException.
			if (null == valueStr || !valueStr.matches("\\d{1,}")) {
				return 0;
			} else {
				return Integer.parseInt(valueStr);
			}
		}
	}
}
