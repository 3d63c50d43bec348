/*
 * Checks the token utilities, some of them against a fresh database. rpcToken builds what a remote
 * caller sends: the secret is encrypted as a JWE with the JWE public key and carried as the
 * "secret" claim of a JWT, which is signed RS256 with the JWS private key and then encrypted with
 * the JWS public key as a nested JWT. The tests cover access token renewal with the salt stored in
 * accessdetails, reading credentials from the nested token with audience, algorithm and
 * reset-token checks, the JWE round trip with a symmetric key, public JWK building, and localized
 * messages for every error code.
 */
package com.lanmeren.ac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.ac.token.AccessTokenUtils;
import com.lanmeren.ac.token.JweUtils;
import com.lanmeren.ac.token.JwkUtils;
import com.lanmeren.ac.token.JwtRpcServerUtils;
import com.lanmeren.ac.token.KeyUtils;

import java.security.Key;
import java.sql.Connection;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.Test;

/** Jobs 17, 18, 19 and 20: token renewal, RPC credentials, JWE and JWK, localized messages. */
class TokenTest {
    private static final String SECRET = "Secret#2024";

    /** What another server of the product sends: an encrypted, signed JWT whose secret is a JWE. */
    private static String rpcToken(String subject, String audience, String secret) throws Exception {
        // Defaults the secret's key algorithm to RSA1_5, which getCredentials accepts.
        return rpcToken(subject, audience, secret, "RSA1_5");
    }

    private static String rpcToken(String subject, String audience, String secret, String secretAlgorithm)
            throws Exception {
        JsonWebEncryption secretJwe = encrypt(secret, KeyUtils.getJwePublicKey());
        // Replaces the RSA1_5 that encrypt set, so a test can send a key algorithm that must be
        // refused.
        secretJwe.setAlgorithmHeaderValue(secretAlgorithm);
        JwtClaims claims = new JwtClaims();
        claims.setSubject(subject);
        claims.setAudience(audience);
        claims.setExpirationTimeMinutesInTheFuture(5);
        claims.setClaim("secret", secretJwe.getCompactSerialization());
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(KeyUtils.getJwsPrivateKey());
        // The signed token becomes the payload of an outer JWE, and the JWT content type marks
        // that payload as a nested JWT.
        JsonWebEncryption jwt = encrypt(jws.getCompactSerialization(), KeyUtils.getJwsPublicKey());
        jwt.setContentTypeHeaderValue("JWT");
        return jwt.getCompactSerialization();
    }

    /**
     * Only sets up the JWE with RSA1_5 key wrapping and A128CBC-HS256 content encryption; nothing
     * is serialized until the caller asks, so headers can still be changed.
     */
    private static JsonWebEncryption encrypt(String payload, Key key) {
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setPayload(payload);
        jwe.setAlgorithmHeaderValue("RSA1_5");
        jwe.setEncryptionMethodHeaderParameter("A128CBC-HS256");
        jwe.setKey(key);
        return jwe;
    }

    @Test
    void accessTokenIsRenewedWithTheStoredSalt() throws Exception {
        try (Connection connection = TestDatabase.connect()) {
            TestDatabase.setUpV2(connection);
            TestDatabase.addUser(connection, "alice", "U");
            TestDatabase.setPassword(new JdbcDaoFactoryImpl(connection), "alice", SECRET, System.currentTimeMillis());
            String token = TestDatabase.login(new JdbcDaoFactoryImpl(connection), "alice", SECRET).getAccessToken();
            // The accesstoken column holds the salt in Base64, and it is decoded back to bytes for
            // renewal.
            byte[] salt = AccessTokenUtils.readBase64((String) TestDatabase.queryValue(connection,
                    "SELECT accesstoken FROM ac.accessdetails"));

            String renewed = AccessTokenUtils.checkAndRenewAccessToken(salt, token, 30);

            // Renewal must produce a new token that still names alice.
            assertNotEquals(token, renewed);
            assertEquals("alice", AccessTokenUtils.validateAccessToken(renewed).getName());
            // A salt other than the stored one makes renewal fail with EAC30001.
            assertEquals(ErrorCodes.EAC30001, assertThrows(ACException.class,
                    () -> AccessTokenUtils.checkAndRenewAccessToken(new byte[32], token, 30)).getErrorCode());
        }
    }

    @Test
    void rpcCredentialsAreReadFromTheNestedJwt() throws Exception {
        UsernamePasswordCredentials credentials = JwtRpcServerUtils.getCredentials(
                rpcToken("alice", "AC", SECRET), "AC");

        assertEquals("alice", credentials.getUsername());
        assertArrayEquals(SECRET.toCharArray(), credentials.getSecret());
        // A token made for audience "AC" but checked against "OTHER" fails with EAC31001.
        assertEquals(ErrorCodes.EAC31001, assertThrows(ACException.class,
                () -> JwtRpcServerUtils.getCredentials(rpcToken("alice", "AC", SECRET), "OTHER")).getErrorCode());
        // The secret's key algorithm is whitelisted: RSA-OAEP is refused.
        assertEquals(ErrorCodes.EAC31002, assertThrows(ACException.class, () -> JwtRpcServerUtils.getCredentials(
                rpcToken("alice", "AC", SECRET, "RSA-OAEP"), "AC")).getErrorCode());
    }

    @Test
    void rpcResetCredentialsNeedAResetToken() throws Exception {
        try (Connection connection = TestDatabase.connect()) {
            TestDatabase.setUpV2(connection);
            // With reset on first access enabled, the first login throws, and the exception
            // carries the reset token.
            TestDatabase.setSetting(connection, ConfigSettings.ENABLE_AUTHC_RESET_CREDENTIALS_ONFIRSTACCESS, 1);
            TestDatabase.addUser(connection, "alice", "U");
            TestDatabase.setPassword(new JdbcDaoFactoryImpl(connection), "alice", SECRET, System.currentTimeMillis());
            String resetToken = assertThrows(ACException.class,
                    () -> TestDatabase.login(new JdbcDaoFactoryImpl(connection), "alice", SECRET))
                    .getResetCredentialsToken();

            // The reset token stands in as the subject, and getResetCredentials maps it back to
            // alice with the new secret.
            UsernamePasswordCredentials credentials = JwtRpcServerUtils.getResetCredentials(
                    rpcToken(resetToken, "AC", "New#2024"), "AC");

            assertEquals("alice", credentials.getUsername());
            assertArrayEquals("New#2024".toCharArray(), credentials.getSecret());
            // A plain user id as subject is not a reset token and fails with EAC30003.
            assertEquals(ErrorCodes.EAC30003, assertThrows(ACException.class,
                    () -> JwtRpcServerUtils.getResetCredentials(rpcToken("alice", "AC", SECRET), "AC")).getErrorCode());
        }
    }

    @Test
    void jweRoundTripsOnlyWithTheSameKey() throws Exception {
        byte[] key = JweUtils.getRandomKey(16);

        // The same 16-byte key encrypts here and decrypts below.
        String token = JweUtils.getEncryptedToken(key, SECRET.toCharArray());

        assertArrayEquals(SECRET.toCharArray(), JweUtils.getDecrptedToken(key, token));
        // A nested JWT wrapped with the key decrypts back to the exact inner text.
        assertEquals("a.b.c", new String(JweUtils.getDecrptedToken(key, JweUtils.getNestedJwt(key, "a.b.c"))));
        // A second random key cannot decrypt the token and gives EAC31002.
        assertEquals(ErrorCodes.EAC31002, assertThrows(ACException.class,
                () -> JweUtils.getDecrptedToken(JweUtils.getRandomKey(16), token)).getErrorCode());
    }

    @Test
    void publicJwkCarriesTheKeyAndItsId() throws Exception {
        PublicJsonWebKey jwk = JwkUtils.getPublicJwk(KeyUtils.getJwePublicKey(), "ac-jwe");

        assertEquals("ac-jwe", jwk.getKeyId());
        assertEquals(KeyUtils.getJwePublicKey(), jwk.getPublicKey());
    }

    @Test
    void everyErrorCodeHasALocalizedMessage() {
        for (ErrorCodes code : ErrorCodes.values()) {
            // Under the JVM's default locale, each code's localized message must equal its plain
            // message.
            assertEquals(code.getMessage(), code.getLocalizedMessage());
        }
    }
}
