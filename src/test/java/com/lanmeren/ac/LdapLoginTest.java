package com.lanmeren.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.ac.util.CommonUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.EnumSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: login through a real LDAP server (in memory, on localhost), over ldap:// and ldaps://. */
class LdapLoginTest {
    /**
     * Base DN of the directory; it also serves as the default domain and as the suffix of every
     * entry and bind DN built here.
     */
    private static final String DOMAIN = "dc=example,dc=com";
    /**
     * Dave's userPassword in the directory, so a login with it succeeds only if the product binds
     * to LDAP as dave.
     */
    private static final String SECRET = "Ldap#Secret1";
    /**
     * Protects each keystore keytool writes; KeyStoreKeyManager reads the server keystore with it,
     * and the ldaps test passes it as the trust store password.
     */
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    /**
     * Static so the folder outlives each test and holds every keystore made by certificate.
     */
    @TempDir
    static Path folder;
    /**
     * The server's keystore, which the ldaps test also uses as the client trust store.
     */
    private static File keyStore;
    /**
     * Built and started once in startServer and shared by every test, which read its ports with
     * getListenPort.
     */
    private static InMemoryDirectoryServer server;
    private Connection connection;

    /** A self-signed certificate for localhost, made with the JDK's keytool. */
    private static File certificate(String name) throws Exception {
        // Each name gives its own file, so "server" becomes server.p12 and "other" becomes
        // other.p12, each with a new key pair.
        File store = folder.resolve(name + ".p12").toFile();
        // Runs the keytool of the JDK that runs the tests; the SAN of dns:localhost lets a
        // hostname check against localhost match, and inheritIO sends keytool's output to the test
        // log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ldap", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
        // Waits for keytool to exit and fails the setup on any nonzero exit, before a missing or
        // partial keystore is used.
        assertEquals(0, keytool.waitFor());
        return store;
    }

    @BeforeAll
    static void startServer() throws Exception {
        // Made first because the SSLUtil below reads this file.
        keyStore = certificate("server");
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(DOMAIN);
        // Lets cn=reader bind with its password without having an entry;
        // searchThenBindFindsTheUser uses it as the service account.
        config.addAdditionalBindCredentials("cn=reader," + DOMAIN, "reader-secret");
        // A bind as account@example.com, the Windows AD form, is taken as the account's entry.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                SimpleBindRequest bind = request.getRequest();
                if (bind.getBindDN().endsWith("@example.com")) {
                    request.setRequest(new SimpleBindRequest("cn=" + bind.getBindDN().replace("@example.com", "")
                            + "," + DOMAIN, bind.getPassword().getValue()));
                }
            }
        });
        // Serves the key pair stored under the alias "ldap", the alias keytool was told to use.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, STORE_PASSWORD, "PKCS12", "ldap"), null);
        InetAddress localhost = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick free ports; the listener names "ldap" and "ldaps" are how
        // the tests look them up.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", localhost, 0, null),
                InMemoryListenerConfig.createLDAPSConfig("ldaps", localhost, 0, ssl.createSSLServerSocketFactory(), null));
        server = new InMemoryDirectoryServer(config);
        // The base entry goes in before dave's, since an entry needs its parent to exist.
        server.add("dn: " + DOMAIN, "objectClass: domain", "dc: example");
        server.add("dn: cn=dave," + DOMAIN, "objectClass: inetOrgPerson", "cn: dave", "sn: Dave", "userPassword: " + SECRET);
        server.startListening();
    }

    @AfterAll
    static void stopServer() {
        // Passing true also closes any client connections still open.
        server.shutDown(true);
    }

    @BeforeEach
    void setUp() throws Exception {
        // Each test gets its own connection and a version 2 database rebuilt from scratch.
        connection = TestDatabase.connect();
        TestDatabase.setUpV2(connection);
        // The four-argument overload adds dave with localAccount "0", where the three-argument one
        // would pass "1".
        TestDatabase.addUser(connection, "dave", "U", "0", "0");
        // The default server is a bare host:port with no scheme, with DOMAIN as the domain.
        useServer("localhost:" + server.getListenPort("ldap"), DOMAIN);
    }

    @AfterEach
    void tearDown() throws Exception {
        connection.close();
    }

    private void useServer(String ldapServer, String defaultDomain) throws Exception {
        // Sets authmode '1' on every trinityconfig row, and setUpV1 inserts one such row.
        TestDatabase.update(connection, "UPDATE trinityconfig SET authmode = '1', ldapserver = ?, defaultdomain = ?",
                ldapServer, defaultDomain);
    }

    private TrinityPrincipal login(String secret) throws ACException {
        // Uses a new factory over the test's own connection, so the rows the login writes can be
        // read back with queryValue.
        return TestDatabase.login(new JdbcDaoFactoryImpl(connection), "dave", secret);
    }

    @Test
    void ldapLoginGivesAnLdapPrincipal() throws Exception {
        TrinityPrincipal principal = login(SECRET);

        assertTrue(principal.isLdapLogin());
        assertTrue(principal.getAccessToken().length() > 0);
        // The login must have written an access time for dave.
        assertNotNull(TestDatabase.queryValue(connection, "SELECT accessts FROM ac.accessdetails"));
    }

    @Test
    void wrongLdapPasswordCountsTowardTheLock() throws Exception {
        // A limit of 2 invalid attempts, with counting turned on for LDAP logins.
        TestDatabase.setSetting(connection, ConfigSettings.AUTHC_CREDENTIALS_INVALID_MAX_CNT, 2);
        TestDatabase.setSetting(connection, ConfigSettings.ENABLE_AUTHC_CREDENTIALS_INVALID_MAX_CNT_LDAP, 1);

        ACException wrong = assertThrows(ACException.class, () -> login("Wrong#1"));
        assertEquals(ErrorCodes.EAC00001, wrong.getErrorCode());
        EnumSet<ErrorCodes> codes = CommonUtils.collectErrorCodes(wrong);
        // The first wrong password gives the top code EAC00001, and the gathered codes must
        // include both EAC21002 and EAC21001.
        assertTrue(codes.contains(ErrorCodes.EAC21002) && codes.contains(ErrorCodes.EAC21001), codes.toString());
        // The count is read as a Number, so it passes whatever integer type the driver returns.
        assertEquals(1, ((Number) TestDatabase.queryValue(connection, "SELECT invalidcredcnt FROM ac.accessdetails"))
                .intValue());
        // The second wrong password takes the count from 1 to the limit of 2, and the error
        // becomes EAC00008.
        assertEquals(ErrorCodes.EAC00008, assertThrows(ACException.class, () -> login("Wrong#1")).getErrorCode());
    }

    @Test
    void searchThenBindFindsTheUser() throws Exception {
        useServer("ldap://localhost:" + server.getListenPort("ldap"), DOMAIN + ";cn=reader," + DOMAIN + ";reader-secret");

        assertTrue(login(SECRET).isLdapLogin());
        // A user who is not in the directory is bound under their own name, not as the service account.
        TestDatabase.addUser(connection, "erin", "U", "0", "0");
        assertThrows(ACException.class,
                () -> TestDatabase.login(new JdbcDaoFactoryImpl(connection), "erin", "reader-secret"));
    }

    @Test
    void windowsAdLoginTakesTheServerThatAccepts() throws Exception {
        int closedPort;
        // Binds to a free port and closes the socket at once, which leaves a port with nothing
        // listening on it for the list below.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        useServer("localhost:" + server.getListenPort("ldap") + ",localhost:" + closedPort, "example.com");

        assertTrue(login(SECRET).isLdapLogin());
    }

    @Test
    void ldapsLoginTrustsOnlyTheTrustStore() throws Exception {
        useServer("ldaps://localhost:" + server.getListenPort("ldaps"), DOMAIN);
        try {
            // JSSE reads these standard properties; the server's own keystore holds its
            // self-signed certificate, so the handshake can accept it.
            System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
            System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
            assertTrue(login(SECRET).isLdapLogin());

            // other.p12 holds a different self-signed key, so the server's certificate no longer
            // matches the trust store and the login must fail with EAC21001 among its codes.
            System.setProperty("javax.net.ssl.trustStore", certificate("other").getPath());
            ACException untrusted = assertThrows(ACException.class, () -> login(SECRET));
            assertTrue(CommonUtils.collectErrorCodes(untrusted).contains(ErrorCodes.EAC21001));
        } finally {
            // Cleared in finally so no later test in the same JVM inherits these trust store
            // settings.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
