/*
 * Calls the JDBC DAOs directly on a database prepared with setUpV2. It covers the schema DAO's
 * drop, create and settings population, the config DAO's round trip for V2 settings and V1
 * trinityconfig, the blacklist DAO keyed by a SHA-256 hash, and the schedule DAO's
 * insert-then-update. Each test checks both the counts the DAO methods return and what a fresh
 * read brings back.
 */
package com.lanmeren.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.dao.CredentialsBlackListDao;
import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.ac.dao.trinity.DisScheduleJdbcDaoImpl;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.DisScheduleDto;
import com.lanmeren.ac.util.HashUtils;

import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 13, 14, 15 and 16 through JDBC: schema, settings, blacklist and schedule. */
class DaoTest {
    private Connection connection;

    @BeforeEach
    void setUp() throws Exception {
        connection = TestDatabase.connect();
        TestDatabase.setUpV2(connection);
    }

    @AfterEach
    void tearDown() throws Exception {
        connection.close();
    }

    @Test
    void schemaDaoMakesTheSchemaAndTheSettings() throws Exception {
        TestDatabase.SchemaDao schema = new TestDatabase.SchemaDao(connection);
        int settings = ConfigSettings.getConfigSettings().size();

        // Drop reports 1 and create reports 4, after which information_schema lists 3 tables in
        // schema ac. Deleting the settings and populating them again each report one row per
        // ConfigSettings entry. updateVersion(2) reports 1 and writes "2" to the authc.version row
        // of disconfig.
        assertEquals(1, schema.dropSchemaAndTables());
        assertEquals(4, schema.createSchemaAndTables());
        assertEquals(3L, TestDatabase.queryValue(connection,
                "SELECT count(*) FROM information_schema.tables WHERE table_schema = 'ac'"));
        assertEquals(settings, schema.doDeleteConfigSettings());
        assertEquals(settings, schema.doPopulatePredefinedConfigSettings());
        assertEquals(1, schema.updateVersion(2));
        assertEquals("2", TestDatabase.queryValue(connection,
                "SELECT \"value\" FROM disconfig WHERE module = 'ac' AND configname = 'authc.version'"));
    }

    @Test
    void settingsV2AreReadBackAsWritten() throws Exception {
        AuthenticationConfigDao dao = new JdbcDaoFactoryImpl(connection).getConfigDao();
        AuthenticationConfigDto config = dao.getAuthenticationConfig();
        config.setLdapServer("ldap.example.com");
        // The value written through setConfigSettings for SECRET_NODUPLICATE_CNT comes back
        // through getNoDuplicateSecret as 5. AUTHC_VERSION reads 2 after setUpV2.
        config.setConfigSettings(ConfigSettings.SECRET_NODUPLICATE_CNT, 5);

        dao.updateAuthenticationConfig(config);

        AuthenticationConfigDto read = dao.getAuthenticationConfig();
        assertEquals("ldap.example.com", read.getLdapServer());
        assertEquals(5, read.getNoDuplicateSecret());
        assertEquals(2, read.getConfigSettings(ConfigSettings.AUTHC_VERSION));
    }

    @Test
    void settingsV1AreReadBackAsWritten() throws Exception {
        // After setUpV1 the update reports 1 row, and the minimum length and the rules string are
        // read back as written.
        TestDatabase.setUpV1(connection);
        AuthenticationConfigDao dao = new JdbcDaoFactoryImpl(connection).getConfigDao();
        AuthenticationConfigDto config = dao.getAuthenticationConfig();
        config.setSecretMinimumLength(12);
        config.setSecretRules("3");

        assertEquals(1, dao.updateAuthenticationConfig(config));

        AuthenticationConfigDto read = dao.getAuthenticationConfig();
        assertEquals(12, read.getSecretMinimumLength());
        assertEquals("3", read.getSecretRules());
    }

    @Test
    void blacklistIsStoredByHash() throws Exception {
        CredentialsBlackListDao dao = new JdbcDaoFactoryImpl(connection).getBlackListDao();

        // An entry is created from the plain secret and looked up by HashUtils.sha256 of it, and
        // the lookup returns the plain secret. Delete takes the plain secret and reports 1. After
        // that the hash lookup returns null.
        assertEquals(1, dao.createCredentialsBlackList("Banned#2024", "test", System.currentTimeMillis()));

        assertEquals("Banned#2024", dao.getCredentialsBlackList(HashUtils.sha256("Banned#2024".toCharArray())).getSecret());
        assertEquals(1, dao.getAllCredentialsBlackList().size());
        assertEquals(1, dao.deleteCredentialsBlackList("Banned#2024"));
        assertNull(dao.getCredentialsBlackList(HashUtils.sha256("Banned#2024".toCharArray())));
    }

    @Test
    void scheduleIsInsertedThenUpdated() throws Exception {
        DisScheduleJdbcDaoImpl dao = new DisScheduleJdbcDaoImpl(connection);
        AuthenticationScheduleTaskTypes task = AuthenticationScheduleTaskTypes.DEFAULT;
        DisScheduleDto schedule = new DisScheduleDto();
        schedule.setScheduleuuid("a6f5d3c2-0000-4000-8000-000000000001");
        schedule.setJobname(task.getJobName());
        schedule.setJobgroup(task.getJobGroup());
        schedule.setJobtype(task.getJobType());
        schedule.setCronexpression("0 0 1 * * ?");

        // The first updateSchedule inserts the row, since none exists for this job name and group.
        // The second updates the row that was read back. Both report 1, and getSchedule finds the
        // row by job name and group.
        assertEquals(1, dao.updateSchedule(schedule));
        DisScheduleDto read = dao.getSchedule(task.getJobName(), task.getJobGroup());
        assertEquals("0 0 1 * * ?", read.getCronexpression());

        read.setActivate("1");
        assertEquals(1, dao.updateSchedule(read));
        assertEquals("1", dao.getSchedule(task.getJobName(), task.getJobGroup()).getActivate());
    }
}
