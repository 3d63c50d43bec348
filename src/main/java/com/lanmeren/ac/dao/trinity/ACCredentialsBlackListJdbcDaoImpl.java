/*
 * Keeps a blacklist of secrets over the JDBC connection held by the superclass. It uses SQL text
 * that SqlStmtGenerator builds once, at class load, from the CREDENTIALSBLACKLIST table and column
 * enums. Single-row lookups match on the SHA-256 hash of a secret, deletes match on the plain
 * secret, and inserts store both values. Each method runs one statement in try-with-resources, so
 * statements and result sets close even on failure. Each calls the superclass commit() after the
 * statement and wraps any SQLException in AuthenticationDataException.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.CredentialsBlackListDao;
import com.lanmeren.ac.dao.JdbcDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.CredentialsBlackListDto;
import com.lanmeren.ac.metadata.trinity.CredentialsBlackListColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.util.HashUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class ACCredentialsBlackListJdbcDaoImpl extends JdbcDaoImpl implements CredentialsBlackListDao {

    /**
     * Reads the same four columns as SQL_SELECT_RECORD but is given no filter columns; it is used
     * to list every row.
     */
    private static final String SQL_SELECT_ALL = SqlStmtGenerator.generateSelectSql(
        TrinityTableEnum.CREDENTIALSBLACKLIST,
        EnumSet.of(
            CredentialsBlackListColumnDefinition.SECRET,
            CredentialsBlackListColumnDefinition.HASH,
            CredentialsBlackListColumnDefinition.UPDATETS,
            CredentialsBlackListColumnDefinition.DESCRIPTION
        ),
        null, null, false);

    /**
     * HASH is the only filter column, so the statement has a single placeholder, bound in
     * buildSelectPreparedStatement.
     */
    private static final String SQL_SELECT_RECORD = SqlStmtGenerator.generateSelectSql(
        TrinityTableEnum.CREDENTIALSBLACKLIST,
        EnumSet.of(
            CredentialsBlackListColumnDefinition.SECRET,
            CredentialsBlackListColumnDefinition.HASH,
            CredentialsBlackListColumnDefinition.UPDATETS,
            CredentialsBlackListColumnDefinition.DESCRIPTION
        ),
        EnumSet.of(CredentialsBlackListColumnDefinition.HASH),
        null, false);
    
    /**
     * The setters in createCredentialsBlackList assume the placeholder order secret, hash,
     * timestamp, description, so the generator's column order must match it.
     */
    private static final String SQL_INSERT_RECORD = SqlStmtGenerator.generateInsertSql(
        TrinityTableEnum.CREDENTIALSBLACKLIST,
        EnumSet.of(
            CredentialsBlackListColumnDefinition.SECRET,
            CredentialsBlackListColumnDefinition.HASH,
            CredentialsBlackListColumnDefinition.UPDATETS,
            CredentialsBlackListColumnDefinition.DESCRIPTION
        ));

    /**
     * Deletion matches on SECRET alone, so a row is removed by its plain secret, never by its
     * hash.
     */
    private static final String SQL_DELETE_RECORD = SqlStmtGenerator.generateDeleteSql(
        TrinityTableEnum.CREDENTIALSBLACKLIST,
        EnumSet.of(CredentialsBlackListColumnDefinition.SECRET));

    public ACCredentialsBlackListJdbcDaoImpl(Connection connection) {
        super(connection);
    }

    @Override
    public List<CredentialsBlackListDto> getAllCredentialsBlackList() throws AuthenticationDataException {
        try (PreparedStatement pstmt = connection.prepareStatement(
            ACCredentialsBlackListJdbcDaoImpl.SQL_SELECT_ALL);
             ResultSet resultSet = pstmt.executeQuery();
        ) {

            commit();

            // Store results into a temporary List
            List<CredentialsBlackListDto> list = new ArrayList<>();

            while (resultSet.next()) {
                list.add(resultSetToCredentialsBlackListDto(resultSet));
            }

            return list;
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    /**
     * The caller owns the returned statement and must close it, as getCredentialsBlackList does
     * through try-with-resources.
     */
    private PreparedStatement buildSelectPreparedStatement(String hash) throws SQLException {
        PreparedStatement pstmt = connection.prepareStatement(SQL_SELECT_RECORD);

        pstmt.setString(1, hash);

        return pstmt;
    }

    @Override
    public CredentialsBlackListDto getCredentialsBlackList(String hash) throws AuthenticationDataException {
        try (PreparedStatement pstmt = buildSelectPreparedStatement(hash);
             ResultSet resultSet = pstmt.executeQuery();
        ) {

            commit();

            // result should be either null or the matched record
            if (resultSet.next()) {
                // If several rows share the hash, only the first one read is returned.
                return resultSetToCredentialsBlackListDto(resultSet);
            } else {
                return null;
            }
        } catch (SQLException e) {
            throw new AuthenticationDataException(e);
        }
    }

    @Override
    public int createCredentialsBlackList(String secret, String description, long timestamp) throws AuthenticationDataException {
        try (final PreparedStatement pstmt = connection.prepareStatement(SQL_INSERT_RECORD)) {

            pstmt.setString(1, secret);
            // The hash is derived from the secret here, so getCredentialsBlackList finds the row
            // by hashing the same secret; a null secret throws NullPointerException before any SQL
            // runs.
            pstmt.setString(2, HashUtils.sha256(secret.toCharArray()));
            pstmt.setTimestamp(3, new Timestamp(timestamp));
            pstmt.setString(4, description);

            final int result = pstmt.executeUpdate();

            // commit() is reached only after the update succeeds; an SQLException skips it and is
            // rethrown wrapped.
            commit();

            return result;
        } catch (SQLException toTransfer) {
            throw new AuthenticationDataException(toTransfer);
        }
    }
    
    @Override
    public int deleteCredentialsBlackList(String secret) throws AuthenticationDataException {
        try (final PreparedStatement pstmt = connection.prepareStatement(SQL_DELETE_RECORD)) {
          
            pstmt.setString(1, secret);

            // Returns 0 when no row has this secret.
            final int result = pstmt.executeUpdate();

            commit();

            return result;
        } catch (SQLException toTransfer) {
            throw new AuthenticationDataException(toTransfer);
        }
    }
}
