package com.dalvatra.iyuesai.helper;

public class SHAUtil {

	/** Lowercase hex SHA-1 of the UTF-8 bytes, the "_sign" of external links. */
	public static String hex_sha1(String s) throws Exception {
		return MD5Util.hexDigest("SHA-1", s);
	}
}
