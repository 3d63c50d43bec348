/*
 * Symmetric JWE helpers: a caller-supplied byte array becomes an AES key that encrypts either a
 * nested JWT string or a char array with PBES2-HS256+A128KW key management and A128CBC-HS256
 * content encryption. getDecrptedToken reverses the char-array path with the same bytes and
 * whitelists the same two algorithms. getRandomKey supplies random byte arrays, such as the
 * refresh-token salts from AccessTokenUtils.
 */
package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.util.CommonUtils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.keys.AesKey;
import org.jose4j.lang.JoseException;

public final class JweUtils {
    public final static String JWE_HEADER_TYPE_JWT = "JWT";
    private final static String SALT_ALGORITHMS = "SHA1PRNG";
    private final static Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    private final static String DEFAULT_KEY_ALGORITHM = "PBES2-HS256+A128KW";
    private final static String DEFAULT_ENCRYPTION_METHOD = "A128CBC-HS256";
    public final static int DEFAULT_KEY_SIZE = 128;

    static AlgorithmConstraints getDefaultEncryptionMethodConstraints() {
        return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, DEFAULT_ENCRYPTION_METHOD);
    }

    static AlgorithmConstraints getDefaultKeyAlgorithmConstraints() {
        return new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, DEFAULT_KEY_ALGORITHM);
    }

	/**
	 * size is a byte count: getRandomKey(128) yields 128 random bytes from a SHA1PRNG
	 * SecureRandom, and getInstance throws NoSuchAlgorithmException if no provider offers it.
	 */
	public static byte[] getRandomKey(int size) throws GeneralSecurityException {
		SecureRandom sr = SecureRandom.getInstance(SALT_ALGORITHMS);
		byte[] bytes = new byte[size];
		sr.nextBytes(bytes);
		return bytes;
	}
	
	public static byte[] getRandomKey() throws GeneralSecurityException {
		return getRandomKey(DEFAULT_KEY_SIZE);
	}
	
    /**
     * Finishes a JWE whose payload the caller has already set: it adds both algorithm headers,
     * enables DEFLATE compression recorded in the header, keys it with the given bytes and
     * serializes it.
     */
    private static String getDefaultJweSetting(byte[] bytes, JsonWebEncryption jwe) throws ACException {

        Key key = new AesKey(bytes);

        jwe.setAlgorithmHeaderValue(DEFAULT_KEY_ALGORITHM);
        jwe.setEncryptionMethodHeaderParameter(DEFAULT_ENCRYPTION_METHOD);
        jwe.enableDefaultCompression();

        jwe.setKey(key);
        try {
            return jwe.getCompactSerialization();
        } catch (JoseException e) {
            throw new ACException(e, ErrorCodes.EAC31002);
        }
    }
    public static String getNestedJwt(byte[] bytes, String jwt) throws ACException {
    	JsonWebEncryption jwe = new JsonWebEncryption();
        // Set the payload, or plaintext, of the JWE
        jwe.setPayload(jwt);
        // The cty value JWT marks the plaintext as a nested JWT, telling consumers to parse it
        // further after decrypting.
        jwe.setContentTypeHeaderValue(JWE_HEADER_TYPE_JWT);
        
        return getDefaultJweSetting(bytes, jwe);
    }

    /**
     * The chars are encoded as UTF-8 before encryption, so getDecrptedToken with the same bytes
     * returns an equal char array.
     */
    public static String getEncryptedToken(byte[] bytes, char[] payload) throws ACException {
        JsonWebEncryption jwe = new JsonWebEncryption();
        // Set the payload, or plaintext, of the JWE
        jwe.setPlaintext(CommonUtils.toBytes(payload, DEFAULT_CHARSET));
        return getDefaultJweSetting(bytes, jwe);
    }

    public static char[] getDecrptedToken(byte[] bytes, String token) throws ACException {

        Key key = new AesKey(bytes);
        JsonWebEncryption jwe = new JsonWebEncryption();

        // Set the algorithm constraints based on what is agreed upon or expected from the
        // sender
        jwe.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST,
                DEFAULT_KEY_ALGORITHM));
        // Whitelisting both the key algorithm and the content method rejects tokens built with
        // anything other than what getDefaultJweSetting writes.
        jwe.setContentEncryptionAlgorithmConstraints(getDefaultEncryptionMethodConstraints());
        jwe.enableDefaultCompression();

        jwe.setKey(key);

        try {
            jwe.setCompactSerialization(token);
            byte[] payload = jwe.getPlaintextBytes();
            // A wrong key, an altered token or a non-whitelisted algorithm raises JoseException
            // during decryption, rethrown as EAC31002.
            return CommonUtils.toChars(payload, DEFAULT_CHARSET);
        } catch (JoseException e) {
            throw new ACException(e, ErrorCodes.EAC31002);
        }
    }
}
