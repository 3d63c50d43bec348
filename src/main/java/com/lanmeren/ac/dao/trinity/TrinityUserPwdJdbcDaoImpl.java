/*
 * Reads and writes a Trinity user's passwords, kept in two places. The current password sits on
 * the TRINITYUSER row, and TRINITYUSERPWD holds further rows keyed by user UID and update time.
 * Reads union both sources, newest first. Creation updates the user row and then inserts a
 * TRINITYUSERPWD row. Deletion removes TRINITYUSERPWD rows matched by user ID and update time.
 * Single-record reads and deletes go through inherited helpers, while the list read and both
 * writes prepare statements here, each committing on the shared connection after executing.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.metadata.trinity.TrinityUserColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityUserPwdColumnDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;

public class TrinityUserPwdJdbcDaoImpl extends DefaultCredentialsJdbcDaoImpl implements TrinityUserPwdDao {
    /**
     * Each UNION branch has its own user ID placeholder, so callers bind the same ID twice. UNION
     * rather than UNION ALL drops rows identical in ID, secret and time, so a TRINITYUSERPWD row
     * that duplicates the current password appears once. Results are sorted newest first.
     */
    private static final String SQL_SELECT_ALL_RECORD = //
            "SELECT U.USERID,  P.PASSWORD AS SECRET, P.LASTUPDATETIME AS UPDATETS FROM TRINITYUSER U JOIN TRINITYUSERPWD P ON P.USERUID = U.USERUID WHERE U.USERID = ? "
                    + "UNION SELECT U.USERID, U.PASSWORD AS SECRET, U.PWDCHANGETIME AS UPDATETS FROM TRINITYUSER U WHERE U.USERID = ? "
                    + "ORDER BY UPDATETS DESC";

    /**
     * LIMIT 1 keeps only the newest row from the sorted union, which is the current credential.
     */
    private static final String SQL_SELECT_CURRENT_RECORD = SQL_SELECT_ALL_RECORD + " LIMIT 1";

    /**
     * Placeholders are bound in the order password, change time, user ID, matching updateUser.
     */
    private static final String UPDATE_RECORD = "UPDATE " + TrinityTableEnum.TRINITYUSER.getFullName() + //
            " SET " + TrinityUserColumnDefinition.PASSWORD.getColumnName() + " = ?, " + //
            TrinityUserColumnDefinition.PWDCHANGETIME + " = ? " + //
            "WHERE " + TrinityUserColumnDefinition.USERID.getColumnName() + " = ? ";

    /**
     * The column list follows the declaration order of every TrinityUserPwdColumnDefinition
     * constant. The SELECT supplies USERUID and then two placeholders, which insertUserPwd binds
     * as time then password, so the remaining columns must be declared in that order. If no user
     * matches the ID, the SELECT yields no rows and nothing is inserted.
     */
    private static final String INSERT_RECORD = "INSERT INTO " + TABLE.getFullName() + //
            " (" + SqlStmtGenerator.flatten(EnumSet.allOf(TrinityUserPwdColumnDefinition.class)) + ")" + //
            " SELECT U." + TrinityUserColumnDefinition.USERUID.getColumnName() + ", ?, ? " + //
            "FROM " + TrinityTableEnum.TRINITYUSER.getFullName() + //
            " U WHERE U." + TrinityUserColumnDefinition.USERID.getColumnName() + " = ? ";

    /**
     * The subquery resolves the user UID from the user ID. Only TRINITYUSERPWD rows with that UID
     * and that exact update time are removed; the password stored on TRINITYUSER is never deleted.
     */
    private static final String DELETE_RECORD = "DELETE FROM " + TABLE.getFullName() + //
            " P WHERE P." + TrinityUserPwdColumnDefinition.USERUID.getColumnName() + " = " + //
            "(SELECT U." + TrinityUserColumnDefinition.USERUID.getColumnName() + " FROM " + //
            TrinityTableEnum.TRINITYUSER.getFullName() + //
            " U WHERE U." + TrinityUserColumnDefinition.USERID.getColumnName() + " = ? ) " + //
            "AND P." + TrinityUserPwdColumnDefinition.LASTUPDATETIME.getColumnName() + " = ?";

    public TrinityUserPwdJdbcDaoImpl(Connection connection) {
        super(connection);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lanmeren.ac.dao.trinity.TrinityUserPwdDao#getCredentials(java.lang.
     * String)
     */
    @Override
    public CredentialsDto getCredentials(String userid) throws AuthenticationDataException {
        // The user ID is passed twice, once for each UNION branch's placeholder.
        return super.getCredentials(SQL_SELECT_CURRENT_RECORD, false, userid, userid);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanmeren.ac.dao.trinity.TrinityUserPwdDao#getCredentialsList(java.
     * lang.String)
     */
    @Override
    public Deque<CredentialsDto> getCredentialsList(String userid) throws AuthenticationDataException {
        try (PreparedStatement pstmt = this.connection.prepareStatement(SQL_SELECT_ALL_RECORD); //
        ) {
            pstmt.setString(1, userid);
            pstmt.setString(2, userid);
            try (ResultSet resultSet = pstmt.executeQuery(); //
            ) {
                this.commit();
                Deque<CredentialsDto> items = new ArrayDeque<>();
                while (resultSet.next()) {
                    // ArrayDeque.add appends at the tail, so the deque keeps the query's
                    // newest-first order and its head is the current password. An unknown user ID
                    // gives an empty deque.
                    items.add(resultSetToCredentialsDto(resultSet, false));
                }
                return items;
            }
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    /**
     * updates TRINITYUSER table with the new values for userid.
     * 
     * 
     * @param userid
     *            the user ID
     * @param password
     *            hashed password
     * @param timestamp
     *            timestamp of password's last update date and time
     * 
     * @throws AuthenticationDataException
     * 
     * 
     * @return number of record(s) updated, 0 if record with such userid
     *         doesnt exist
     */
    private int updateUser(String userid, String password, long timestamp) throws AuthenticationDataException {
        int result;
        try (PreparedStatement pstmt = this.connection.prepareStatement(UPDATE_RECORD);) {
            pstmt.setString(1, password);
            // The millisecond timestamp is bound as a string produced by
            // SqlStmtGenerator.millisToString, not as a SQL timestamp.
            pstmt.setString(2, SqlStmtGenerator.millisToString(timestamp));
            pstmt.setString(3, userid);
            result = pstmt.executeUpdate();
            this.commit();
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
        return result;
    }

    /**
     * inserts a new record to TRINITYUSERPWD
     * 
     * @param userid
     *            matching a record in TRINITYUSER
     * @param password
     *            hashed password
     * @param timestamp
     *            timestamp of password's last update date and time
     * 
     * @throws AuthenticationDataException
     * 
     * @return number of record(s) inserted, 0 if no record matched userid
     */
    private int insertUserPwd(String userid, String password, long timestamp) throws AuthenticationDataException {
        int result;
        try (PreparedStatement pstmt = this.connection.prepareStatement(INSERT_RECORD);) {
            pstmt.setString(1, SqlStmtGenerator.millisToString(timestamp));
            pstmt.setString(2, password);
            pstmt.setString(3, userid);
            result = pstmt.executeUpdate();
            this.commit();
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanmeren.ac.dao.CredentialsDao#createCredentials(java.lang.String,
     * java.lang.String, long)
     */
    @Override
    public int createCredentials(String userid, String password, long timestamp) throws AuthenticationDataException {
        // The user row is updated first. Zero updated rows means no such user, so the insert is
        // skipped and 0 is returned. Each write commits separately, so if the insert fails, the
        // updated user row remains.
        int resultUser = this.updateUser(userid, password, timestamp);
        if (0 == resultUser) {
            return 0;
        }
        return this.insertUserPwd(userid, password, timestamp);
    }

    @Override
    public int deleteCredentials(CredentialsDto... objects) throws AuthenticationDataException {
        // Delegates to the inherited helper with DELETE_RECORD, whose two placeholders take a user
        // ID and an update time.
        return super.deleteCredentials(DELETE_RECORD, false, objects);
    }
}
