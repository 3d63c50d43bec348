/*
 * Exercises DefaultCredentialsService over a JDBC DaoFactory. It covers the password policy from
 * V2 settings and from V1 trinityconfig, change and reset of the login password, password history,
 * the no-modification period, the blacklist, the current-password check, and account lock and
 * unlock. Each test starts from setUpV2 with one user of type U and may switch to V1. Policy
 * refusals arrive as EAC60002 with one code per failed rule beneath it. The refused helper turns
 * these into a set so a test can compare all of them in one assertion.
 */
package com.lanmeren.ac;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.ac.local.LocalUtils;
import com.lanmeren.ac.util.CommonUtils;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.EnumSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 6, 7, 8 and 9 through JDBC, and the password rules they rest on. */
class CredentialsServiceTest {
    private static final String SECRET = "Secret#2024";
    private Connection connection;

    @BeforeEach
    void setUp() throws Exception {
        connection = TestDatabase.connect();
        TestDatabase.setUpV2(connection);
        TestDatabase.addUser(connection, "alice", "U");
    }

    @AfterEach
    void tearDown() throws Exception {
        connection.close();
    }

    private DaoFactory factory() {
        return new JdbcDaoFactoryImpl(connection);
    }

    /**
     * Builds a new service over a new factory on each call. The blacklist test calls it again
     * after changing a setting, so that the service it checks is built after the change.
     */
    private DefaultCredentialsService service() {
        return new DefaultCredentialsService(factory());
    }

    /** The codes suppressed under the EAC60002 that the call throws. */
    private static EnumSet<ErrorCodes> refused(Executable call) {
        // The top code must be EAC60002. collectErrorCodes can return that top code along with the
        // ones beneath, so it is removed to leave only the rule codes.
        ACException error = assertThrows(ACException.class, call);
        assertEquals(ErrorCodes.EAC60002, error.getErrorCode());
        EnumSet<ErrorCodes> codes = CommonUtils.collectErrorCodes(error);
        codes.remove(ErrorCodes.EAC60002);
        return codes;
    }

    @Test
    void policyV2RefusesEachFailingRule() throws Exception {
        // With the upper, numeric and others rules on, "abc" fails four rules at once: EAC62001,
        // EAC62002, EAC62004 and EAC62005. A password equal to its userid, checked with the flag
        // false, fails only EAC62008.
        TestDatabase.setSetting(connection, ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 1);
        TestDatabase.setSetting(connection, ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC, 1);
        TestDatabase.setSetting(connection, ConfigSettings.ENABLE_SECRET_POLICY_OTHERS, 1);
        DefaultCredentialsService service = service();

        assertEquals(EnumSet.of(ErrorCodes.EAC62001, ErrorCodes.EAC62002, ErrorCodes.EAC62004, ErrorCodes.EAC62005),
                refused(() -> service.validateCredentialsPolicy("abc".toCharArray())));
        assertEquals(EnumSet.of(ErrorCodes.EAC62008),
                refused(() -> service.validateCredentialsPolicy("Alice#2024", "Alice#2024".toCharArray(), false)));
        // Both the two-argument overload and the four-argument one with a null first argument
        // accept the secret for a known user. An unknown userid gets EAC60001 as the top code
        // rather than EAC60002.
        assertDoesNotThrow(() -> service.validateCredentialsPolicy("alice", SECRET.toCharArray()));
        assertDoesNotThrow(() -> service.validateCredentialsPolicy(null, "alice", SECRET.toCharArray(), TestDatabase.KEY));
        assertEquals(ErrorCodes.EAC60001, assertThrows(ACException.class,
                () -> service.validateCredentialsPolicy("nobody", SECRET.toCharArray())).getErrorCode());
    }

    @Test
    void policyV1TakesTheLevelOfTrinityConfig() throws Exception {
        TestDatabase.setUpV1(connection);
        TestDatabase.addUser(connection, "carol", "U");
        // Under V1 the policy comes from trinityconfig: enforcement '1', level '2' and a minimum
        // length of 10. The 8-letter lowercase "abcdefgh" fails EAC62001, EAC62002 and EAC62004.
        // The 10-character "Abcdefgh12", which has an upper case letter and two digits, passes.
        TestDatabase.update(connection, "UPDATE trinityconfig SET pwdenforce = '1', pwdlevel = '2', pwdminlen = 10");
        DefaultCredentialsService service = service();

        assertEquals(EnumSet.of(ErrorCodes.EAC62001, ErrorCodes.EAC62002, ErrorCodes.EAC62004),
                refused(() -> service.validateCredentialsPolicy("carol", "abcdefgh".toCharArray())));
        assertDoesNotThrow(() -> service.validateCredentialsPolicy("carol", "Abcdefgh12".toCharArray()));
    }

    @Test
    void changeAndResetReplaceTheLoginPassword() throws Exception {
        // The setup password is dated 1000 ms back and the later reset 1000 ms ahead, so the
        // setup, the change and the reset each get a distinct updatets. This makes the ORDER BY
        // updatets DESC query below return the changed secret.
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis() - 1000);
        service().changeCredentials("AC", "test-host", null, "alice", "Changed#2024".toCharArray(),
                System.currentTimeMillis(), TestDatabase.KEY);

        // One Edit row comes from setPassword in the setup and one from the change.
        assertEquals(2L, TestDatabase.countAudit(connection, "alice", "Edit"));
        String stored = (String) TestDatabase.queryValue(connection,
                "SELECT secret FROM ac.acctcreds ORDER BY updatets DESC LIMIT 1");
        // The second colon-separated field of the newest stored secret must parse to at least
        // 10000. The whole stored string is passed as the failure message.
        assertTrue(Integer.parseInt(stored.split(":")[1]) >= 10000, stored);
        // After the change only the new password logs in. resetCredentials, which takes no key
        // argument, then replaces the password again.
        assertEquals("alice", TestDatabase.login(factory(), "alice", "Changed#2024").getName());
        assertThrows(ACException.class, () -> TestDatabase.login(factory(), "alice", SECRET));

        service().resetCredentials("AC", "test-host", null, "alice", "Reset#2024".toCharArray(),
                System.currentTimeMillis() + 1000);
        assertEquals("alice", TestDatabase.login(factory(), "alice", "Reset#2024").getName());
    }

    @Test
    void changeV1StoresTheEncryptedPassword() throws Exception {
        TestDatabase.setUpV1(connection);
        TestDatabase.addUser(connection, "carol", "U");
        TestDatabase.setPassword(factory(), "carol", SECRET, System.currentTimeMillis());

        // Under V1 setPassword leaves one trinityuserpwd row. Setting the same password again 1000
        // ms later is refused with EAC62000 alone.
        assertEquals(1L, TestDatabase.queryValue(connection, "SELECT count(*) FROM trinityuserpwd"));
        assertEquals("carol", TestDatabase.login(factory(), "carol", SECRET).getName());
        assertEquals(EnumSet.of(ErrorCodes.EAC62000),
                refused(() -> TestDatabase.setPassword(factory(), "carol", SECRET, System.currentTimeMillis() + 1000)));
    }

    @Test
    void resetV1EncryptsUnderTheDefaultKeySetting(@TempDir Path settings) throws Exception {
        TestDatabase.setUpV1(connection);
        TestDatabase.addUser(connection, "carol", "U");
        // A trinity.properties file in a temporary directory sets trinity.default.key.
        // PropertiesUtil finds that file through the thread's context class loader, so the test
        // installs a loader over the directory. Its parent is null, so no trinity.properties on
        // the test classpath is visible. resetCredentials gets no key, and the stored password
        // must equal LocalUtils.encrypt of the secret under site-key.
        Files.write(settings.resolve("trinity.properties"),
                "trinity.default.key=site-key".getBytes(StandardCharsets.UTF_8));
        ClassLoader host = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[] { settings.toUri().toURL() }, null)) {
            Thread.currentThread().setContextClassLoader(loader);
            service().resetCredentials("AC", "test-host", null, "carol", SECRET.toCharArray(),
                    System.currentTimeMillis());
        } finally {
            // Puts the previous context loader back even when the reset throws, so later tests
            // read properties as before.
            Thread.currentThread().setContextClassLoader(host);
        }
        assertEquals(LocalUtils.encrypt(SECRET.toCharArray(), "site-key"),
                TestDatabase.queryValue(connection, "SELECT password FROM trinityuser WHERE userid = 'carol'"));
    }

    @Test
    void historyIsKeptToTheNoDuplicateCount() throws Exception {
        // With a history count of 2, three passwords dated 3000, 2000 and 1000 ms back leave 2
        // rows in acctcreds, because the oldest is dropped. Reusing the second password is refused
        // with EAC62000. The first one, no longer in history, is accepted.
        TestDatabase.setSetting(connection, ConfigSettings.SECRET_NODUPLICATE_CNT, 2);
        long now = System.currentTimeMillis();
        TestDatabase.setPassword(factory(), "alice", "First#2024", now - 3000);
        TestDatabase.setPassword(factory(), "alice", "Second#2024", now - 2000);
        TestDatabase.setPassword(factory(), "alice", "Third#2024", now - 1000);

        assertEquals(2L, TestDatabase.queryValue(connection, "SELECT count(*) FROM ac.acctcreds"));
        assertEquals(EnumSet.of(ErrorCodes.EAC62000),
                refused(() -> TestDatabase.setPassword(factory(), "alice", "Second#2024", now)));
        assertDoesNotThrow(() -> TestDatabase.setPassword(factory(), "alice", "First#2024", now));
    }

    @Test
    void noModificationDaysSpareOtherUsersPowerUsersAndAdministrators() throws Exception {
        // The no-modification period is 1 day and every password is dated 1000 ms back. A user
        // changing its own password with its own token gets EAC62009. With AZ_SUPPORT on, the
        // token of the type R user, or of a user with a ROLE1 rolemember row, changes the same
        // password without error.
        TestDatabase.setSetting(connection, ConfigSettings.SECRET_NOMODIFY_DAYS, 1);
        TestDatabase.setSetting(connection, ConfigSettings.AZ_SUPPORT, 1);
        TestDatabase.addUser(connection, "root", "R");
        String adminUid = TestDatabase.addUser(connection, "admin", "U");
        TestDatabase.update(connection, "INSERT INTO rolemember (roleuid, useruid) VALUES ('ROLE1', ?)", adminUid);
        TestDatabase.setPassword(factory(), "root", "RootSecret#2024", System.currentTimeMillis() - 1000);
        TestDatabase.setPassword(factory(), "admin", "AdminSecret#2024", System.currentTimeMillis() - 1000);
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis() - 1000);
        String rootToken = TestDatabase.login(factory(), "root", "RootSecret#2024").getAccessToken();
        String adminToken = TestDatabase.login(factory(), "admin", "AdminSecret#2024").getAccessToken();
        String aliceToken = TestDatabase.login(factory(), "alice", SECRET).getAccessToken();

        assertEquals(EnumSet.of(ErrorCodes.EAC62009), refused(() -> service().changeCredentials("AC", "test-host",
                aliceToken, "alice", "Other#2024".toCharArray(), System.currentTimeMillis(), null)));
        assertDoesNotThrow(() -> service().changeCredentials("AC", "test-host", rootToken, "alice",
                "Other#2024".toCharArray(), System.currentTimeMillis(), null));
        // A different password dated 1000 ms ahead keeps this change distinct from the one the
        // type R user made just before it.
        assertDoesNotThrow(() -> service().changeCredentials("AC", "test-host", adminToken, "alice",
                "Another#2024".toCharArray(), System.currentTimeMillis() + 1000, null));
    }

    @Test
    void blacklistComesFromTheTableAndTheCommonFile() throws Exception {
        // The entry added to the table is refused with EAC62007. So is "password123", which is not
        // in the table, as long as the common-file setting keeps its seeded value. With
        // ENABLE_SECRET_BLACKLIST_COMMON_FILE set to 0, a service built afterwards accepts it.
        TestDatabase.setSetting(connection, ConfigSettings.ENABLE_SECRET_BLACKLIST, 1);
        factory().getBlackListDao().createCredentialsBlackList("Banned#2024", "test", System.currentTimeMillis());
        DefaultCredentialsService service = service();

        assertEquals(EnumSet.of(ErrorCodes.EAC62007),
                refused(() -> service.validateCredentialsPolicy("alice", "Banned#2024".toCharArray())));
        assertEquals(EnumSet.of(ErrorCodes.EAC62007),
                refused(() -> service.validateCredentialsPolicy("alice", "password123".toCharArray())));

        TestDatabase.setSetting(connection, ConfigSettings.ENABLE_SECRET_BLACKLIST_COMMON_FILE, 0);
        assertDoesNotThrow(() -> service().validateCredentialsPolicy("alice", "password123".toCharArray()));
    }

    @Test
    void currentPasswordIsChecked() throws Exception {
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis());

        // A matching current password returns without an exception. A mismatch throws with
        // EAC60003 as the top code, not under EAC60002.
        assertDoesNotThrow(() -> service().isValidCurrentCredentials("alice", SECRET.toCharArray(), TestDatabase.KEY));
        assertEquals(ErrorCodes.EAC60003, assertThrows(ACException.class,
                () -> service().isValidCurrentCredentials("alice", "Wrong#2024".toCharArray(), TestDatabase.KEY))
                .getErrorCode());
    }

    @Test
    void lockAndUnlockNeedARequesterToken() throws Exception {
        TestDatabase.addUser(connection, "root", "R");
        TestDatabase.setPassword(factory(), "root", "RootSecret#2024", System.currentTimeMillis());
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis());
        String token = TestDatabase.login(factory(), "root", "RootSecret#2024").getAccessToken();

        // Without a requester token lockAccount returns -1. With the type R user's token it
        // returns 1, and login then gets EAC00007. The Lock and Unlock audit rows are counted
        // under the requester, not the locked user. Unlocking returns 1 and lets the password log
        // in again.
        assertEquals(-1, service().lockAccount("AC", "test-host", null, "alice"));
        assertEquals(1, service().lockAccount("AC", "test-host", token, "alice"));
        assertEquals(ErrorCodes.EAC00007, assertThrows(ACException.class,
                () -> TestDatabase.login(factory(), "alice", SECRET)).getErrorCode());
        assertEquals(1L, TestDatabase.countAudit(connection, "root", "Lock"));

        assertEquals(1, service().unlockAccount("AC", "test-host", token, "alice"));
        assertEquals("alice", TestDatabase.login(factory(), "alice", SECRET).getName());
        assertEquals(1L, TestDatabase.countAudit(connection, "root", "Unlock"));
    }
}
