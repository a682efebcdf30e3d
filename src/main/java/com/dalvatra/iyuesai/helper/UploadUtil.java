/*
 * Runs each uploadFile call on MyApplication's thread pool. __post builds a multipart body: one
 * text part per param, then the file part, then the closing boundary. It streams the body with a
 * declared fixed length. Progress and the result are posted to the main thread through the
 * listener captured when the call began. Success needs code 200 and a non-empty messages.data.url;
 * an exception or any other reply ends in UPLOAD_FAILED with "".
 */
package com.dalvatra.iyuesai.helper;

import com.dalvatra.iyuesai.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Uploads a file as multipart/form-data to the upload server, in the background. The listener is
 * called on the main thread; onUploadDone gets UPLOAD_SUCCESS and the stored file's path from the
 * reply's messages.data.url, or UPLOAD_FAILED and "".
 */
public class UploadUtil {
	private static final String TAG = "UploadUtil";
	private static final int LOGLEVEL = 4;
	public static final int UPLOAD_SUCCESS = 1;
	public static final int UPLOAD_FAILED = 0;

	/**
	 * One shared instance, so the listener is shared by all callers, and the last
	 * setOnUploadProcessListener applies to later uploads.
	 */
	private static UploadUtil sInstance;
	private OnUploadProcessListener mListener;

	public static synchronized UploadUtil getInstance() {
		if (sInstance == null) {
			sInstance = new UploadUtil();
		}
		return sInstance;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener listener) {
		mListener = listener;
	}

	/** Sends filePath under the form field fileKey, with params as further fields. */
	public void uploadFile(final String filePath, final String fileKey, final Map<String, String> params) {
		// Read once here, so an upload keeps reporting to the listener set when it started, even
		// if another one is set meanwhile.
		final OnUploadProcessListener listener = mListener;
		MyApplication.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				int code = UPLOAD_FAILED;
				String message = "";
				try {
					String reply = __post(new File(filePath), fileKey, params, listener);
					JSONObject obj = new JSONObject(reply);
					// A code other than 200 skips the messages lookup; a missing messages or data
					// object throws and lands in the catch.
					String url = obj.getInt("code") != 200 ? "" : obj.getJSONObject("messages")
							.getJSONObject("data").optString("url");
					if (url.length() > 0) {
						code = UPLOAD_SUCCESS;
						message = url;
					} else {
						Logger.info(LOGLEVEL, TAG, "upload refused: %s", reply);
					}
				} catch (Exception e) {
					Logger.error(LOGLEVEL, TAG, e, filePath);
				}
				final int retCode = code;
				final String msg = message;
				MyApplication.runOnMain(new Runnable() {
					@Override
					public void run() {
						// With no listener the result is dropped.
						if (listener != null) {
							listener.onUploadDone(retCode, msg);
						}
					}
				});
			}
		});
	}

	private String __post(File file, String fileKey, Map<String, String> params,
			final OnUploadProcessListener listener) throws Exception {
		// A random UUID as the boundary makes it very unlikely to appear inside the file bytes.
		String boundary = UUID.randomUUID().toString();
		StringBuilder head = new StringBuilder();
		// Each param becomes a text part ahead of the file part; e.g. {"type":"avatar"} adds a
		// part named type whose body is avatar.
		for (Map.Entry<String, String> e : params.entrySet()) {
			head.append("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n")
					.append(e.getValue()).append("\r\n");
		}
		head.append("--").append(boundary).append("\r\n")
				.append("Content-Disposition: form-data; name=\"").append(fileKey)
				.append("\"; filename=\"").append(file.getName()).append("\"\r\n")
				.append("Content-Type: application/octet-stream\r\n\r\n");
		byte[] headBytes = head.toString().getBytes("UTF-8");
		byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		// This int size is both the progress total and part of the declared length, so the file
		// must not change size while it is sent.
		final int fileSize = (int) file.length();
		__notify(listener, true, fileSize);

		HttpURLConnection conn = (HttpURLConnection) new URL(Setting.getServer(Setting.UPLOAD_SERVER_KEY)).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The declared length must equal the bytes written: e.g. 200 header bytes, a
			// 10000-byte file and the 44-byte tail declare 10244.
			conn.setFixedLengthStreamingMode(headBytes.length + fileSize + tailBytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(headBytes);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n, sent = 0;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					sent += n;
					// sent is cumulative, so onUploadProcess gets the bytes sent so far, e.g. 8192
					// then 16384, with one post per chunk read.
					__notify(listener, false, sent);
				}
			} finally {
				in.close();
			}
			// The tail closes the multipart body; after it, reading the input stream waits for the
			// server's reply.
			out.write(tailBytes);
			out.close();
			return new String(CacheManager.__read(conn.getInputStream()), "UTF-8");
		} finally {
			// Disconnect runs even when writing or reading throws.
			conn.disconnect();
		}
	}

	private void __notify(final OnUploadProcessListener listener, final boolean init, final int size) {
		if (listener == null) {
			return;
		}
		MyApplication.runOnMain(new Runnable() {
			@Override
			public void run() {
				if (init) {
					listener.initUpload(size);
				} else {
					listener.onUploadProcess(size);
				}
			}
		});
	}

	public interface OnUploadProcessListener {
		/** code is UPLOAD_SUCCESS with the server path of the file, or UPLOAD_FAILED with "". */
		void onUploadDone(int responseCode, String message);

		void onUploadProcess(int uploadSize);

		void initUpload(int fileSize);
	}
}
