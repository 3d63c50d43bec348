/*
 * Writes one audit record per call into the auditing table, filling every auditing column and
 * committing through the inherited commit.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.AuditLogDto;
import com.lanmeren.ac.metadata.ColumnDefinition;
import com.lanmeren.ac.metadata.trinity.AuditingColumnDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.EnumSet;
import java.util.UUID;

public class AuditLogJdbcDaoImpl extends JdbcDaoImpl
		implements TrinityAuditingDao {
	/**
	 * allOf lists the columns in enum declaration order, and the placeholder indices 1 to 10 in
	 * createAuditLog assume that order.
	 */
	private static EnumSet<? extends ColumnDefinition> insertColumns =
			EnumSet.allOf(AuditingColumnDefinition.class);
	private static final String SQL_CREATE_RECORD =
			SqlStmtGenerator.generateInsertSql(TABLE, insertColumns);
	
	public AuditLogJdbcDaoImpl(Connection connection) {
		super(connection);
	}

	@Override
	public int createAuditLog(AuditLogDto dto) 
			throws AuthenticationDataException {
		try (PreparedStatement pstmt =
				connection.prepareStatement(SQL_CREATE_RECORD)) {
			// Each record gets a fresh random UUID as its identifier, so repeated calls with the
			// same dto insert separate rows.
			pstmt.setString(1, UUID.randomUUID().toString());
			pstmt.setString(2, dto.getModule());
			pstmt.setString(3, dto.getUserid());
			pstmt.setString(4, dto.getAction());
			pstmt.setString(5, dto.getTargetType());
			pstmt.setString(6, dto.getParameteruid());
			pstmt.setString(7, dto.getParameterDescription());
			// The level is stored as its string form.
			pstmt.setString(8, String.valueOf(dto.getLevel()));
			pstmt.setString(9, dto.getIp());
			pstmt.setTimestamp(10, new Timestamp(dto.getUpdateTimestamp()));
			
			// The update count is returned after the commit and is normally 1 for a single insert.
			int result = pstmt.executeUpdate();
			this.commit();
			
			return result;
		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}
	}

}
