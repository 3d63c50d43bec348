/*
 * Exercises login, token use, logout and token lifetimes through TestDatabase.login and
 * DefaultAuthenticationService over a JDBC DaoFactory, on a database prepared with setUpV2 and one
 * user of type U before each test. Each test seeds settings and a password with TestDatabase
 * helpers and then tries a login. It checks the ACException top code and the codes that
 * CommonUtils.collectErrorCodes finds beneath it. It also checks columns of ac.accessdetails and
 * audit row counts. All factories share the one connection, so steps see each other only through
 * the database rows.
 */
package com.lanmeren.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.ac.local.LocalUtils;
import com.lanmeren.ac.token.AccessTokenUtils;
import com.lanmeren.ac.util.CommonUtils;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 4, 5 and 10 through JDBC, and the login rules they rest on. */
class AuthenticationServiceTest {
    private static final String SECRET = "Secret#2024";
    private Connection connection;

    @BeforeEach
    void setUp() throws Exception {
        // Each test opens its own connection here and closes it in tearDown, and every factory and
        // helper call goes through it.
        connection = TestDatabase.connect();
        TestDatabase.setUpV2(connection);
        TestDatabase.addUser(connection, "alice", "U");
    }

    @AfterEach
    void tearDown() throws Exception {
        connection.close();
    }

    /**
     * Builds a new JdbcDaoFactoryImpl on each call, always over the same connection, so each login
     * or service reads the rows that earlier steps wrote through it.
     */
    private DaoFactory factory() {
        return new JdbcDaoFactoryImpl(connection);
    }

    /**
     * Fails the test unless the login throws, and returns the ACException so the caller can check
     * its top code and the codes collected beneath it.
     */
    private ACException loginFails(String userid, String secret) {
        return assertThrows(ACException.class, () -> TestDatabase.login(factory(), userid, secret));
    }

    /**
     * Reads one column of the user's ac.accessdetails row by joining on useruid. The column name
     * is spliced into the SQL text, so only the fixed column names used in these tests belong
     * here.
     */
    private Object accessDetail(String column, String userid) throws Exception {
        return TestDatabase.queryValue(connection, "SELECT " + column + " FROM ac.accessdetails A JOIN trinityuser U"
                + " ON A.useruid = U.useruid WHERE U.userid = ?", userid);
    }

    @Test
    void loginWithPasswordV2GivesTokensAndAudit() throws Exception {
        // Setting the password through the same factory is the only preparation needed. The login
        // then fills accessts and accesstoken and writes exactly one Login audit row.
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis());

        TrinityPrincipal principal = TestDatabase.login(factory(), "alice", SECRET);

        assertEquals("alice", principal.getName());
        assertFalse(principal.getAccessToken().isEmpty());
        assertFalse(principal.getRefreshToken().isEmpty());
        assertNotNull(accessDetail("accessts", "alice"));
        assertFalse(((String) accessDetail("accesstoken", "alice")).isEmpty());
        assertEquals(1L, TestDatabase.countAudit(connection, "alice", "Login"));
    }

    @Test
    void wrongPasswordsCountUpAndLockTheAccount() throws Exception {
        // With the maximum at 2, the trace runs as follows. The first wrong password gives
        // EAC00001 with EAC20002 beneath and sets invalidcredcnt to 1. The second gives EAC00008
        // and sets locked to 1. After that even the right password gets EAC00007. Each of the
        // three attempts leaves a Login audit row.
        TestDatabase.setSetting(connection, ConfigSettings.AUTHC_CREDENTIALS_INVALID_MAX_CNT, 2);
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis());

        ACException first = loginFails("alice", "Wrong#2024");
        assertEquals(ErrorCodes.EAC00001, first.getErrorCode());
        assertTrue(CommonUtils.collectErrorCodes(first).contains(ErrorCodes.EAC20002));
        assertEquals(1, ((Number) accessDetail("invalidcredcnt", "alice")).intValue());

        assertEquals(ErrorCodes.EAC00008, loginFails("alice", "Wrong#2024").getErrorCode());
        assertEquals(1, ((Number) accessDetail("locked", "alice")).intValue());
        assertEquals(ErrorCodes.EAC00007, loginFails("alice", SECRET).getErrorCode());
        assertEquals(3L, TestDatabase.countAudit(connection, "alice", "Login"));
    }

    @Test
    void lockedPowerUserGetsItsOwnCode() throws Exception {
        TestDatabase.addUser(connection, "root", "R");
        TestDatabase.setPassword(factory(), "root", "RootSecret#2024", System.currentTimeMillis());
        // Sets locked on every accessdetails row, so the type R user is locked. It must get
        // EAC01007, not the EAC00007 an ordinary locked user gets.
        TestDatabase.update(connection, "UPDATE ac.accessdetails SET locked = 1");

        assertEquals(ErrorCodes.EAC01007, loginFails("root", "RootSecret#2024").getErrorCode());
    }

    @Test
    void unknownDisabledAndExecutionOnlyUsersAreRefused() throws Exception {
        TestDatabase.addUser(connection, "bob", "U");
        // Three refusals are set up: an unknown userid, a user whose activate flag is '0', and a
        // user added with two extra '1' arguments. Each one comes back as EAC00001 on top with its
        // own code beneath.
        TestDatabase.update(connection, "UPDATE trinityuser SET activate = '0' WHERE userid = 'bob'");
        TestDatabase.addUser(connection, "batch", "U", "1", "1");
        TestDatabase.setPassword(factory(), "batch", SECRET, System.currentTimeMillis());

        ACException unknown = loginFails("nobody", SECRET);
        assertEquals(ErrorCodes.EAC00001, unknown.getErrorCode());
        assertTrue(CommonUtils.collectErrorCodes(unknown).contains(ErrorCodes.EAC00002));
        assertTrue(CommonUtils.collectErrorCodes(loginFails("bob", SECRET)).contains(ErrorCodes.EAC00004));
        assertTrue(CommonUtils.collectErrorCodes(loginFails("batch", SECRET)).contains(ErrorCodes.EAC00003));
        // The same user logs in once the mode is EXECUTION, so its refusal above depends on the
        // mode and not on the password.
        assertEquals("batch", TestDatabase.login(factory(), "batch",
                new UsernamePasswordCredentials("batch", SECRET.toCharArray()), AuthenticatorModes.EXECUTION).getName());
    }

    @Test
    void expiredCredentialsAreRefusedOrAskForAReset() throws Exception {
        // Credentials expire after 1 day and the password is dated 10 days back. Without the reset
        // setting, the login fails with EAC00005 beneath EAC00001, yet accessts is still written.
        // Once ENABLE_AUTHC_RESET_EXPIRED_CREDENTIALS is 1, the top code becomes EAC00010 and the
        // exception carries a reset token that validates to the same user.
        TestDatabase.setSetting(connection, ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS, 1);
        TestDatabase.setSetting(connection, ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE, 1);
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10));

        ACException expired = loginFails("alice", SECRET);
        assertEquals(ErrorCodes.EAC00001, expired.getErrorCode());
        assertTrue(CommonUtils.collectErrorCodes(expired).contains(ErrorCodes.EAC00005));
        assertNotNull(accessDetail("accessts", "alice"));

        TestDatabase.setSetting(connection, ConfigSettings.ENABLE_AUTHC_RESET_EXPIRED_CREDENTIALS, 1);
        ACException reset = loginFails("alice", SECRET);
        assertEquals(ErrorCodes.EAC00010, reset.getErrorCode());
        assertEquals("alice", AccessTokenUtils.validateAccessToken(reset.getResetCredentialsToken()).getName());
    }

    @Test
    void firstAccessRequiresAReset() throws Exception {
        // With the first-access setting on, a correct password is answered with EAC00010 and a
        // reset token instead of a principal.
        TestDatabase.setSetting(connection, ConfigSettings.ENABLE_AUTHC_RESET_CREDENTIALS_ONFIRSTACCESS, 1);
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis());

        ACException reset = loginFails("alice", SECRET);

        assertEquals(ErrorCodes.EAC00010, reset.getErrorCode());
        assertNotNull(reset.getResetCredentialsToken());
    }

    @Test
    void accessTokenIsValidUntilLogout() throws Exception {
        TestDatabase.setPassword(factory(), "alice", SECRET, System.currentTimeMillis());
        // The access token from a password login is used twice before logout: as JwtCredentials in
        // a login and through validateAccessTokenAndReturnPrincipal. Together these two uses leave
        // exactly one Token audit row.
        String token = TestDatabase.login(factory(), "alice", SECRET).getAccessToken();
        DefaultAuthenticationService service = new DefaultAuthenticationService(factory());

        assertEquals("alice", TestDatabase.login(factory(), "alice", new JwtCredentials(token),
                AuthenticatorModes.NORMAL).getName());
        assertEquals("alice", service.validateAccessTokenAndReturnPrincipal(token, AuthenticatorModes.NORMAL).getName());
        assertEquals(1L, TestDatabase.countAudit(connection, "alice", "Token"));

        // Logout sets the stored accesstoken to an empty string and writes one Logout row. After
        // that the old token is refused with EAC00006, and a token with one extra character
        // appended fails with EAC00001.
        service.logout("AC", "test-host", System.currentTimeMillis(), "alice");

        assertEquals("", accessDetail("accesstoken", "alice"));
        assertEquals(1L, TestDatabase.countAudit(connection, "alice", "Logout"));
        assertEquals(ErrorCodes.EAC00006, assertThrows(ACException.class, () -> TestDatabase.login(factory(), "alice",
                new JwtCredentials(token), AuthenticatorModes.NORMAL)).getErrorCode());
        ACException forged = assertThrows(ACException.class,
                () -> service.validateAccessTokenAndReturnPrincipal(token + "x", AuthenticatorModes.NORMAL));
        assertEquals(ErrorCodes.EAC00001, forged.getErrorCode());
    }

    @Test
    void loginV1AgainstTheEncryptedPassword() throws Exception {
        // Under V1 the password sits in trinityuser, encrypted with LocalUtils.encrypt under
        // TestDatabase.KEY, and this update touches every row. The plain secret logs in. A wrong
        // password fails with EAC20002 beneath, and so does passing the stored ciphertext itself
        // as the password.
        TestDatabase.setUpV1(connection);
        TestDatabase.addUser(connection, "carol", "U");
        String stored = LocalUtils.encrypt(SECRET.toCharArray(), TestDatabase.KEY);
        TestDatabase.update(connection, "UPDATE trinityuser SET password = ?, pwdchangetime = '2024-01-01 00:00:00'",
                stored);

        assertEquals("carol", TestDatabase.login(factory(), "carol", SECRET).getName());
        ACException wrong = loginFails("carol", "Wrong#2024");
        assertEquals(ErrorCodes.EAC00001, wrong.getErrorCode());
        assertTrue(CommonUtils.collectErrorCodes(wrong).contains(ErrorCodes.EAC20002));
        assertTrue(CommonUtils.collectErrorCodes(loginFails("carol", stored)).contains(ErrorCodes.EAC20002));
    }

    @Test
    void tokenLifetimesComeFromTheSettings() throws Exception {
        // 30 minutes gives 30 × 60 = 1800 seconds. The reset token lifetime is not set by this
        // test, and it comes out as 300 seconds.
        TestDatabase.setSetting(connection, ConfigSettings.ACCESS_TOKEN_EXPIRE_MINUTES, 30);
        DefaultAuthenticationService service = new DefaultAuthenticationService(factory());

        assertEquals(1800L, service.getAccessTokenMaxAgeInSeconds());
        assertEquals(300L, service.getResetTokenMaxAgeInSeconds());
    }
}
