/*
 * Issues and checks two kinds of signed JWT for a TrinityPrincipal. The access token is signed
 * RS256 with a KeyUtils key pair and carries the principal's flags, timestamps and its refresh
 * token as string claims. The refresh token is signed HS256 with a per-user salt used as the HMAC
 * key. The access token copies whatever refresh token the principal holds when it is signed, so
 * the refresh token has to be set first to be embedded. validateAccessToken rebuilds a principal
 * from the claims, and checkAndRenewAccessToken chains it with the refresh-token check to re-sign
 * both tokens.
 */
package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.TrinityPrincipal;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.jose4j.base64url.Base64;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.HmacKey;
import org.jose4j.lang.JoseException;

public class AccessTokenUtils {

	// Algorithms
	private static final String DEFAULT_REFRESH_JWS_KEY_ALGORITHM = AlgorithmMapping.HMAC_SHA256_JWS_KEY_ALGORITHM;
	/**
	 * Whitelist used when reading refresh tokens: only HS256 headers are accepted, so a token
	 * whose header names another algorithm is rejected before its signature is checked.
	 */
	private static final AlgorithmConstraints REFRESH_JWS_ALGORITHM_CONSTRAINTS = new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, DEFAULT_REFRESH_JWS_KEY_ALGORITHM);
	/**
	 * Number of random bytes getSalt asks for; getRandomKey treats its argument as a byte count,
	 * so a salt is 256 bytes, not 256 bits.
	 */
	private static final int DEFAULT_KEY_SIZE = 256;

	private static final String ACCESS_JWS_KEY_ALGORITHM = AlgorithmMapping.RSA_USING_SHA256_JWS_KEY_ALGORITHM;
	/**
	 * Access tokens are only accepted when their header names RS256.
	 */
	private static final AlgorithmConstraints ACCESS_JWS_ALGORITHM_CONSTRAINTS = new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, ACCESS_JWS_KEY_ALGORITHM);

	// JWT claim keys
	private static final String CLAIMS_KEY_POWER_USER = "power.user";
	/**
	 * These claim keys are written as strings, with booleans as "true" or "false" and timestamps
	 * as decimal digits or the empty string; validateAccessToken reads them back under the same
	 * keys, so renaming one stops it reading tokens already issued.
	 */
	private static final String CLAIMS_KEY_LDAP_USER = "ldap.user";
	private static final String CLAIMS_KEY_REFRESH_TOKEN = "refresh.token";
	private static final String CLAIMS_KEY_ROLE_ADMIN = "role.administrator";
	private static final String CLAIMS_KEY_TS_ACCESS = "ts.access";
	private static final String CLAIMS_KEY_TS_LAST_ACCESS = "ts.last.access";
	private static final String CLAIMS_KEY_RESET_TOKEN = "reset.token";
	private static final String CLAIMS_KEY_WARN_CRED_NEAR_EXPIRE = "warn.cred.near.expire";
	private static final String CLAIMS_KEY_WARN_CRED_EXPIRED = "warn.cred.expired";

	
	
	
	/**
	 * Default token expiry time - plus 10 years.
	 */
	public static final float DEFAULT_REFRESH_TOKEN_MINUTES = 60f * 24f * 365 * 10;

	/**
	 * Wraps jose4j's Base64 codec; readBase64 reverses toBase64, which lets a salt be stored as
	 * text and restored to the same bytes.
	 */
	public static String toBase64(byte[] bytes) {
		return Base64.encode(bytes);
	}

	public static byte[] readBase64(String base64) {
		return Base64.decode(base64);
	}

	/**
	 * The same salt bytes must be kept and passed to every later check or renewal of tokens signed
	 * with it, since they are the HMAC key. A GeneralSecurityException, such as no SHA1PRNG
	 * provider, becomes ACException EAC33001.
	 */
	public static byte[] getSalt() throws ACException {
		try {
			return JweUtils.getRandomKey(DEFAULT_KEY_SIZE);
		} catch (GeneralSecurityException e) {
			throw new ACException(e, ErrorCodes.EAC33001);
		}
	}

	/**
	 * Signs the principal's current state and stores the token on the same principal object, which
	 * is returned rather than copied.
	 */
	public static TrinityPrincipal generateAccessToken(String issuer,
			float minutes, TrinityPrincipal principal) throws ACException {
		String jwt = generateJwtToken(issuer, minutes, principal);
		principal.setAccessToken(jwt);
		return principal;
	}

	public static String generateShortLiveToken(String issuer,
			float minutes, TrinityPrincipal principal) throws ACException {
		// Unlike generateAccessToken, a zero or negative lifetime falls back to 5 minutes, so this
		// token always carries an exp claim; minutes = -1 gives a token expiring 5 minutes from
		// now. The token is not stored on the principal.
		return generateJwtToken(issuer, minutes <= 0 ? 5 : minutes, principal);
	}
	
	
	private static String generateJwtToken(String issuer, float minutes,
			TrinityPrincipal principal) throws ACException {
		
		JwtClaims claims = new JwtClaims();
		claims.setIssuer(issuer);        

		claims.setSubject(principal.getName());
		if(minutes > 0) { // a value of 0 or less leaves the token without expiration time
		    claims.setExpirationTimeMinutesInTheFuture(minutes);
		}
		claims.setClaim(CLAIMS_KEY_POWER_USER, String.valueOf(principal.isPowerUser()));
		claims.setClaim(CLAIMS_KEY_LDAP_USER, String.valueOf(principal.isLdapLogin()));
		claims.setClaim(CLAIMS_KEY_ROLE_ADMIN, String.valueOf(principal.isRoleAdministrator()));
		claims.setClaim(CLAIMS_KEY_REFRESH_TOKEN, principal.getRefreshToken());
		// A null timestamp becomes an empty string, which parseLong later reads back as null.
		Long ts = principal.getAccessTimeInMillis();
		claims.setClaim(CLAIMS_KEY_TS_ACCESS, ts == null ? "" : ts.toString());
		ts = principal.getLastAccessTimeInMillis();
		claims.setClaim(CLAIMS_KEY_TS_LAST_ACCESS, ts == null ? "" : ts.toString());
		claims.setClaim(CLAIMS_KEY_WARN_CRED_NEAR_EXPIRE, String.valueOf(principal.isCredentialsExpirationWarning()));
		claims.setClaim(CLAIMS_KEY_RESET_TOKEN, String.valueOf(principal.isResetCredential()));
		claims.setClaim(CLAIMS_KEY_WARN_CRED_EXPIRED, String.valueOf(principal.isCredentialsExpiredWarning()));

		// validateAccessToken verifies with KeyUtils.getJwePublicKey, so this private key and that
		// public key must belong to the same pair.
		PrivateKey key = KeyUtils.getJwePrivateKey();

		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setAlgorithmHeaderValue(ACCESS_JWS_KEY_ALGORITHM);
		jws.setKey(key);
		jws.setPayload(claims.toJson());
		try {
			// Compact serialization performs the RS256 signing; a JoseException there becomes
			// EAC30001.
			return jws.getCompactSerialization();
		} catch (JoseException e) {
			throw new ACException(e, ErrorCodes.EAC30001);
		}
	}

	/**
	 * Creates a refresh token for principal.getName() and stores it on the principal; call it
	 * before generateAccessToken so the access token embeds it.
	 */
	public static TrinityPrincipal generateRefreshToken(byte[] salt, String issuer, float minutes, TrinityPrincipal principal)
			throws ACException {
		String jwt = generateRefreshToken(salt, issuer, principal.getName(),
				minutes);
		principal.setRefreshToken(jwt);
		return principal;
	}

	/**
	 * The refresh token holds only issuer, subject and an optional expiry; minutes <= 0 omits exp,
	 * and getRefreshTokenJwtClaims rejects such a token because it requires exp.
	 */
	static String generateRefreshToken(byte[] salt, String issuer,
			String subject, float minutes) throws ACException {
		JwtClaims claims = new JwtClaims();
		claims.setIssuer(issuer);

		claims.setSubject(subject);
		if (minutes > 0) {
			claims.setExpirationTimeMinutesInTheFuture(minutes);
		}

		Key key = new HmacKey(salt);

		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setAlgorithmHeaderValue(DEFAULT_REFRESH_JWS_KEY_ALGORITHM);
		jws.setKey(key);
		jws.setPayload(claims.toJson());
		try {
			return jws.getCompactSerialization();
		} catch (JoseException e) {
			throw new ACException(e, ErrorCodes.EAC30001);
		}
	}

	/**
	 * A null or empty salt or token fails with EAC30001 before parsing. A wrong salt, a non-HS256
	 * header, a missing subject, or a missing or past exp all raise InvalidJwtException, which is
	 * rethrown as EAC30001.
	 */
	static JwtClaims getRefreshTokenJwtClaims(byte[] salt, String refreshToken) throws ACException {
		if (null == salt || salt.length == 0 || null == refreshToken || ( "").equals(refreshToken)) {
			throw new ACException(ErrorCodes.EAC30001);
		}

		Key key = new HmacKey(salt);
		// Create the Consumer and specify the appropriate validation
		// requirements
		JwtConsumer jwtConsumer = new JwtConsumerBuilder()
				.setRequireExpirationTime().setRequireSubject()
				.setVerificationKey(key)
				.setJwsAlgorithmConstraints(REFRESH_JWS_ALGORITHM_CONSTRAINTS)
				.build();
		try {
			return jwtConsumer.processToClaims(refreshToken);
		} catch (InvalidJwtException e) {
			throw new ACException(e, ErrorCodes.EAC30001);
		}
	}

	/**
	 * Returns false only when salt or token is null or empty. Any other invalid token throws
	 * ACException from getRefreshTokenJwtClaims rather than returning false, so callers must
	 * handle both outcomes.
	 */
	static boolean validateRefreshToken(byte[] salt, String refreshToken) throws ACException {
		if (null == salt || salt.length == 0 || null == refreshToken || ( "").equals(refreshToken)) {
			return false;
		}
		getRefreshTokenJwtClaims(salt, refreshToken);
		return (true);
	}

	/**
	 * Verifies the RS256 signature and requires a subject; exp is not required but is checked when
	 * present. Missing boolean claims read as false, and Boolean.parseBoolean treats anything but
	 * a case-insensitive "true" as false. The embedded refresh token is copied as is, not
	 * verified. The given jwt is stored as the new principal's access token.
	 */
	public static TrinityPrincipal validateAccessToken(String jwt) throws ACException {
		PublicKey key = KeyUtils.getJwePublicKey();
		// Create the Consumer and specify the appropriate validation
		// requirements
		// Validate 1) jwt.subject 2) jwt.exp when present
		JwtConsumer jwtConsumer = new JwtConsumerBuilder().setRequireSubject()
				.setVerificationKey(key)
				.setJwsAlgorithmConstraints(ACCESS_JWS_ALGORITHM_CONSTRAINTS)
				.build();
		try {
			JwtClaims claims = jwtConsumer.processToClaims(jwt);
			
			TrinityPrincipal principal = new TrinityPrincipal(claims.getSubject());
			Object powerUser = claims.getClaimValue(CLAIMS_KEY_POWER_USER);
			principal.setPowerUser(powerUser == null ? false : Boolean
					.parseBoolean(powerUser.toString()));
			Object ldapUser = claims.getClaimValue(CLAIMS_KEY_LDAP_USER);
			principal.setLdapLogin(ldapUser == null ? false : Boolean
					.parseBoolean(ldapUser.toString()));
			Object roleAdmin = claims.getClaimValue(CLAIMS_KEY_ROLE_ADMIN);
			principal.setRoleAdministrator(roleAdmin == null ? false : Boolean
					.parseBoolean(roleAdmin.toString()));
			Object refreshToken = claims.getClaimValue(CLAIMS_KEY_REFRESH_TOKEN);
			principal.setRefreshToken(refreshToken == null ? null : refreshToken.toString());
			Object resetToken = claims.getClaimValue(CLAIMS_KEY_RESET_TOKEN);
			principal.setResetCredential(resetToken == null ? false : Boolean
					.parseBoolean(resetToken.toString()));
			
			Object ts = claims.getClaimValue(CLAIMS_KEY_TS_ACCESS);
			principal.setAccessTimeInMillis(parseLong(ts));
			ts = claims.getClaimValue(CLAIMS_KEY_TS_LAST_ACCESS);
			principal.setLastAccessTimeInMillis(parseLong(ts));
			
			Object warnCredentialsExpire = claims.getClaimValue(CLAIMS_KEY_WARN_CRED_NEAR_EXPIRE);
			principal.setCredentialsExpirationWarning(warnCredentialsExpire == null ? false : Boolean
					.parseBoolean(warnCredentialsExpire.toString()));
			Object warnCredentialsExpired = claims.getClaimValue(CLAIMS_KEY_WARN_CRED_EXPIRED);
			principal.setCredentialsExpiredWarning(warnCredentialsExpired == null ? false : Boolean
					.parseBoolean(warnCredentialsExpired.toString()));
			
			principal.setAccessToken(jwt);
			return principal;
		} catch (InvalidJwtException | MalformedClaimException e) {
			throw new ACException(e, ErrorCodes.EAC30001);
		}
	}

	
	/**
	 * Accepts only one or more ASCII digits: "12345" gives 12345L, while "", "-5" or a missing
	 * claim give null. A digit string beyond Long.MAX_VALUE, such as twenty nines, passes the
	 * pattern, and Long.parseLong then throws NumberFormatException, which the catch in
	 * validateAccessToken does not cover.
	 */
	private static Long parseLong(Object object) {
		return object != null && object.toString().matches("\\d{1,}") ? Long.parseLong(object.toString()) : null;
	}
	
	/**
	 * Verifies the access token, then the refresh token it carries with salt, and re-signs that
	 * refresh token's claims with the same salt. A new access token with the given lifetime and
	 * the refresh token's issuer is built around the new refresh token. Only the access token is
	 * returned; the new refresh token is reachable through its claim or a later
	 * validateAccessToken.
	 */
	public static String checkAndRenewAccessToken(byte[] salt, String jwt, float minutes) throws ACException {
		TrinityPrincipal principal = validateAccessToken(jwt);
		String refreshToken;
		try {
			JwtClaims claims = getRefreshTokenJwtClaims(salt,
					principal.getRefreshToken());
			// Keeps issuer and subject but replaces exp with one DEFAULT_REFRESH_TOKEN_MINUTES
			// ahead (60 × 24 × 365 × 10 = 5,256,000 minutes), so each renewal pushes expiry
			// forward again.
			claims.setExpirationTimeMinutesInTheFuture(DEFAULT_REFRESH_TOKEN_MINUTES);

			Key key = new HmacKey(salt);

			JsonWebSignature jws = new JsonWebSignature();
			jws.setPayload(claims.toJson());
			jws.setAlgorithmHeaderValue(DEFAULT_REFRESH_JWS_KEY_ALGORITHM);
			jws.setKey(key);
			jws.setPayload(claims.toJson());
			refreshToken = jws.getCompactSerialization();
			
			// Must precede generateAccessToken, which copies principal.getRefreshToken() into the
			// new access token's claims.
			principal.setRefreshToken(refreshToken);
			
			principal = generateAccessToken(claims.getIssuer(), minutes, principal);
			return principal.getAccessToken();
		} catch (JoseException | MalformedClaimException e) {
			throw new ACException(e, ErrorCodes.EAC30001);
		}
		
	}
}
