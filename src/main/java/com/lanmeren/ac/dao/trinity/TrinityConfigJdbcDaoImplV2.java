/*
 * Loads and saves the authentication configuration over a JDBC connection by combining two tables.
 * One row of the main config table supplies uid, LDAP flag, LDAP server and default domain, and
 * the disconfig rows of one module supply named integer settings. getAuthenticationConfig reads
 * the main row first, and only when one exists does updateConfigFromDisconfigTable add the
 * settings to the same DTO. Writes run updateTrinityConfig and then one batch over every setting,
 * and each step commits on the shared connection.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.metadata.trinity.DisConfigColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityConfigColumnDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Map;

@ACV(version = 2)
public class TrinityConfigJdbcDaoImplV2 extends JdbcDaoImpl implements DisConfigDao {

	/**
	 * Sets auth mode, LDAP server and default domain, keyed by the table's primary key;
	 * updateTrinityConfig binds those three as parameters 1 to 3 and the uid as 4, so the
	 * generated statement must list them in that order.
	 */
	protected static final String SQL_UPDATE_TRINITYCONFIG_RECORD = SqlStmtGenerator.generateUpdateSql(TABLE,
			EnumSet.of(TrinityConfigColumnDefinition.AUTHMODE, TrinityConfigColumnDefinition.LDAPSERVER,
					TrinityConfigColumnDefinition.DEFAULTDOMAIN),
			TABLE.getPrimaryKeys());

	private static final String SQL_SELECT_TRINITYCONFIG_RECORD = SqlStmtGenerator.generateSelectSql(TABLE,
			EnumSet.of(TrinityConfigColumnDefinition.VERSIONID, TrinityConfigColumnDefinition.AUTHMODE,
					TrinityConfigColumnDefinition.LDAPSERVER, TrinityConfigColumnDefinition.DEFAULTDOMAIN),
			null, TABLE.getPrimaryKeys(), true);

	private static final String SQL_UPDATE_DISCONFIG_RECORD = SqlStmtGenerator.generateUpdateSql(TABLE_DISCONFIG,
			EnumSet.of(DisConfigColumnDefinition.VALUE), TABLE_DISCONFIG.getPrimaryKeys());

	/**
	 * Selects config name and value filtered by module; its single parameter is bound by
	 * buildSelectDisConfigPreparedStatement.
	 */
	private static final String SQL_SELECT_DISCONFIG_RECORD = SqlStmtGenerator.generateSelectSql(TABLE_DISCONFIG,
			EnumSet.of(DisConfigColumnDefinition.CONFIGNAME, DisConfigColumnDefinition.VALUE),
			EnumSet.of(DisConfigColumnDefinition.MODULE), null, true);

	public TrinityConfigJdbcDaoImplV2(Connection connection) {
		super(connection);
	}

	protected AuthenticationConfigDto getTrinityConfig() throws AuthenticationDataException {
		try (PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_TRINITYCONFIG_RECORD);
				ResultSet resultSet = pstmt.executeQuery();) {
			this.commit();
			// Only the first row is used: the loop returns on its first pass, and an empty result
			// falls through to the null below.
			while (resultSet.next()) {
				AuthenticationConfigDto authenticationConfig = new AuthenticationConfigDto();

				authenticationConfig.setUid(resultSet.getString(1));
				// Reads by position, so the select must return uid, auth mode, LDAP server and
				// default domain in that order; auth mode "1" means LDAP, and any other value,
				// null included, gives false.
				authenticationConfig.setLdapAuthentication("1".equals(resultSet.getString(2)));
				authenticationConfig.setLdapServer(resultSet.getString(3));
				authenticationConfig.setDefaultDomain(resultSet.getString(4));
				return authenticationConfig;
			}
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}

		return null;
	}

	private PreparedStatement buildSelectDisConfigPreparedStatement() throws SQLException {
		PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_DISCONFIG_RECORD);
		pstmt.setString(1, DISCONFIG_MODULE_VALUE);
		return pstmt;
	}

	@Override
	public AuthenticationConfigDto getAuthenticationConfig() throws AuthenticationDataException {
		AuthenticationConfigDto dto = getTrinityConfig();
		if (null != dto) {
			updateConfigFromDisconfigTable(dto);
		}
		return dto;
	}

	int updateTrinityConfig(AuthenticationConfigDto authenticationConfig) throws AuthenticationDataException {
		try (PreparedStatement pstmt = connection.prepareStatement(SQL_UPDATE_TRINITYCONFIG_RECORD);) {
			// Writes the flag back in the same "1"/"0" form that getTrinityConfig reads.
			pstmt.setString(1, authenticationConfig.isLdapAuthentication() ? "1" : "0");
			pstmt.setString(2, authenticationConfig.getLdapServer());
			pstmt.setString(3, authenticationConfig.getDefaultDomain());
			pstmt.setString(4, authenticationConfig.getUid());
			int result = pstmt.executeUpdate();
			this.commit();
			return result;
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
	}

	@Override
	public int updateAuthenticationConfig(AuthenticationConfigDto authenticationConfig)
			throws AuthenticationDataException {
		// The main row is updated and committed before the settings batch runs, so a failure in
		// the batch leaves the main row already committed.
		int result = updateTrinityConfig(authenticationConfig);
		try (PreparedStatement pstmt = connection.prepareStatement(SQL_UPDATE_DISCONFIG_RECORD);) {
			Map<String, Integer> fullSettings = authenticationConfig.getFullConfigSettings();
			for (Map.Entry<String, Integer> entry : fullSettings.entrySet()) {
				// Binds value, then module, then name; a null value in the map throws
				// NullPointerException when it is unboxed for setInt.
				pstmt.setInt(1, entry.getValue());
				pstmt.setString(2, DISCONFIG_MODULE_VALUE);
				pstmt.setString(3, entry.getKey());
				pstmt.addBatch();
			}
			int[] results = pstmt.executeBatch();
			this.commit();
			// Adds each batch count to the main update's count, e.g. one main row plus two
			// settings that each match one row gives 3.
			for (int i : results) {
				result += i;
			}
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
		return result;
	}

	private void updateConfigFromDisconfigTable(AuthenticationConfigDto authenticationConfig)
			throws AuthenticationDataException {
		try (PreparedStatement pstmt = buildSelectDisConfigPreparedStatement();
				ResultSet rSet = pstmt.executeQuery();) {
			this.commit();
			while (rSet.next()) {
				String name = rSet.getString(1);
				String valueString = rSet.getString(2);
				Integer value = 0;
				// Only plain digit strings are parsed; null, empty, signed or spaced values such
				// as "-5" become 0, and a digit string beyond int range makes parseInt throw
				// NumberFormatException, which is not caught here.
				if (null != valueString && valueString.matches("\\d{1,}")) {
					value = Integer.parseInt(valueString);
				}
				authenticationConfig.setConfigSettings(name, value);
			}

		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
	}
}
