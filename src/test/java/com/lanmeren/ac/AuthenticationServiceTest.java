package com.lanmeren.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;

import java.security.Principal;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AuthenticationServiceTest {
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

    private void setPassword(String userid, String secret) throws ACException {
        new DefaultCredentialsService(new JdbcDaoFactoryImpl(connection)).changeCredentials("AC", "test-host", null,
                userid, secret.toCharArray(), System.currentTimeMillis(), TestDatabase.KEY);
    }

    private Principal login(String userid, String secret) throws ACException {
        return new DefaultAuthenticationService(new JdbcDaoFactoryImpl(connection)).login("AC", "test-host", userid,
                new UsernamePasswordCredentials(userid, secret.toCharArray()), System.currentTimeMillis(),
                TestDatabase.KEY, AuthenticatorModes.NORMAL);
    }

    @Test
    void loginWithPasswordV2GivesTokensAndAudit() throws Exception {
        setPassword("alice", SECRET);

        Principal principal = login("alice", SECRET);

        TrinityPrincipal trinity = (TrinityPrincipal) principal;
        assertEquals("alice", trinity.getName());
        assertFalse(trinity.getAccessToken().isEmpty());
        assertFalse(trinity.getRefreshToken().isEmpty());
        assertEquals(1L, TestDatabase.countAudit(connection, "alice", "Login"));
        assertTrue(null != TestDatabase.queryValue(connection, "SELECT accesstoken FROM ac.accessdetails"));
    }
}
