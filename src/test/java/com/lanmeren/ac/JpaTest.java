/*
 * Repeats the login, token, lock, history, blacklist and settings checks through JpaDaoFactoryImpl
 * over the persistence unit "ac". A plain JDBC connection seeds the data with TestDatabase and
 * reads rows back for the asserts. The entity manager factory is built after setUpV2 and closed
 * before the connection. factory() wraps that one entity manager factory in a new
 * JpaDaoFactoryImpl on each call, so JPA writes and JDBC reads meet only in the database.
 */
package com.lanmeren.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.dao.CredentialsBlackListDao;
import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dao.JpaDaoFactoryImpl;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.local.LocalUtils;
import com.lanmeren.ac.util.CommonUtils;
import com.lanmeren.ac.util.HashUtils;

import java.sql.Connection;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 12 and the JPA halves of jobs 14 and 15: the same jobs through the persistence unit "ac". */
class JpaTest {
    private static final String SECRET = "Secret#2024";
    private Connection connection;
    private EntityManagerFactory emf;

    @BeforeEach
    void setUp() throws Exception {
        connection = TestDatabase.connect();
        TestDatabase.setUpV2(connection);
        TestDatabase.addUser(connection, "alice", "U");
        // The map from jpaSettings overrides the properties of the persistence unit when the
        // factory is created.
        emf = Persistence.createEntityManagerFactory("ac", TestDatabase.jpaSettings());
    }

    @AfterEach
    void tearDown() throws Exception {
        emf.close();
        connection.close();
    }

    private DaoFactory factory() {
        return new JpaDaoFactoryImpl(emf);
    }

    /**
     * Always reads the row of the one seeded user. The column name is spliced into the SQL text.
     */
    private Object accessDetail(String column) throws Exception {
        return TestDatabase.queryValue(connection, "SELECT " + column + " FROM ac.accessdetails A JOIN trinityuser U"
                + " ON A.useruid = U.useruid WHERE U.userid = 'alice'");
    }

    @Test
    void changeThenLoginV2() throws Exception {
        // One password change through JPA leaves one acctcreds row and one Edit audit row, and the
        // login leaves one Login row. A wrong password then fails with EAC20002 beneath and sets
        // invalidcredcnt to 1.
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis());

        TrinityPrincipal principal = TestDatabase.login(factory(), "alice", SECRET);

        assertTrue(principal.getAccessToken().length() > 0);
        assertEquals(1L, TestDatabase.queryValue(connection, "SELECT count(*) FROM ac.acctcreds"));
        assertEquals(1L, TestDatabase.countAudit(connection, "alice", "Edit"));
        assertEquals(1L, TestDatabase.countAudit(connection, "alice", "Login"));
        ACException wrong = assertThrows(ACException.class, () -> TestDatabase.login(factory(), "alice", "Wrong#2024"));
        assertTrue(CommonUtils.collectErrorCodes(wrong).contains(ErrorCodes.EAC20002));
        assertEquals(1, ((Number) accessDetail("invalidcredcnt")).intValue());
    }

    @Test
    void userWithNoUpdateTimeLogsIn() throws Exception {
        // The update time is cleared on every user row first, and the password change and login
        // must still succeed through JPA.
        TestDatabase.update(connection, "UPDATE trinityuser SET lastupdatetime = NULL");
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis());

        assertEquals("alice", TestDatabase.login(factory(), "alice", SECRET).getName());
    }

    @Test
    void tokenLoginAndLockV2() throws Exception {
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis());
        String token = TestDatabase.login(factory(), "alice", SECRET).getAccessToken();
        DefaultCredentialsService service = new DefaultCredentialsService(factory());

        assertEquals("alice", TestDatabase.login(factory(), "alice", new JwtCredentials(token),
                AuthenticatorModes.NORMAL).getName());
        // The user locks and then unlocks itself with its own token, and each call returns 1. The
        // locked column reads 1 in between, and the Lock audit row counts under that same user.
        assertEquals(1, service.lockAccount("AC", "test-host", token, "alice"));
        assertEquals(1, ((Number) accessDetail("locked")).intValue());
        assertEquals(1, service.unlockAccount("AC", "test-host", token, "alice"));
        assertEquals("alice", TestDatabase.login(factory(), "alice", SECRET).getName());
        assertEquals(1L, TestDatabase.countAudit(connection, "alice", "Lock"));
    }

    @Test
    void historyIsTrimmedByExactTime() throws Exception {
        // The offsets of 2345 and 1234 ms carry sub-second parts. With a count of 2 the oldest
        // entry must still be found and removed, which leaves 2 rows.
        TestDatabase.setSetting(connection, ConfigSettings.SECRET_NODUPLICATE_CNT, 2);
        long now = System.currentTimeMillis();
        TestDatabase.setPassword(factory(), "alice", "First#2024", now - 2345);
        TestDatabase.setPassword(factory(), "alice", "Second#2024", now - 1234);
        TestDatabase.setPassword(factory(), "alice", "Third#2024", now);

        assertEquals(2L, TestDatabase.queryValue(connection, "SELECT count(*) FROM ac.acctcreds"));
    }

    @Test
    void blacklistV2IsManagedAndRefusesItsPasswords() throws Exception {
        TestDatabase.setSetting(connection, ConfigSettings.ENABLE_SECRET_BLACKLIST, 1);
        CredentialsBlackListDao dao = factory().getBlackListDao();
        String hash = HashUtils.sha256("Banned#2024".toCharArray());

        // The JPA blacklist DAO behaves like the JDBC one: create by plain secret, look up by its
        // SHA-256 hash, list, and delete by plain secret. While the entry exists, the service
        // refuses that password with EAC62007 beneath.
        assertEquals(1, dao.createCredentialsBlackList("Banned#2024", "test", System.currentTimeMillis()));
        assertEquals("Banned#2024", dao.getCredentialsBlackList(hash).getSecret());
        assertEquals(1, dao.getAllCredentialsBlackList().size());
        ACException refused = assertThrows(ACException.class, () -> new DefaultCredentialsService(factory())
                .validateCredentialsPolicy("alice", "Banned#2024".toCharArray()));
        assertTrue(CommonUtils.collectErrorCodes(refused).contains(ErrorCodes.EAC62007));

        assertEquals(1, dao.deleteCredentialsBlackList("Banned#2024"));
        assertNull(dao.getCredentialsBlackList(hash));
    }

    @Test
    void settingsAreReadBackAsWrittenV2AndV1() throws Exception {
        AuthenticationConfigDao dao = factory().getConfigDao();
        AuthenticationConfigDto config = dao.getAuthenticationConfig();
        config.setLdapServer("ldap.example.com");
        config.setConfigSettings(ConfigSettings.SECRET_NODUPLICATE_CNT, 5);
        dao.updateAuthenticationConfig(config);

        AuthenticationConfigDto read = factory().getConfigDao().getAuthenticationConfig();
        assertEquals("ldap.example.com", read.getLdapServer());
        assertEquals(5, read.getNoDuplicateSecret());

        // After switching to V1, the DAO is fetched again from a new factory, and the minimum
        // length written through it is read back as 12.
        TestDatabase.setUpV1(connection);
        dao = factory().getConfigDao();
        config = dao.getAuthenticationConfig();
        config.setSecretMinimumLength(12);
        dao.updateAuthenticationConfig(config);
        assertEquals(12, factory().getConfigDao().getAuthenticationConfig().getSecretMinimumLength());
    }

    @Test
    void changeThenLoginV1() throws Exception {
        // The V1 row starts with an encrypted older password. setPassword through JPA replaces it,
        // so only the new password logs in.
        TestDatabase.setUpV1(connection);
        TestDatabase.addUser(connection, "carol", "U");
        TestDatabase.update(connection, "UPDATE trinityuser SET password = ?, pwdchangetime = '2024-01-01 00:00:00'",
                LocalUtils.encrypt("First#2024".toCharArray(), TestDatabase.KEY));
        TestDatabase.setPassword(factory(), "carol", SECRET, System.currentTimeMillis());

        assertEquals("carol", TestDatabase.login(factory(), "carol", SECRET).getName());
        assertThrows(ACException.class, () -> TestDatabase.login(factory(), "carol", "First#2024"));
    }
}
