/*
 * Serves account credentials over JDBC by passing the interface's SQL to the inherited
 * DefaultCredentialsJdbcDaoImpl helpers for single reads and deletes, and runs the history query
 * and the insert itself, committing after each.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.CredentialsDto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Deque;

@ACV(version=2L)
public class ACAccountCredentialsJdbcDaoImpl extends DefaultCredentialsJdbcDaoImpl implements ACAccountCredentialsDao {

	public ACAccountCredentialsJdbcDaoImpl(Connection connection) {
		super(connection);
	}

	/**
	 * Newest credential only, from the LIMIT 1 query.
	 */
	@Override
	public CredentialsDto getCredentials(String userid) throws AuthenticationDataException {

		return getCredentials(SQL_SELECT_CURRENT_RECORD, true, userid);
	}

    /**
     * Returns every credential newest first; an unknown user or one with none gives an empty deque
     * rather than an error, since the join simply finds no rows.
     */
    @Override
    public Deque<CredentialsDto> getCredentialsList(String userid) throws AuthenticationDataException {

        try(
                PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_ALL_RECORD);
        ){

            pstmt.setString(1, userid);

            try (ResultSet resultSet = pstmt.executeQuery();){
                commit();

                Deque<CredentialsDto> items = new ArrayDeque<CredentialsDto>();

                while(resultSet.next()){
                    items.add(resultSetToCredentialsDto(resultSet,true));
                }

                return items;
            }

        }catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

	/**
	 * Binds timestamp, hash and userid in the placeholder order of SQL_INSERT_RECORD; the returned
	 * count is 0 when the userid matches no user.
	 */
	private int insertUserPwd(String userid, String hashed, long updatets) throws AuthenticationDataException{

		try(
				PreparedStatement pstmt =connection.prepareStatement(SQL_INSERT_RECORD);
				){

			pstmt.setTimestamp(1, new Timestamp(updatets));
			pstmt.setString(2, hashed);
			pstmt.setString(3, userid);

			int result = pstmt.executeUpdate();

			commit();

			return result;


		} catch (SQLException e) {
			throw new AuthenticationDataException(e);
		}

	}
	
	@Override
	public int createCredentials(String userid, String encoded, long updatets)
			throws AuthenticationDataException {
		return insertUserPwd(userid, encoded, updatets);
	}
	
	/**
	 * The delete SQL matches on userid and UPDATETS, so each DTO identifies one row by those two
	 * values.
	 */
	@Override
	public int deleteCredentials(CredentialsDto... objects) throws AuthenticationDataException {
		return deleteCredentials(SQL_DELETE_RECORD, true, objects);
	}

}
