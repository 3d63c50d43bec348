/*
 * Builds the local PostgreSQL test database and supplies the JDBC and service helpers that every
 * test class calls. setUpV1 runs the host-table DDL and inserts one trinityconfig row. setUpV2
 * adds the ac schema on top through SchemaDao, fills its predefined settings and records version
 * 2. Tests connect first, then set up, then add users. The login and password helpers go through
 * the product's services with the fixed application "AC", host "test-host" and KEY.
 */
package com.lanmeren.ac;

import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dao.trinity.ACSchemaDao;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The test database as the product holds it: the stubs/ DDL of the host tables, a trinityconfig
 * row, users, and for version 2 the ac schema made by an ACSchemaDao subclass.
 */
public final class TestDatabase {
    public static final String URL = "jdbc:postgresql://localhost:5432/test";
    public static final String USER = "postgres";
    /**
     * The same KEY goes to changeCredentials and to login.
     */
    public static final String KEY = "test-key";

    private TestDatabase() {
    }

    /** The few lines that the product's installer writes to make the ac schema. */
    public static final class SchemaDao extends ACSchemaDao {
        /**
         * Owned by the caller; SchemaDao only borrows it and never closes it.
         */
        private final Connection connection;

        public SchemaDao(Connection connection) {
            this.connection = connection;
        }

        @Override
        protected Connection getConnection() {
            return connection;
        }

        @Override
        public int doDataMigration() {
            return 0;
        }
    }

    public static Connection connect() throws Exception {
        return DriverManager.getConnection(URL, USER, "");
    }

    /** JPA settings for the persistence unit "ac". */
    public static Map<String, String> jpaSettings() {
        Map<String, String> settings = new HashMap<>();
        settings.put("javax.persistence.jdbc.driver", "org.postgresql.Driver");
        settings.put("javax.persistence.jdbc.url", URL);
        settings.put("javax.persistence.jdbc.user", USER);
        settings.put("javax.persistence.jdbc.password", "");
        return settings;
    }

    /** Host tables only, with no version row: a version 1 database. */
    public static void setUpV1(Connection connection) throws Exception {
        try (Statement statement = connection.createStatement()) {
            // The path is relative to the working directory, so tests must run from the project
            // root, and the whole file goes through a single execute call.
            statement.execute(new String(Files.readAllBytes(Paths.get("stubs/host-tables.sql")), StandardCharsets.UTF_8));
            // The nine values are positional, so they must follow the column count and order of
            // trinityconfig in the DDL.
            statement.execute("INSERT INTO trinityconfig VALUES ('1', '0', '', '', '0', '0', 8, 3, 0)");
        }
    }

    /** Host tables plus the ac schema, its settings and version 2. */
    public static void setUpV2(Connection connection) throws Exception {
        setUpV1(connection);
        SchemaDao schema = new SchemaDao(connection);
        // Dropping before creating lets setup run again on a database that already has the ac
        // schema.
        schema.dropSchemaAndTables();
        schema.createSchemaAndTables();
        schema.doPopulatePredefinedConfigSettings();
        schema.updateVersion(2);
    }

    /** A local, active user; type "R" makes a power user. */
    public static String addUser(Connection connection, String userid, String type) throws Exception {
        // Defaults to localAccount "1" and onlyForExecution "0".
        return addUser(connection, userid, type, "1", "0");
    }

    public static String addUser(Connection connection, String userid, String type, String localAccount,
            String onlyForExecution) throws Exception {
        // A random UUID is the key; callers use the returned value to link rows such as
        // accessdetails.
        String useruid = UUID.randomUUID().toString();
        try (PreparedStatement pstmt = connection.prepareStatement("INSERT INTO trinityuser (useruid, userid, usertype, "
                + "activate, localaccount, onlyforexecution, lastupdatetime) VALUES (?, ?, ?, '1', ?, ?, ?)")) {
            pstmt.setString(1, useruid);
            pstmt.setString(2, userid);
            pstmt.setString(3, type);
            pstmt.setString(4, localAccount);
            pstmt.setString(5, onlyForExecution);
            // lastupdatetime starts at the current time; ScheduleTaskTest backdates it when it
            // needs to.
            pstmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            pstmt.executeUpdate();
        }
        return useruid;
    }

    /** Sets the password as the product does, through DefaultCredentialsService. */
    public static void setPassword(DaoFactory factory, String userid, String secret, long timestamp) throws ACException {
        // Stores the password through the product's service, so the stored form matches what login
        // checks.
        new DefaultCredentialsService(factory).changeCredentials("AC", "test-host", null, userid, secret.toCharArray(),
                timestamp, KEY);
    }

    public static TrinityPrincipal login(DaoFactory factory, String userid, Credentials credentials,
            AuthenticatorModes mode) throws ACException {
        // Uses the caller's credentials and mode, with the current time as the login time.
        return (TrinityPrincipal) new DefaultAuthenticationService(factory).login("AC", "test-host", userid,
                credentials, System.currentTimeMillis(), KEY, mode);
    }

    public static TrinityPrincipal login(DaoFactory factory, String userid, String secret) throws ACException {
        // Wraps the user id and secret as password credentials and logs in in NORMAL mode.
        return login(factory, userid, new UsernamePasswordCredentials(userid, secret.toCharArray()),
                AuthenticatorModes.NORMAL);
    }

    /** Sets one ac setting in disconfig. */
    public static void setSetting(Connection connection, ConfigSettings setting, int value) throws Exception {
        // The value column is quoted and holds text, so the int is stored as its decimal string.
        update(connection, "UPDATE disconfig SET \"value\" = ? WHERE module = 'ac' AND configname = ?",
                String.valueOf(value), setting.getName());
    }

    public static int update(Connection connection, String sql, Object... params) throws Exception {
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            // JDBC parameters count from 1, so params[0] binds the first "?".
            for (int idx = 0; idx < params.length; idx++) {
                pstmt.setObject(idx + 1, params[idx]);
            }
            return pstmt.executeUpdate();
        }
    }

    /** The first column of the first row, or null. */
    public static Object queryValue(Connection connection, String sql, Object... params) throws Exception {
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            for (int idx = 0; idx < params.length; idx++) {
                pstmt.setObject(idx + 1, params[idx]);
            }
            try (ResultSet resultSet = pstmt.executeQuery()) {
                // Reads only the first row; if there are no rows the result is null.
                return resultSet.next() ? resultSet.getObject(1) : null;
            }
        }
    }

    /** How many audit rows the user has with the action. */
    public static long countAudit(Connection connection, String userid, String action) throws Exception {
        // count(*) is bigint, which the PostgreSQL driver returns as a Long, so the cast holds.
        return (Long) queryValue(connection, "SELECT count(*) FROM auditing WHERE userid = ? AND action = ?", userid, action);
    }
}
