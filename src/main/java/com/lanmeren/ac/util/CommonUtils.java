/*
 * Shared helpers for the library. They cover the host address, the ACV version of a class,
 * gathering error codes across suppressed exceptions, clearing arrays that held secrets, and
 * comparing bytes in length-dependent time. They also convert between chars and bytes, clearing
 * the intermediate buffers, and between bytes and hex text.
 */
package com.lanmeren.ac.util;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ACV;
import com.lanmeren.ac.ErrorCodes;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;

public final class CommonUtils {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private CommonUtils() {
	}

	/**
	 * The address of this host, or the loopback address when the host name cannot be resolved.
	 */
	public static String getLocalIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/**
	 * The version of the class's {@link ACV} annotation, or 0 without one.
	 */
	public static long getAnnotatedVersion(Class<?> type) {
		ACV version = type.getAnnotation(ACV.class);
		return null == version ? 0L : version.version();
	}

	/**
	 * The error's own code and those of its suppressed ACExceptions, followed recursively.
	 */
	public static EnumSet<ErrorCodes> collectErrorCodes(ACException error) {
		EnumSet<ErrorCodes> codes = EnumSet.noneOf(ErrorCodes.class);
		// EnumSet drops duplicate codes and iterates in enum declaration order, not in the order
		// the codes were found.
		codes.add(error.getErrorCode());
		for (Throwable suppressed : error.getSuppressed()) {
			if (suppressed instanceof ACException) {
				// Recurses into the suppressed exceptions of suppressed ones. Non-AC suppressed
				// throwables and exception causes are not followed.
				codes.addAll(collectErrorCodes((ACException) suppressed));
			}
		}
		return codes;
	}

	public static void wipe(char[] array) {
		if (null != array) {
			Arrays.fill(array, '\0');
		}
	}

	public static void wipe(byte[] array) {
		if (null != array) {
			Arrays.fill(array, (byte) 0);
		}
	}

	/**
	 * Compares in time that depends only on the lengths, not on where the arrays differ.
	 */
	public static boolean slowEquals(byte[] a, byte[] b) {
		// Arrays of different lengths leave diff nonzero from the start. The loop then covers only
		// the shorter length.
		int diff = a.length ^ b.length;
		for (int idx = 0; idx < a.length && idx < b.length; idx++) {
			// Equal bytes XOR to 0, and any differing pair sets a bit that stays set. For {1,2}
			// and {1,3}: 2^2=0, 1^1=0, 2^3=1, so the result is false.
			diff |= a[idx] ^ b[idx];
		}
		return diff == 0;
	}

	public static byte[] toBytes(char[] chars) {
		return toBytes(chars, StandardCharsets.UTF_8);
	}

	public static byte[] toBytes(char[] chars, Charset charset) {
		// Charset.encode puts the charset's replacement in place of characters it cannot encode
		// instead of throwing.
		ByteBuffer buffer = charset.encode(CharBuffer.wrap(chars));
		// The buffer's backing array can be larger than its content, so only the bytes between
		// position and limit are copied. The whole backing array is then cleared.
		byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
		wipe(buffer.array());
		return bytes;
	}

	public static char[] toChars(byte[] bytes, Charset charset) {
		CharBuffer buffer = charset.decode(ByteBuffer.wrap(bytes));
		char[] chars = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
		wipe(buffer.array());
		return chars;
	}

	public static byte[] hexToBytes(char[] hex) {
		// An odd length drops the last digit. For example, "abc" gives the single byte 0xab.
		byte[] bytes = new byte[hex.length / 2];
		for (int idx = 0; idx < bytes.length; idx++) {
			bytes[idx] = (byte) ((Character.digit(hex[idx * 2], 16) << 4) | Character.digit(hex[idx * 2 + 1], 16));
		}
		return bytes;
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hex = new char[bytes.length * 2];
		for (int idx = 0; idx < bytes.length; idx++) {
			// A byte is sign-extended when shifted, so the mask is needed. For 0xA7 (-89), -89 >>
			// 4 is -6, and -6 & 0x0f is 10, giving 'a'; the low digit is 7.
			hex[idx * 2] = HEX[(bytes[idx] >> 4) & 0x0f];
			hex[idx * 2 + 1] = HEX[bytes[idx] & 0x0f];
		}
		return new String(hex);
	}
}
