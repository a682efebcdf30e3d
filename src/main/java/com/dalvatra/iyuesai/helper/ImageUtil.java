package com.dalvatra.iyuesai.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvatra.iyuesai.MyApplication;
import com.dalvatra.iyuesai.R;
import com.dalvatra.iyuesai.view.AlbumListActivity;
import com.dalvatra.iyuesai.view.ImageSliderActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pictures: camera, album and crop intents, the album listing, decoding and saving, the image
 * slider start and the topic photo grid. The request codes are the ones the callers switch on.
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";
	private static final int LOGLEVEL = 3;

	private static final int REQ_CAMERA = 10231;
	private static final int REQ_ALBUM = 10232;
	private static final int REQ_CROP = 10233;
	private static final int REQ_MULTI_PICK = 10234;
	private static final int REQ_CROP_TO_FILE = 10235;
	/** Server size variant of the photo grid thumbnails. */
	private static final String NINE_PIC_SUFFIX = "_2_120x120";

	private static ImageUtil sInstance;
	/** The file the camera was last asked to write. */
	private String mCameraPath;

	public static class ImageItem implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		public String imagePath;
		public String thumbnailPath;

		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static class ImageBucket {
		public String bucketId;
		public String bucketName;
		public List<ImageItem> imageList = new ArrayList<ImageItem>();
	}

	/** One entry per photo: the full image URL and the thumbnail view showing it. */
	public static class NinePicResult {
		public List<String> urlList = new ArrayList<String>();
		public List<ImageView> imgList = new ArrayList<ImageView>();
	}

	public static synchronized ImageUtil getInstance() {
		if (sInstance == null) {
			sInstance = new ImageUtil();
		}
		return sInstance;
	}

	/**
	 * Opens the image slider for a view tagged with type "image_list", its URL list (R.id.data)
	 * and start position (R.id.key); other views are left alone.
	 */
	@SuppressWarnings("unchecked")
	public static void slider(Context ctx, View v) {
		if (!"image_list".equals(v.getTag(R.id.type))) {
			return;
		}
		Intent intent = new Intent(ctx, ImageSliderActivity.class);
		intent.putStringArrayListExtra("image_list", (ArrayList<String>) v.getTag(R.id.data));
		intent.putExtra("init_pos", (Integer) v.getTag(R.id.key));
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	/** Writes bmp as a JPEG, creating the parent dirs; a null bitmap writes nothing. */
	public static boolean bitmapSave2Jpeg(String path, Bitmap bmp, int quality) {
		if (bmp == null) {
			return false;
		}
		FileUtil.createFile(path);
		try (FileOutputStream out = new FileOutputStream(path)) {
			return bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			Logger.error(LOGLEVEL, TAG, e);
			return false;
		}
	}

	/** Square crop to size x size, the bitmap returned in the result's "data" extra. */
	public static void cropPhoto(Activity a, Uri src, int size) {
		Intent intent = __cropIntent(src, 1, 1, size, size);
		intent.putExtra("return-data", true);
		startActivity(a, intent, REQ_CROP);
	}

	/** Crop written as a JPEG into output. */
	public static void cropPhoto(Activity a, Uri src, int aspectX, int aspectY, int width, int height, Uri output) {
		Intent intent = __cropIntent(src, aspectX, aspectY, width, height);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivity(a, intent, REQ_CROP_TO_FILE);
	}

	private static Intent __cropIntent(Uri src, int aspectX, int aspectY, int width, int height) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		return intent;
	}

	/** Starts intent (for a result unless requestCode is -1), telling the user when no app takes it. */
	static void startActivity(Activity a, Intent intent, int requestCode) {
		try {
			a.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(a, "没有可以完成此操作的应用", Toast.LENGTH_SHORT).show();
		}
	}

	public static void showItemImage(ImageItem item, ImageView iv) {
		MyApplication.getImageLoader().displayImageSmall(
				item.thumbnailPath != null ? item.thumbnailPath : item.imagePath, iv);
	}

	/** Shows resId and drops any load still pending for iv. */
	public static void showPlaceholder(int resId, ImageView iv) {
		MyApplication.getImageLoader().cancelDisplay(iv);
		iv.setImageResource(resId);
	}

	public static void showNativeLocalImage(String path, ImageView iv) {
		MyApplication.getImageLoader().displayImageSmall(path, iv);
	}

	public static boolean isNeedScale(String path, int max) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts.outWidth > max || opts.outHeight > max;
	}

	/** Writes src, fitted within maxW x maxH, as a JPEG to dst. */
	public static void scaleImage(String src, String dst, int maxW, int maxH, int quality) {
		Bitmap bmp = getScaleBitmap(src, maxW, maxH);
		if (bmp != null) {
			bitmapSave2Jpeg(dst, bmp, quality);
			bmp.recycle();
		}
	}

	public static Bitmap getScaleBitmap(String path, int maxW, int maxH) {
		return decode(null, path, 0, maxW, maxH);
	}

	/** A drawable fitted within w x h; 0, 0 gives its natural size. */
	public static Bitmap decodeResource(int resId, int w, int h) {
		return decode(null, null, resId, w, h);
	}

	/**
	 * Decodes data, else the file at path, else the resource resId, fitted within maxW x maxH (0 = no
	 * bound on that side). Null when it cannot be decoded.
	 */
	static Bitmap decode(byte[] data, String path, int resId, int maxW, int maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		try {
			if (maxW > 0 || maxH > 0) {
				opts.inJustDecodeBounds = true;
				__decode(data, path, resId, opts);
				float scale = __fitScale(opts.outWidth, opts.outHeight, maxW, maxH);
				opts.inSampleSize = 1;
				while (opts.inSampleSize * 2 * scale <= 1) {
					opts.inSampleSize *= 2;
				}
				opts.inJustDecodeBounds = false;
			}
			Bitmap bmp = __decode(data, path, resId, opts);
			if (bmp != null) {
				float scale = __fitScale(bmp.getWidth(), bmp.getHeight(), maxW, maxH);
				if (scale < 1) {
					Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
							Math.max(1, Math.round(bmp.getHeight() * scale)), true);
					if (scaled != bmp) {
						bmp.recycle();
					}
					bmp = scaled;
				}
			}
			return bmp;
		} catch (OutOfMemoryError e) {
			Logger.info(LOGLEVEL, TAG, "decode out of memory: %s", path);
			return null;
		}
	}

	private static Bitmap __decode(byte[] data, String path, int resId, BitmapFactory.Options opts) {
		if (data != null) {
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		}
		if (path != null) {
			return BitmapFactory.decodeFile(path, opts);
		}
		return BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), resId, opts);
	}

	/** The factor (at most 1) that fits w x h within maxW x maxH. */
	private static float __fitScale(int w, int h, int maxW, int maxH) {
		float scale = 1;
		if (maxW > 0 && w > maxW) {
			scale = (float) maxW / w;
		}
		if (maxH > 0 && h > maxH) {
			scale = Math.min(scale, (float) maxH / h);
		}
		return scale;
	}

	/** The device's image albums, newest first, each with at least one image. */
	public static List<ImageBucket> getAlbums() {
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		Cursor c = __queryImages(null, null);
		if (c != null) {
			while (c.moveToNext()) {
				ImageBucket bucket = buckets.get(c.getString(1));
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketId = c.getString(1);
					bucket.bucketName = c.getString(2);
					buckets.put(bucket.bucketId, bucket);
				}
				bucket.imageList.add(__item(c));
			}
			c.close();
		}
		return new ArrayList<ImageBucket>(buckets.values());
	}

	public static List<ImageItem> getImageListByAlbumId(String bucketId) {
		List<ImageItem> list = new ArrayList<ImageItem>();
		Cursor c = __queryImages(MediaStore.Images.Media.BUCKET_ID + "=?", new String[] { bucketId });
		if (c != null) {
			while (c.moveToNext()) {
				list.add(__item(c));
			}
			c.close();
		}
		return list;
	}

	private static Cursor __queryImages(String selection, String[] args) {
		String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		return MyApplication.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				columns, selection, args, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
	}

	private static ImageItem __item(Cursor c) {
		ImageItem item = new ImageItem();
		item.imagePath = c.getString(0);
		return item;
	}

	/** Camera picture into a temp file, remembered for getPhotoPath. */
	public void takePhoto(Activity a) {
		mCameraPath = FileUtil.getTemp() + "camera_" + System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraPath)));
		startActivity(a, intent, REQ_CAMERA);
	}

	public void pickPhoto(Activity a) {
		startActivity(a, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ_ALBUM);
	}

	/** The app's own album screens; alreadySelected counts toward their limit of 9. */
	public void pickMultiplePhoto(Activity a, int alreadySelected) {
		Intent intent = new Intent(a, AlbumListActivity.class);
		intent.putExtra("seleted_photo", alreadySelected);
		a.startActivityForResult(intent, REQ_MULTI_PICK);
	}

	/** The picture file of a camera or album result, or null. */
	public String getPhotoPath(Activity a, int requestCode, Intent data) {
		if (requestCode == REQ_CAMERA) {
			return mCameraPath;
		}
		Uri uri = (requestCode == REQ_ALBUM && data != null) ? data.getData() : null;
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = a.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Fills container with the thumbnails of photos (objects with a server-relative "photo" path),
	 * three to a row. Every photo gets an entry in both lists of the result.
	 */
	public NinePicResult handleNinePic(JSONArray photos, LinearLayout container) {
		NinePicResult result = new NinePicResult();
		container.removeAllViews();
		container.setOrientation(LinearLayout.VERTICAL);
		Context ctx = container.getContext();
		int height = DensityUtil.dip2px(80);
		int margin = DensityUtil.dip2px(2);
		String server = Setting.getServer(Setting.IMAGE_SERVER_KEY);
		LinearLayout row = null;
		for (int i = 0; i < photos.length(); i++) {
			if (i % 3 == 0) {
				row = new LinearLayout(ctx);
				row.setWeightSum(3);
				container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			Object photo = photos.opt(i);
			String path = photo instanceof JSONObject ? ((JSONObject) photo).optString("photo") : String.valueOf(photo);
			ImageView img = new ImageView(ctx);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			img.setImageResource(R.drawable.default_pic);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height, 1);
			lp.setMargins(margin, margin, margin, margin);
			row.addView(img, lp);
			MyApplication.getImageLoader().displayImage(server + RegexUtils.getImageNewUri(path, NINE_PIC_SUFFIX), img);
			result.urlList.add(server + path);
			result.imgList.add(img);
		}
		return result;
	}
}
