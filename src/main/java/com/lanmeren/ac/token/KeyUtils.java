/*
 * Lazily loads the four keys from DER files at the classpath root, for the algorithm named by
 * AlgorithmMapping.KEY_SPEC_RSA. Each getter is a static synchronized method, so all four share
 * the lock on KeyUtils.class, and concurrent first calls read a file only once. A failed load
 * leaves its field null, so the next call tries again. A missing file raises EAC36001 with its
 * path, and bytes that do not decode as a key raise EAC33001.
 */
package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The product's two RSA key pairs, shared by every server and RPC caller: the JWE pair signs and
 * verifies access tokens and decrypts secrets, the JWS pair protects RPC tokens. Each key is read
 * once from the classpath (PKCS#8 private, X.509 public, DER).
 */
public final class KeyUtils {
	private static final String JWE_PRIVATE_KEY = "/keys/jwe-private.der";
	private static final String JWE_PUBLIC_KEY = "/keys/jwe-public.der";
	private static final String JWS_PRIVATE_KEY = "/keys/jws-private.der";
	private static final String JWS_PUBLIC_KEY = "/keys/jws-public.der";

	private static PrivateKey jwePrivateKey;
	private static PublicKey jwePublicKey;
	private static PrivateKey jwsPrivateKey;
	private static PublicKey jwsPublicKey;

	private KeyUtils() {
	}

	/**
	 * The null check runs under the class lock, so only one thread assigns the field. Once it is
	 * set, later calls return the cached key without touching the resource.
	 */
	public static synchronized PrivateKey getJwePrivateKey() throws ACException {
		if (null == jwePrivateKey) {
			jwePrivateKey = readPrivateKey(JWE_PRIVATE_KEY);
		}
		return jwePrivateKey;
	}

	public static synchronized PublicKey getJwePublicKey() throws ACException {
		if (null == jwePublicKey) {
			jwePublicKey = readPublicKey(JWE_PUBLIC_KEY);
		}
		return jwePublicKey;
	}

	public static synchronized PrivateKey getJwsPrivateKey() throws ACException {
		if (null == jwsPrivateKey) {
			jwsPrivateKey = readPrivateKey(JWS_PRIVATE_KEY);
		}
		return jwsPrivateKey;
	}

	public static synchronized PublicKey getJwsPublicKey() throws ACException {
		if (null == jwsPublicKey) {
			jwsPublicKey = readPublicKey(JWS_PUBLIC_KEY);
		}
		return jwsPublicKey;
	}

	private static PrivateKey readPrivateKey(String resource) throws ACException {
		try {
			// PKCS8EncodedKeySpec needs the binary DER bytes. PEM text fails in generatePrivate
			// and is reported as EAC33001.
			return KeyFactory.getInstance(AlgorithmMapping.KEY_SPEC_RSA)
					.generatePrivate(new PKCS8EncodedKeySpec(readResource(resource)));
		} catch (GeneralSecurityException e) {
			throw new ACException(e, ErrorCodes.EAC33001);
		}
	}

	private static PublicKey readPublicKey(String resource) throws ACException {
		try {
			// X509EncodedKeySpec expects the DER SubjectPublicKeyInfo structure of the public key.
			return KeyFactory.getInstance(AlgorithmMapping.KEY_SPEC_RSA)
					.generatePublic(new X509EncodedKeySpec(readResource(resource)));
		} catch (GeneralSecurityException e) {
			throw new ACException(e, ErrorCodes.EAC33001);
		}
	}

	private static byte[] readResource(String resource) throws ACException {
		// The leading slash makes the path resolve from the classpath root, not from this class's
		// package. getResourceAsStream returns null when nothing is found.
		try (InputStream in = KeyUtils.class.getResourceAsStream(resource)) {
			// try-with-resources skips closing a null resource, so this check is reached without a
			// NullPointerException.
			if (null == in) {
				throw new ACException(ErrorCodes.EAC36001, resource);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read may return fewer bytes than the buffer holds, so bytes are copied until -1. A
			// 5000-byte file, for example, can arrive as 4096 and then 904 bytes.
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new ACException(e, ErrorCodes.EAC36001, resource);
		}
	}
}
