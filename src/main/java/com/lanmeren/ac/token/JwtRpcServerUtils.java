/*
 * Reads credentials sent as a signed-then-encrypted JWT. The outer JWE is decrypted with KeyUtils'
 * JWS private key, the inner RS256 signature is verified with the JWS public key, and exp, sub and
 * the expected audience are required. The "secret" claim holds a second JWE that getDecryptedJwe
 * opens with the JWE private key into password chars. getCredentials takes the user name from the
 * subject, while getResetCredentials expects the subject itself to be an access token.
 */
package com.lanmeren.ac.token;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.util.CommonUtils;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

public class JwtRpcServerUtils extends AlgorithmMapping {

	
	/**
	 * Only RSA1_5 key management with A128CBC-HS256 content is accepted, as set in
	 * AlgorithmMapping. The plaintext bytes are decoded as UTF-8 into chars, and a wrong key or
	 * algorithm becomes EAC31002.
	 */
	private static char[] getDecryptedJwe(String jweToken) throws ACException {

		// Set the algorithm constraints based on what is agreed upon or expected from
		// the
		// sender
		AlgorithmConstraints jweAlgorithmConstraints = new AlgorithmConstraints(
				AlgorithmConstraints.ConstraintType.WHITELIST, JWE_KEY_ALGORITHM);

		AlgorithmConstraints jweEncryptionConstraints = new AlgorithmConstraints(
				AlgorithmConstraints.ConstraintType.WHITELIST, JWE_ENCRYPTION_METHOD);

		PrivateKey key = KeyUtils.getJwePrivateKey();

		JsonWebEncryption jwe = new JsonWebEncryption();

		jwe.setAlgorithmConstraints(jweAlgorithmConstraints);
		jwe.setContentEncryptionAlgorithmConstraints(jweEncryptionConstraints);
		jwe.enableDefaultCompression();

		jwe.setKey(key);
		try {
			jwe.setCompactSerialization(jweToken);
			byte[] payload = jwe.getPlaintextBytes();
			return CommonUtils.toChars(payload, DEFAULT_CHARSET);
		} catch (JoseException e) {
			throw new ACException(e, ErrorCodes.EAC31002);
		}
	}
	

	public static JwtClaims getJwtClaims(String jwt, String audience) throws ACException {

		// The algorithm constraint can be applied to the object or defined in the
		// passed in strings - or you can do both, but they must agree
		AlgorithmConstraints jwsAlgorithmConstraints = new AlgorithmConstraints(
				AlgorithmConstraints.ConstraintType.WHITELIST, DEFAULT_JWS_KEY_ALGORITHM);

		// Set the algorithm constraints based on what is agreed upon or expected from
		// the
		// sender
		AlgorithmConstraints jweAlgorithmConstraints = new AlgorithmConstraints(
				AlgorithmConstraints.ConstraintType.WHITELIST, JWE_KEY_ALGORITHM);

		AlgorithmConstraints jweEncryptionConstraints = new AlgorithmConstraints(
				AlgorithmConstraints.ConstraintType.WHITELIST, JWE_ENCRYPTION_METHOD);

		// Two keys play different roles: receiverKey decrypts the outer JWE and senderKey verifies
		// the inner signature, so the token must be encrypted for receiverKey's public half and
		// signed by senderKey's private half.
		PrivateKey receiverKey = KeyUtils.getJwsPrivateKey();
		PublicKey senderKey = KeyUtils.getJwsPublicKey();

		// Create the Consumer and specify the appropriate validation requirements
		JwtConsumer jwtConsumer = new JwtConsumerBuilder().setRequireExpirationTime().setRequireSubject()
				.setExpectedAudience(audience).setDecryptionKey(receiverKey).setVerificationKey(senderKey)
				.setJwsAlgorithmConstraints(jwsAlgorithmConstraints)
				.setJweAlgorithmConstraints(jweAlgorithmConstraints)
				.setJweContentEncryptionAlgorithmConstraints(jweEncryptionConstraints).build();
		try {
			// Any decryption, signature, algorithm, audience, expiry or missing-subject failure
			// arrives as InvalidJwtException and is rethrown as EAC31001.
			return jwtConsumer.processToClaims(jwt);
		} catch (InvalidJwtException e) {
			throw new ACException(e, ErrorCodes.EAC31001);
		}
	}

	public static UsernamePasswordCredentials getCredentials(String jwt, String audience) throws ACException {

		JwtClaims claims = getJwtClaims(jwt, audience);
		String subject;
		try {
			subject = claims.getSubject();
		} catch (MalformedClaimException e) {
			throw new ACException(e, ErrorCodes.EAC31001);
		}

		// Without a secret claim, getClaimValue returns null, so toString throws
		// NullPointerException rather than an ACException.
		String jwe = claims.getClaimValue(DEFAULT_SECRET_KEY).toString();
		char[] secret = getDecryptedJwe(jwe);
		return new UsernamePasswordCredentials(subject, secret);
	}
	
public static UsernamePasswordCredentials getResetCredentials(String jwt, String audience) throws ACException {

		// Failures here propagate as EAC31001 unwrapped, because this call sits outside the try
		// that maps later errors to EAC30003.
		JwtClaims claims = getJwtClaims(jwt, audience);
		try {
		String subject = claims.getSubject();
		// The subject must itself be a valid access token; the user name comes from the principal
		// it validates to.
		TrinityPrincipal principal = AccessTokenUtils.validateAccessToken(subject);
		String jwe = claims.getClaimValue(DEFAULT_SECRET_KEY).toString();
		char[] secret = getDecryptedJwe(jwe);
		return new UsernamePasswordCredentials(principal.getName(), secret);
		}catch(MalformedClaimException e) {
			throw new ACException(e, ErrorCodes.EAC30003);
		}catch(ACException e) {
			// The original error is kept as a suppressed exception while the thrown one carries
			// only EAC30003, so callers see one code for any reset failure after the outer token
			// is read.
			ACException mainError = new ACException(ErrorCodes.EAC30003);
			mainError.addSuppressed(e);
			throw mainError;
		}
	}


}
