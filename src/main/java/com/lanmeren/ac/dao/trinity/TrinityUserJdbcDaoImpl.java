/*
 * Loads users over a JDBC connection and turns each row into a UserDto, attaching the role UIDs
 * found in the role-member table for that row's user UID. The SQL strings are built once, at class
 * load, from column sets. getUser binds a user ID to the keyed query and getAllUsers runs the
 * unkeyed one. Both map rows through resultSetToUserDto, which runs one more query per row on the
 * same connection. Commit is called after each query executes.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.RoleDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.metadata.ColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityRolememberColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityUserColumnDefinition;
import com.lanmeren.ac.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class TrinityUserJdbcDaoImpl extends JdbcDaoImpl implements TrinityUserDao {
    /**
     * EnumSet iterates in enum declaration order, not in the order listed here. resultSetToUserDto
     * reads columns by position 1 to 9, so it relies on that declaration order placing USERUID
     * first and LASTUPDATETIME last.
     */
    private static EnumSet<? extends ColumnDefinition> selectColumns = EnumSet.of(//
            TrinityUserColumnDefinition.USERUID, //
            TrinityUserColumnDefinition.USERID, //
            TrinityUserColumnDefinition.USERTYPE, //
            TrinityUserColumnDefinition.ACTIVATE, //
            TrinityUserColumnDefinition.CREATEDUSERUID, //
            TrinityUserColumnDefinition.SSOID, //
            TrinityUserColumnDefinition.LOCALACCOUNT, //
            TrinityUserColumnDefinition.ONLYFOREXECUTION, //
            TrinityUserColumnDefinition.LASTUPDATETIME //
    );

    /**
     * getUser binds exactly one parameter, so the keyed query needs exactly one placeholder, which
     * comes from this single key column.
     */
    private static EnumSet<? extends ColumnDefinition> primaryKeys = EnumSet.of(//
            TrinityUserColumnDefinition.USERID //
    );

    /**
     * Used as the ordering columns for both user queries. If several rows share a user ID, getUser
     * maps whichever comes first under this ordering.
     */
    private static EnumSet<? extends ColumnDefinition> orderBy = EnumSet.of(//
            TrinityUserColumnDefinition.USERID, //
            TrinityUserColumnDefinition.LASTUPDATETIME //
    );

    private static final String SQL_SELECT_RECORD = SqlStmtGenerator.generateSelectSql(//
            TABLE, //
            selectColumns, //
            primaryKeys, //
            orderBy, //
            false //
    );

    /**
     * An empty key set gives a query with no placeholders, which is why getAllUsers binds nothing.
     */
    private static final String SQL_SELECT_ALL_RECORDS = SqlStmtGenerator.generateSelectSql(//
            TABLE, //
            selectColumns, //
            EnumSet.noneOf(TrinityUserColumnDefinition.class), //
            orderBy, //
            false //
    );

    /**
     * Selects only ROLEUID, keyed on USERUID, so getRoles binds one parameter and reads column 1.
     */
    private static final String SQL_SELECT_ROLEMEMBER_RECORD = SqlStmtGenerator.generateSelectSql(//
            TABLE_ROLEMEMBER, //
            EnumSet.of(TrinityRolememberColumnDefinition.ROLEUID), //
            EnumSet.of(TrinityRolememberColumnDefinition.USERUID), //
            EnumSet.noneOf(TrinityRolememberColumnDefinition.class), //
            false //
    );

    public TrinityUserJdbcDaoImpl(Connection connection) {
        super(connection);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanmeren.ac.dao.trinity.TrinityUserDao#getUser(java.lang.String)
     */
    @Override
    public UserDto getUser(String userid) throws AuthenticationDataException {
        try (PreparedStatement pstmt = this.connection.prepareStatement(SQL_SELECT_RECORD); //
        ) {
            pstmt.setString(1, userid);
            try (ResultSet resultSet = pstmt.executeQuery(); //
            ) {
                // Commit runs right after the query executes, before any row is read.
                this.commit();
                // The return inside the loop makes this act as an if, so only the first row is
                // mapped. With no rows, control falls through to return null.
                while (resultSet.next()) {
                    return resultSetToUserDto(resultSet);
                }
            }
        } catch (SQLException e) {
            // SQL failures are wrapped and rethrown, including those raised by the nested role
            // query in getRoles.
            throw new AuthenticationDataException(e);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanmeren.ac.dao.trinity.TrinityUserDao#getAllUsers()
     */
    @Override
    public List<UserDto> getAllUsers() {
        List<UserDto> users = new ArrayList<>();
        try (PreparedStatement pstmt = this.connection.prepareStatement(SQL_SELECT_ALL_RECORDS); //
        ) {
            try (ResultSet resultSet = pstmt.executeQuery(); //
            ) {
                this.commit();
                while (resultSet.next()) {
                    users.add(resultSetToUserDto(resultSet));
                }
            }
        } catch (SQLException e) {
            // Unlike getUser, failures here are only logged. A failure partway through returns the
            // users read so far, possibly an empty list.
            Log.getLogger().error(new AuthenticationDataException(e));
        }
        return users;
    }

    /**
     * Reads columns by position, so any change to selectColumns must keep these indexes in step.
     * The role query issued here runs while the caller's result set is still open.
     */
    private UserDto resultSetToUserDto(ResultSet resultSet) throws SQLException {
        UserDto userDto = new UserDto();

        userDto.setUserid(resultSet.getString(2));// USERID
        userDto.setType(resultSet.getString(3));// USERTYPE
        String activate = resultSet.getString(4);// ACTIVATE
        // Only the exact string "1" maps to true. Null, "0" and every other value map to false.
        // The same rule applies to LOCALACCOUNT and ONLYFOREXECUTION.
        userDto.setActivate("1".equals(activate));
        userDto.setCreaterByUseruid(resultSet.getString(5));// CREATEDUSERUID
        userDto.setSsoid(resultSet.getString(6));// SSOID
        String localAccount = resultSet.getString(7);// LOCALACCOUNT
        userDto.setLocalAccount("1".equals(localAccount));
        String onlyForExecution = resultSet.getString(8);// ONLYFOREXECUTION
        userDto.setOnlyForExecution("1".equals(onlyForExecution));
        Timestamp ts = resultSet.getTimestamp(9);// LASTUPDATETIME
        // A null LASTUPDATETIME leaves updatets null instead of turning it into 0.
        userDto.setUpdatets(null == ts ? null : ts.getTime());

        List<RoleDto> roles = getRoles(resultSet.getString(1));// USERUID
        userDto.setRoles(roles);

        return userDto;
    }

    /**
     * Returns an empty list when the user UID has no role-member rows. SQLException is left to the
     * callers, which wrap it or log it.
     */
    List<RoleDto> getRoles(String useruid) throws SQLException {
        List<RoleDto> roles = new ArrayList<>();
        try (PreparedStatement pstmt = this.connection.prepareStatement(SQL_SELECT_ROLEMEMBER_RECORD); //
        ) {
            pstmt.setString(1, useruid);
            try (ResultSet resultSet = pstmt.executeQuery(); //
            ) {
                // This commit runs on the same shared connection, while the outer user query's
                // result set is still being iterated.
                this.commit();
                while (resultSet.next()) {
                    RoleDto role = new RoleDto();
                    role.setRoleuid(resultSet.getString(1));
                    roles.add(role);
                }
            }
        }
        return roles;
    }
}
