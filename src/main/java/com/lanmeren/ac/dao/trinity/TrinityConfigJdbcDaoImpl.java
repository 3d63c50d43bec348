/*
 * Loads and saves the single authentication configuration row over JDBC, with SELECT and UPDATE
 * text built once at class load from the column sets and the TABLE constant inherited from
 * TrinityConfigDao. getAuthenticationConfig reads result columns by position and
 * updateAuthenticationConfig binds parameters by position, so both depend on the column order the
 * generator emits. The update commits after it runs, while the read commits once its query has
 * executed.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.metadata.ColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityConfigColumnDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;

public class TrinityConfigJdbcDaoImpl extends JdbcDaoImpl implements TrinityConfigDao {
	/**
	 * trinity config SQL query parameters
	 */
	private static EnumSet<? extends ColumnDefinition> selectColumns = EnumSet.of(
			TrinityConfigColumnDefinition.VERSIONID,
			TrinityConfigColumnDefinition.AUTHMODE,
			TrinityConfigColumnDefinition.LDAPSERVER,
			TrinityConfigColumnDefinition.DEFAULTDOMAIN,
			TrinityConfigColumnDefinition.PWDENFORCE,
			TrinityConfigColumnDefinition.PWDLEVEL,
			TrinityConfigColumnDefinition.PWDMINLEN,
			TrinityConfigColumnDefinition.PWDCYCLE,
			TrinityConfigColumnDefinition.PWDEXPIREDAY);
	private static EnumSet<? extends ColumnDefinition> updateColumns = EnumSet.of(
			TrinityConfigColumnDefinition.AUTHMODE,
			TrinityConfigColumnDefinition.LDAPSERVER,
			TrinityConfigColumnDefinition.DEFAULTDOMAIN,
			TrinityConfigColumnDefinition.PWDENFORCE,
			TrinityConfigColumnDefinition.PWDLEVEL,
			TrinityConfigColumnDefinition.PWDMINLEN,
			TrinityConfigColumnDefinition.PWDCYCLE,
			TrinityConfigColumnDefinition.PWDEXPIREDAY);
	/**
	 * VERSIONID is the key; updateAuthenticationConfig binds the config uid to it as the ninth and
	 * last parameter.
	 */
	private static EnumSet<? extends ColumnDefinition> primaryKeys = EnumSet.of(
			TrinityConfigColumnDefinition.VERSIONID);
	private static final String SQL_UPDATE_RECORD = SqlStmtGenerator.generateUpdateSql ( TABLE, updateColumns, primaryKeys );
	/**
	 * getAuthenticationConfig binds no parameters to this statement.
	 */
	private static final String SQL_SELECT_RECORD = SqlStmtGenerator.generateSelectSql ( TABLE, selectColumns, null, primaryKeys, true );

	public TrinityConfigJdbcDaoImpl(Connection connection) {
		super(connection);
	}

	@Override
	public AuthenticationConfigDto getAuthenticationConfig() throws AuthenticationDataException {
		try (PreparedStatement pstmt = connection.prepareStatement( SQL_SELECT_RECORD )) {
			try (ResultSet resultSet = pstmt.executeQuery()) {
				commit();
				if (resultSet.next()) {
					AuthenticationConfigDto config = new AuthenticationConfigDto();
					config.setUid(resultSet.getString(1));
					// Only the exact string "1" turns LDAP authentication on; "0", any other value
					// and SQL NULL leave it off.
					config.setLdapAuthentication( "1".equals(resultSet.getString(2)));
					config.setLdapServer(resultSet.getString(3));
					config.setDefaultDomain(resultSet.getString(4));
					// Columns are read out of order here: position 5, the password enforcement
					// column, becomes the authentication rules set below, and position 6 becomes
					// the secret rules; getInt yields 0 for SQL NULL.
					config.setSecretRules(resultSet.getString(6));
					config.setSecretMinimumLength(resultSet.getInt(7));
					config.setNoDuplicateSecret(resultSet.getInt(8));
					config.setSecretMaximumLifeDays(resultSet.getInt(9));
					config.setAuthenticationRules(resultSet.getString(5));
					return config;
				}
			}
		} catch ( SQLException e ) {
			throw new AuthenticationDataException(e);
		}
		return null;
	}

	/**
	 * Update a single row record in JDBC update way.
	 */
	@Override
	public int updateAuthenticationConfig(AuthenticationConfigDto dto) throws AuthenticationDataException {
		try ( PreparedStatement pstmt = connection.prepareStatement( SQL_UPDATE_RECORD ) ) {
			int parameterIndex = 1;
			// The boolean is stored back as "1" or "0", the same encoding the read expects.
			pstmt.setString(parameterIndex++,dto.isLdapAuthentication()?"1":"0");
			pstmt.setString( parameterIndex++, dto.getLdapServer() );
			pstmt.setString( parameterIndex++, dto.getDefaultDomain() );
			pstmt.setString( parameterIndex++, dto.getAuthenticationRules() );
			pstmt.setString( parameterIndex++, dto.getSecretRules() );
			pstmt.setInt(parameterIndex++, dto.getSecretMinimumLength() );
			pstmt.setInt(parameterIndex++, dto.getNoDuplicateSecret() );
			pstmt.setInt(parameterIndex++, dto.getSecretMaximumLifeDays() );
			// The index is not advanced after the ninth parameter since nothing follows it; the
			// returned count is 0 when no row has that uid.
			pstmt.setString(parameterIndex, dto.getUid());
			final int result = pstmt.executeUpdate();
			commit ();
			return result;
		} catch ( SQLException e ) {
			throw new AuthenticationDataException(e);
		}
	}
}
