package com.dalvatra.iyuesai.helper;

import android.content.Context;

import com.dalvatra.iyuesai.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's storage. Directory getters return absolute paths ending in "/" and make sure the
 * directory exists, so callers append file names directly.
 */
public class FileUtil {
	private static final String TAG = "FileUtil";
	private static final int LOGLEVEL = 3;

	private static String sRoot;

	/** The app's external files dir, or its internal one when there is no external storage. */
	public static synchronized String getRoot() {
		if (sRoot == null) {
			Context ctx = MyApplication.getInstance();
			File dir = ctx.getExternalFilesDir(null);
			if (dir == null) {
				dir = ctx.getFilesDir();
			}
			sRoot = dir.getAbsolutePath() + "/";
		}
		return __dir(sRoot);
	}

	public static String getFiles() {
		return __dir(getRoot() + "files/");
	}

	public static String getAvatar() {
		return getFiles() + "avatar.jpg";
	}

	/** The image disk cache: BitmapLruCache deletes every file in it. */
	public static String getCache() {
		return __dir(getRoot() + "imagecache/");
	}

	/** Scratch files: camera output, crops, scaled uploads, watermarks. */
	public static String getTemp() {
		return __dir(getRoot() + "temp/");
	}

	private static String __dir(String path) {
		createDir(path);
		return path;
	}

	public static boolean fileIsExists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean createDir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Creates the file and its parent dirs if needed. */
	public static File createFile(String path) {
		File file = new File(path);
		if (file.getParent() != null) {
			createDir(file.getParent());
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			Logger.error(LOGLEVEL, TAG, e);
		}
		return file;
	}

	public static boolean copyFile(String src, String dst) {
		createFile(dst);
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			copyStream(in, out);
			return true;
		} catch (IOException e) {
			Logger.error(LOGLEVEL, TAG, e);
			return false;
		}
	}

	static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}

	/** The last path segment, or null for a null path. */
	public static String getFileName(String path) {
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}
}
