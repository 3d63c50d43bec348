/*
 * Shared JOSE algorithm identifiers, key spec names and charset constants. Subclasses such as
 * JwtRpcServerUtils inherit the protected ones, and classes in the package read the
 * package-private ones, as AccessTokenUtils does for HS256 and RS256.
 */
package com.lanmeren.ac.token;

import java.nio.charset.Charset;

public abstract class AlgorithmMapping {
	protected static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
	
	// Algorithms supported
	static final String EC_JWS_KEY_ALGORITHM = "ES256";
	static final String EC_JWE_KEY_ALGORITHM =  "ECDH-ES+A128KW";
	static final String HMAC_SHA256_JWS_KEY_ALGORITHM = "HS256";
	static final String RSA_USING_SHA256_JWS_KEY_ALGORITHM = "RS256";
	static final String PBES2_JWE_KEY_ALGORITHM = "PBES2-HS256+A128KW";
	static final String RSA1_5_JWE_KEY_ALGORITHM = "RSA1_5";

	
	// Algorithms using
	protected static final String DEFAULT_JWS_KEY_ALGORITHM = RSA_USING_SHA256_JWS_KEY_ALGORITHM;
	protected static final String DEFAULT_JWE_KEY_ALGORITHM = RSA1_5_JWE_KEY_ALGORITHM;
	protected static final String DEFAULT_JWE_ENCRYPTION_METHOD = "A128CBC-HS256";
	/**
	 * JwtRpcServerUtils whitelists these two values when decrypting, so changing them changes
	 * which incoming tokens are accepted.
	 */
	protected static final String JWE_KEY_ALGORITHM = DEFAULT_JWE_KEY_ALGORITHM;
	protected static final String JWE_ENCRYPTION_METHOD = DEFAULT_JWE_ENCRYPTION_METHOD;

	// Key spec
	protected static final String DEFAULT_SECRET_KEY = "secret";
	protected static final String KEY_SPEC_RSA = "RSA";
	protected static final String KEY_SPEC_EC = "EC";
	protected static final String CHARSET_UTF8 = "UTF-8";
	

}
