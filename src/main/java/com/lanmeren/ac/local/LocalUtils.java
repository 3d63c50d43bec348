/*
 * Encrypts and decrypts version 1 secrets and configuration values with AES in ECB mode and PKCS5
 * padding. For example, the key "example-key" is hashed to 32 SHA-256 bytes, and the first 16 of
 * them form an AES-128 key. encrypt returns Base64 text and getDecryptString reverses it. Each
 * call builds a fresh Cipher, so no cipher state is shared between threads. Provider failures
 * surface as ACException with code WAC11001.
 */
package com.lanmeren.ac.local;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.util.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Version 1 secrets: AES keyed by the SHA-256 of a text key. The same input always gives the same
 * Base64 text, so a stored secret is checked by encrypting the given one and comparing.
 */
public final class LocalUtils {
    private static final String CIPHER_ALGORITHMS = "AES/ECB/PKCS5Padding";
    /**
     * Truncates the 32-byte digest to 16 bytes, which selects AES-128.
     */
    private static final int KEY_BYTES = 16;

    private LocalUtils() {
    }

    private static Cipher getCipher(int mode, String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHMS);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, KEY_BYTES), "AES"));
        // The key spec holds its own copy of the 16 bytes, so the full digest can be cleared here.
        CommonUtils.wipe(digest);
        return cipher;
    }

    public static String encrypt(char[] secret, String key) throws ACException {
        // The plaintext bytes are cleared in the finally block even when encryption fails.
        byte[] plain = CommonUtils.toBytes(secret);
        try {
            return Base64.getEncoder().encodeToString(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new ACException(e, ErrorCodes.WAC11001, e.getMessage());
        } finally {
            CommonUtils.wipe(plain);
        }
    }

    public static String getDecryptString(String encrypted, String key) throws ACException {
        try {
            byte[] plain = getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(encrypted));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new ACException(e, ErrorCodes.WAC11001, e.getMessage());
        }
    }
}
