/*
 * Fetches JSON on the thread pool. getJson joins the prefix and path and picks a cache file only
 * for GETs. It then reads that file or calls __request, which escapes the URL, sends form data for
 * POSTs and reads the whole reply through __read. The callback's code reflects only whether a body
 * was obtained, not the reply's own "code" field.
 */
package com.dalvatra.iyuesai.helper;

import com.dalvatra.iyuesai.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON requests to the app's servers. Work runs on the application's thread pool and the callback
 * on the main thread with (200, body) or (500, an error reply). Successful GET replies are kept
 * in files and served again when the caller does not force an update.
 */
public class CacheManager {
	private static final String TAG = "CacheManager";
	private static final int LOGLEVEL = 4;
	private static final String ERROR_REPLY =
			"{\"code\":500,\"error\":true,\"messages\":{\"error\":{\"code\":\"internal_error\"}}}";

	public static void getJson(String prefixUrl, String updateUrl, final boolean forceUpdate,
			final IHttpCallback callback, final Map<String, String> postData) {
		final String url = prefixUrl + updateUrl;
		MyApplication.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// The file name is the MD5 of the full URL, so the same path on two servers is
				// cached apart; POSTs get no file, so they are never cached or served from cache.
				File cache = postData == null ? new File(__cacheDir(), MD5Util.getMD5String(url)) : null;
				String body = null;
				try {
					if (cache != null && !forceUpdate && cache.exists()) {
						body = new String(__read(new FileInputStream(cache)), "UTF-8");
					} else {
						body = __request(url, postData);
						// Only replies whose JSON "code" is 200 are stored. A reply that is not
						// JSON throws here and is logged, but body is already set, so the caller
						// still gets it with 200.
						if (cache != null && new JSONObject(body).optInt("code") == 200) {
							OutputStream out = new FileOutputStream(cache);
							try {
								out.write(body.getBytes("UTF-8"));
								out.close();
							} catch (IOException e) {
								// A failed write closes the stream and deletes the partial file,
								// so a truncated reply is never served later; the rethrow only
								// logs, and the caller still gets the body with 200.
								try {
									out.close();
								} catch (IOException ignored) {
								}
								cache.delete();
								throw e;
							}
						}
					}
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e, url);
				}
				// For example, a timeout leaves body null, so the callback gets 500 and
				// ERROR_REPLY.
				final int code = body != null ? 200 : 500;
				final String result = body != null ? body : ERROR_REPLY;
				MyApplication.runOnMain(new Runnable() {
					@Override
					public void run() {
						callback.handle(code, result);
					}
				});
			}
		});
	}

	/** Removes the cached replies and the image cache (all files, or those past the newest 50 MB). */
	public static void clean(boolean all) {
		// Always removes every direct file of the json directory; the all flag only affects the
		// image cache.
		File[] files = __cacheDir().listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		MyApplication.getImageLoader().clearCache(all);
	}

	private static File __cacheDir() {
		File dir = new File(MyApplication.getInstance().getCacheDir(), "json");
		dir.mkdirs();
		return dir;
	}

	private static String __request(String url, Map<String, String> postData) throws IOException {
		Logger.info(LOGLEVEL, TAG, (postData == null ? "GET " : "POST ") + url);
		// A status of 400 or above makes getInputStream throw, which getJson turns into its 500
		// reply.
		HttpURLConnection conn = (HttpURLConnection) new URL(__escape(url)).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (postData != null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> e : postData.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					// A null map value is sent as the text "null".
					form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				}
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			return new String(__read(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** Percent-encodes the characters a URL may not hold (spaces, Chinese text), keeping the rest. */
	static String __escape(String url) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i += Character.charCount(url.codePointAt(i))) {
			int c = url.codePointAt(i);
			// '%' passes through, so already escaped sequences are not escaped twice; a space
			// fails c > ' ', and URLEncoder's "+" becomes %20.
			if (c > ' ' && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
				sb.append((char) c);
			} else {
				sb.append(URLEncoder.encode(new String(Character.toChars(c)), "UTF-8").replace("+", "%20"));
			}
		}
		return sb.toString();
	}

	static byte[] __read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
