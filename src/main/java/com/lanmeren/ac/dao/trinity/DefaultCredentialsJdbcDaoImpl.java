/*
 * Shared helpers for credential DAOs that run SQL supplied by subclasses: one reads the first
 * matching credential into a CredentialsDto, and the other deletes credentials in a batch keyed by
 * user id and update time. timestampType chooses whether the time column is a SQL timestamp or a
 * string, converted with CredentialsDto.stringToMillis on read and SqlStmtGenerator.millisToString
 * on write.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.CredentialsDto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public abstract class DefaultCredentialsJdbcDaoImpl extends JdbcDaoImpl {
	public DefaultCredentialsJdbcDaoImpl(Connection connection) {
		super(connection);
	}
	
	/**
	 * Reads columns by position, so the query must select user id, secret and update time in that
	 * order; a null timestamp is replaced by the current time.
	 */
	protected CredentialsDto resultSetToCredentialsDto(
			ResultSet resultSet,
			boolean timestampType) throws SQLException {
		CredentialsDto dto = new CredentialsDto();
		int column = 1;
		
		dto.setUserid(resultSet.getString(column++));
		dto.setSecret(resultSet.getString(column++));
		if (timestampType) {
			Timestamp ts = resultSet.getTimestamp(column++);
			
			dto.setUpdateTimestamp((null == ts) ? 
					System.currentTimeMillis() : ts.getTime());
		} else {
			dto.setUpdateTimestamp(CredentialsDto.stringToMillis(resultSet.getString(column++)));
		}
		
		return dto;
	}
	
	/**
	 * Binds each param as a string from index 1, maps only the first row and returns null when
	 * nothing matches.
	 */
	protected CredentialsDto getCredentials(String sql, boolean timestampType,
			String... params) throws AuthenticationDataException {
		try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
			int paramIdx = 0;
			for (; paramIdx < params.length; paramIdx++) {
				pstmt.setString(paramIdx + 1, params[paramIdx]);
			}
			
			try (ResultSet resultSet = pstmt.executeQuery()) {
				// The commit runs before the row is read.
				commit();
				if (resultSet.next()) {
					return resultSetToCredentialsDto(resultSet, timestampType);
				}
			}
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
		
		return null;
	}
	
	/**
	 * Each dto binds its user id and then its update time, so the delete SQL needs exactly those
	 * two placeholders in that order; the result is the total rows deleted.
	 */
	protected int deleteCredentials(String sql, boolean timestampType,
			CredentialsDto... objects) throws AuthenticationDataException {
		// A null array returns 0 without touching the database.
		if (null == objects) {
			return 0;
		}
		try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
			for (CredentialsDto dto : objects) {
				int column = 1;
				pstmt.setString(column++, dto.getUserid());
				if (timestampType) {
					pstmt.setTimestamp(column++,
							new Timestamp(dto.getUpdateTimestamp()));
				} else {
					pstmt.setString(column++,
							SqlStmtGenerator.millisToString(dto
									.getUpdateTimestamp()));
				}
				
				pstmt.addBatch();
			}
			
			int[] results = pstmt.executeBatch();
			commit();
			
			int result = 0;
			for (int recordsDeleted : results) {
				result += recordsDeleted;
			}
			return result;
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
	}
}
