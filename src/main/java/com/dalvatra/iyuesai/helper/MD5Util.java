package com.dalvatra.iyuesai.helper;

import java.security.MessageDigest;

public class MD5Util {

	/** 32-character lowercase hex MD5 of the UTF-8 bytes (cache file names and keys). */
	public static String getMD5String(String s) {
		try {
			return hexDigest("MD5", s);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lowercase hex digest of the UTF-8 bytes of s with the given algorithm. */
	static String hexDigest(String algorithm, String s) throws Exception {
		byte[] digest = MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
