package com.velronia.jdbcgateway.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Small helpers shared by the gateway
 */
public class TGlob {

	public static final String LINE_SEP = System.lineSeparator();

	/**
	 * Returns the current time as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String formatDate() {
		return formatDate(System.currentTimeMillis());
	}

	public static String formatDate(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/**
	 * Returns defaultValue when the text is not a number
	 */
	public static int strToInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long strToLong(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The text is encoded as UTF-8
	 */
	public static InputStream strToInputStream(String value) {
		return strToInputStream(value, StandardCharsets.UTF_8.name());
	}

	public static InputStream strToInputStream(String value, String charset) {
		return new ByteArrayInputStream(value.getBytes(Charset.forName(charset)));
	}

	/**
	 * Reads a UTF-8 text file
	 */
	public static String getFileContents(File file) throws IOException {
		return new String(readFileToBytes(file), StandardCharsets.UTF_8);
	}

	public static byte[] readFileToBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Returns a number from min (inclusive) to max (exclusive)
	 */
	public static int getARandomInt(int min, int max) {
		return ThreadLocalRandom.current().nextInt(min, max);
	}

	/**
	 * Masks the password with saltLength random bytes, which are kept in front of the result;
	 * the result is Base64 text. decryptPassword reverses it.
	 */
	public static String encryptPassword(String password, int saltLength) {
		byte[] salt = new byte[saltLength];
		new SecureRandom().nextBytes(salt);
		byte[] plain = password.getBytes(StandardCharsets.UTF_8);
		byte[] answer = new byte[saltLength + plain.length];
		System.arraycopy(salt, 0, answer, 0, saltLength);
		for (int i = 0; i < plain.length; i++) {
			answer[saltLength + i] = (byte) (plain[i] ^ salt[i % saltLength]);
		}
		return Base64.getEncoder().encodeToString(answer);
	}

	public static String decryptPassword(String encrypted, int saltLength) {
		byte[] data = Base64.getDecoder().decode(encrypted.trim());
		byte[] plain = new byte[data.length - saltLength];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) (data[saltLength + i] ^ data[i % saltLength]);
		}
		return new String(plain, StandardCharsets.UTF_8);
	}
}
