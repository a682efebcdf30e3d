package com.dalvatra.iyuesai.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.dalvatra.iyuesai.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads images, by http URL or local path, on the app's thread pool into ImageViews, through the
 * memory and disk cache of BitmapLruCache. The display calls come from the UI thread and set the
 * image there; a view asked for another image meanwhile does not get the late one.
 */
public class MyImageLoader {
	private static final String TAG = "MyImageLoader";
	private static final int LOGLEVEL = 3;
	/** Bound of the thumbnails of displayImageSmall. */
	private static final int SMALL_SIZE = 200;

	/** Puts a stand-in into the view while the requested image is not available yet. */
	public interface IShowImage {
		void show(ImageView img);
	}

	/** What a view was last asked to show. */
	private static class Request {
		String url;
		String key;
		/** An image other than the thumbnail is shown, which a late thumbnail must not replace. */
		boolean full;

		Request(String url, String key) {
			this.url = url;
			this.key = key;
		}
	}

	private static MyImageLoader sInstance;

	private final BitmapLruCache mCache = new BitmapLruCache();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** UI thread only, as is mLoading. */
	private final WeakHashMap<ImageView, Request> mViews = new WeakHashMap<ImageView, Request>();
	private final Set<String> mLoading = new HashSet<String>();

	public static synchronized MyImageLoader getInstance() {
		if (sInstance == null) {
			sInstance = new MyImageLoader();
		}
		return sInstance;
	}

	public void displayImage(String url, ImageView view) {
		__display(url, view, 0, 0, false, null);
	}

	/**
	 * Shows url fitted within w x h (0, 0 = original size). A null view only loads it into the
	 * cache; showDefault, if given, is called when the image has to be fetched first.
	 */
	public void displayImageResize(String url, ImageView view, int w, int h, IShowImage showDefault) {
		__display(url, view, w, h, false, showDefault);
	}

	public void displayImageSmall(String url, ImageView view) {
		__display(url, view, SMALL_SIZE, SMALL_SIZE, true, null);
	}

	/** Shows the thumbnail of a local image only if it is cached already. */
	public void displayLocalImageSmallInCache(String path, ImageView view) {
		Bitmap bmp = __getCached(__key(path, SMALL_SIZE, SMALL_SIZE));
		if (bmp != null) {
			view.setImageBitmap(bmp);
		}
	}

	/** Forgets what view was waiting for, so that no pending load sets it. */
	void cancelDisplay(ImageView view) {
		mViews.remove(view);
	}

	public Bitmap getNetCache(String url, int w, int h) {
		return __getCached(__key(url, w, h));
	}

	public Bitmap getLocalCache(String path, int w, int h) {
		Bitmap bmp = __getCached(__key(path, w, h));
		return bmp != null ? bmp : ImageUtil.getScaleBitmap(path, w, h);
	}

	/** Loads url on a worker thread and answers there: (200, Bitmap), or (500, null) on failure. */
	public void loadFromNet(final String url, final int w, final int h, final IHttpCallback cb) {
		MyApplication.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = __fetch(url, w, h, __key(url, w, h));
				cb.handle(bmp != null ? 200 : 500, bmp);
			}
		});
	}

	public static Bitmap getFromDisk2(String path) {
		return FileUtil.fileIsExists(path) ? BitmapFactory.decodeFile(path) : null;
	}

	/** Writes bmp as a JPEG; a null bitmap writes nothing. */
	public static void setToDisk2(String path, Bitmap bmp) {
		ImageUtil.bitmapSave2Jpeg(path, bmp, 90);
	}

	/** Empties the memory cache and the disk cache (all files, or all but the newest 50 MB). */
	public void clearCache(boolean all) {
		synchronized (mCache) {
			mCache.clear(all);
		}
	}

	private void __display(String url, ImageView view, int w, int h, boolean small, IShowImage showDefault) {
		if (url == null || url.length() == 0) {
			if (view != null) {
				mViews.remove(view);
			}
			return;
		}
		String key = __key(url, w, h);
		if (view != null) {
			Request req = mViews.get(view);
			if (req == null || !req.url.equals(url)) {
				req = new Request(url, key);
				mViews.put(view, req);
			} else if (!small) {
				req.key = key;
			}
			Bitmap bmp = __getCached(key);
			if (bmp != null) {
				__show(view, req, bmp, small);
				return;
			}
			if (showDefault != null) {
				showDefault.show(view);
			}
		}
		__load(url, w, h, key, small);
	}

	private void __show(ImageView view, Request req, Bitmap bmp, boolean small) {
		if (small && req.full) {
			return;
		}
		view.setImageBitmap(bmp);
		req.full |= !small;
	}

	/** Fetches key once however many views wait for it, then sets every view still waiting. */
	private void __load(final String url, final int w, final int h, final String key, final boolean small) {
		if (!mLoading.add(key)) {
			return;
		}
		MyApplication.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = __fetch(url, w, h, key);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mLoading.remove(key);
						if (bmp == null) {
							return;
						}
						for (Map.Entry<ImageView, Request> e : mViews.entrySet()) {
							Request req = e.getValue();
							if (small ? url.equals(req.url) : key.equals(req.key)) {
								__show(e.getKey(), req, bmp, small);
							}
						}
					}
				});
			}
		});
	}

	/** The cached bitmap of key, else url downloaded or decoded from the file and cached. */
	private Bitmap __fetch(String url, int w, int h, String key) {
		Bitmap bmp = __getCached(key);
		if (bmp == null) {
			bmp = url.startsWith("http") ? __download(url, w, h) : ImageUtil.getScaleBitmap(url, w, h);
			if (bmp != null) {
				synchronized (mCache) {
					mCache.putBitmap(key, bmp);
				}
			}
		}
		return bmp;
	}

	private Bitmap __download(String url, int w, int h) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.info(LOGLEVEL, TAG, "http %d: %s", conn.getResponseCode(), url);
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				FileUtil.copyStream(in, out);
			}
			return ImageUtil.decode(out.toByteArray(), null, 0, w, h);
		} catch (IOException e) {
			Logger.error(LOGLEVEL, TAG, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private Bitmap __getCached(String key) {
		synchronized (mCache) {
			return mCache.getBitmap(key);
		}
	}

	private static String __key(String url, int w, int h) {
		return (w > 0 || h > 0) ? url + "#" + w + "x" + h : url;
	}
}
