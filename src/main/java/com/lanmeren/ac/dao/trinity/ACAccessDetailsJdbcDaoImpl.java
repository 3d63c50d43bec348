/*
 * Loads, upserts and deletes one user's access-details row over JDBC, keyed by the internal
 * useruid that getUseruid looks up from the external userid, so an unknown user ends in
 * AuthenticationDataException from every public method. updateAccessDetails reads first and picks
 * insert or update from the persisted flag, and setAccessDetailsDtoParameters binds the same seven
 * DTO fields for both. Each statement commits right after it runs.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.metadata.trinity.AccessDetailsColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.metadata.trinity.TrinityUserColumnDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.EnumSet;

@ACV(version=2L)
public class ACAccessDetailsJdbcDaoImpl extends JdbcDaoImpl implements ACAccessDetailsDao{

	public ACAccessDetailsJdbcDaoImpl(Connection connection) {
		super(connection);
	}

	/**
	 * The select reads these columns and the update binds them by position 1 to 7, so the
	 * generated SQL must list them as accessts, lastaccessts, locked, resetcred, invalidcredcnt,
	 * accesstoken, updatets.
	 */
	private static final EnumSet<AccessDetailsColumnDefinition> SELECT_COLUMNS = EnumSet.of(
			AccessDetailsColumnDefinition.ACCESSTS,
			AccessDetailsColumnDefinition.LASTACCESSTS,
			AccessDetailsColumnDefinition.LOCKED,
			AccessDetailsColumnDefinition.RESETCRED,
			AccessDetailsColumnDefinition.INVALIDCREDCNT,
			AccessDetailsColumnDefinition.ACCESSTOKEN,
			AccessDetailsColumnDefinition.UPDATETS);

	/**
	 * Includes USERUID as well as the seven data columns; the insert binds useruid at position 1
	 * and the data at 2 to 8, so USERUID must come first in the generated column list.
	 */
	private static final EnumSet<AccessDetailsColumnDefinition> INSERT_COLUMNS = EnumSet.allOf(AccessDetailsColumnDefinition.class);

	/**
	 * Maps the external userid to the internal useruid that keys every access-details statement.
	 */
	private static final String SQL_SELECT_USERUID = "SELECT U." + TrinityUserColumnDefinition.USERUID.getColumnName() + " FROM " 
			+ TrinityTableEnum.TRINITYUSER.getFullName() + " U WHERE U." 
			+ TrinityUserColumnDefinition.USERID.getColumnName() + " = ? ";			


	private static final String SQL_SELECT_RECORD = SqlStmtGenerator.generateSelectSql(
			TABLE, 
			SELECT_COLUMNS,
			EnumSet.of(AccessDetailsColumnDefinition.USERUID),
			null, false);

	private static final String SQL_INSERT_RECORD = SqlStmtGenerator.generateInsertSql(
			TABLE, 
			INSERT_COLUMNS); 		
	
	private static final String SQL_UPDATE_RECORD = SqlStmtGenerator.generateUpdateSql(
			TABLE, 
			SELECT_COLUMNS, 
			EnumSet.of(AccessDetailsColumnDefinition.USERUID));

	private static final String SQL_DELETE_RECORD = SqlStmtGenerator.generateDeleteSql(
			TABLE, 
			EnumSet.of(AccessDetailsColumnDefinition.USERUID));

	/**
	 * Returns the useruid of the first matching user row; no match is raised as
	 * AuthenticationDataException wrapping an SQLException, so callers never get null here.
	 */
	private String getUseruid(String userid) throws AuthenticationDataException{

		try(
				PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_USERUID);
				){

			pstmt.setString(1, userid);
			try (ResultSet resultSet = pstmt.executeQuery();){
				commit();

				if(resultSet.next()){
					return resultSet.getString(1);
				} else {
					throw new AuthenticationDataException(new SQLException("user is not exist"));
				}

			}

		}catch(SQLException e) {
			throw new AuthenticationDataException(e);
		} 	

	}

	/**
	 * Always returns a DTO carrying the userid; with no row the other fields keep their defaults
	 * and persisted is not set to true, which is how updateAccessDetails chooses insert.
	 */
	@Override
	public AccessDetailsDto getAccessDetails(String userid) throws AuthenticationDataException {
		String useruid = getUseruid(userid);
		AccessDetailsDto dto = new AccessDetailsDto();
		dto.setUserid(userid);
		try(PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_RECORD);){
			pstmt.setString(1, useruid);
			try(ResultSet resultSet = pstmt.executeQuery();){
				commit();
				if(resultSet.next()){
					Timestamp ts = resultSet.getTimestamp(1);
					dto.setAccessts(ts== null? null : ts.getTime());
					ts = resultSet.getTimestamp(2);
					dto.setLastaccessts(ts== null? null : ts.getTime());
					// JDBC getShort yields 0 for SQL NULL, so null flags and counters read back as
					// 0.
					dto.setLocked(resultSet.getShort(3));
					dto.setResetcred(resultSet.getShort(4));
					dto.setInvalidcredcnt(resultSet.getShort(5));
					dto.setAccesstoken(resultSet.getString(6));
					ts = resultSet.getTimestamp(7);
					// Unlike the other timestamps, a NULL UPDATETS becomes the time of reading
					// instead of null.
					dto.setUpdatets(ts==null? System.currentTimeMillis() : ts.getTime());
					dto.setPersisted(true);
				}
			}
		}catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}		
		return dto;
	}

	private int createAccessDetails(AccessDetailsDto dto) throws AuthenticationDataException{
		String useruid = getUseruid( dto.getUserid());
		try(PreparedStatement pstmt = connection.prepareStatement(SQL_INSERT_RECORD);){
			setAccessDetailsDtoParameters(pstmt, dto, useruid, false);
			int result = pstmt.executeUpdate();
			commit();
			return result;

		}catch(SQLException e){
			throw new AuthenticationDataException(e);
		}

	}
	
	/**
	 * Upserts: an unknown user throws from getAccessDetails, a user without a row is inserted,
	 * otherwise the row is overwritten with every DTO field, nulls included.
	 */
	@Override
	public int updateAccessDetails(AccessDetailsDto dto) throws AuthenticationDataException {
		AccessDetailsDto persist = getAccessDetails(dto.getUserid());
		if(!persist.isPersisted()){
			return createAccessDetails(dto);
		}
		
		String useruid = getUseruid( dto.getUserid());
		try(PreparedStatement pstmt = connection.prepareStatement(SQL_UPDATE_RECORD);){
			setAccessDetailsDtoParameters(pstmt, dto, useruid, true);
			int result = pstmt.executeUpdate();
			commit();
			return result;

		}catch(SQLException e){
			throw new AuthenticationDataException(e);
		}

	}

	/**
	 * Returns 0 without touching the table when the user has no row; an unknown user still throws.
	 */
	@Override
	public int deleteAccessDetails(String userid) throws AuthenticationDataException {
		AccessDetailsDto persist = getAccessDetails(userid);
		if(!persist.isPersisted()){
			return 0;
		}
		String useruid = getUseruid(userid);
		try(PreparedStatement pstmt = connection.prepareStatement(SQL_DELETE_RECORD);){
			pstmt.setString(1, useruid);
			int result =  pstmt.executeUpdate();
			commit();
			return result;

		}catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}

	}
	
	
	// Insert binds useruid as the first parameter; update binds it last, in the WHERE clause.
	private void setAccessDetailsDtoParameters(
			PreparedStatement pstmt, 
			AccessDetailsDto dto, 
			String useruid,
			boolean useruidAtLastIdx) throws SQLException {
		// Traced: for update the data go to 1 to 7 and useruid to 8; for insert useruid takes 1
		// and the data 2 to 8, matching the placeholders of SQL_UPDATE_RECORD and
		// SQL_INSERT_RECORD.
		int index = useruidAtLastIdx ? 1:2;
		if(dto.getAccessts() == null){
			pstmt.setNull(index++, Types.TIMESTAMP);
		}else{
			pstmt.setTimestamp(index++, new Timestamp(dto.getAccessts()));
		}
		
		if(dto.getLastaccessts() == null){
			pstmt.setNull(index++, Types.TIMESTAMP);
		}else{
			pstmt.setTimestamp(index++, new Timestamp(dto.getLastaccessts()));
		}
		pstmt.setShort(index++, dto.getLocked());
		pstmt.setShort(index++, dto.getResetcred());
		pstmt.setShort(index++, dto.getInvalidcredcnt());
		pstmt.setString(index++, dto.getAccesstoken());
		
		Timestamp ts =  new Timestamp(dto.getUpdatets());
		
		pstmt.setTimestamp(index, ts);

		pstmt.setString(useruidAtLastIdx ? 8 : 1, useruid);		

	}

}
