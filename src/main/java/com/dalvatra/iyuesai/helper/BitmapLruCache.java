/*
 * Caches decoded bitmaps in memory, with image files in the cache folder behind them. Memory
 * entries hold a weak reference plus the byte size recorded when stored, in an access-ordered
 * LinkedHashMap, so trimToSize evicts the least recently used keys until the tracked size fits
 * maxSize. A lookup that finds no live bitmap reads the file named by the key's MD5. If it
 * decodes, the bitmap is put back through setToMemory, which also writes the file and trims. clear
 * empties memory and prunes the cache folder by file age.
 */
package com.dalvatra.iyuesai.helper;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;

import com.dalvatra.iyuesai.MyApplication;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

class BitmapLruCache {

    private static final String TAG = "BitmapLruCache";
    private static final int LOGLEVEL = 3;

	private static LinkedHashMap<String, CacheItem> map;

    /**
     * Sum of the sizes recorded in map entries, kept in step by setToMemory and __remove; it still
     * counts a bitmap after the collector clears its weak reference.
     */
    private int size; //当前大小
    int maxSize; //最大大小
    private int putCount;
    private int evictionCount;
    private int hitCount;
    private int missCount;

    /**
     * Bit flags combined by contains, so a key both in memory and on disk gives 3.
     */
    public static final int NONE = 0;
    public static final int IN_MEMORY = 1;
    public static final int IN_DISK = 2;

    public static final String TABLE = "image";

    class CacheItem {
        WeakReference<Bitmap> refer;
        int size;
        public CacheItem(WeakReference<Bitmap> refer, int size) {
            this.refer = refer;
            this.size = size;
        }
    }

    /**
     * Turns the memory class, given in megabytes, into bytes and takes a fifth: a 64 MB class
     * gives 13421772 bytes.
     */
    private static int calculateMemoryCacheSize() {
        ActivityManager am = (ActivityManager) MyApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        boolean largeHeap = (MyApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(am);
        }
        return 1024 * 1024 * memoryClass / 5;
    }

	/**
	 * One eighth of the maximum heap: a 256 MB limit gives a 32 MB cache.
	 */
	private static int getDefaultLruCacheSize(){
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		maxMemory = maxMemory/8;
        return maxMemory;
	}

	public BitmapLruCache(){
        maxSize = getDefaultLruCacheSize();
		if (maxSize <= 0) {
            throw new IllegalArgumentException("Max size must be positive.");
        }
		// Access order is true, so each get moves a key to the end and the first entry in
		// iteration is the least recently used.
		map = new LinkedHashMap<String, CacheItem>(0, 0.75f, true);
	}

	/**
	 * Bytes of pixel data, row stride times height: a 100-pixel-wide ARGB_8888 bitmap 50 rows high
	 * counts 400 × 50 = 20000.
	 */
	protected int sizeOf(Bitmap value) {
		return value.getRowBytes() * value.getHeight();
	}

	public Bitmap getBitmap(String key) {
		Bitmap bm = getFromMemory(key);
		if(bm != null)
			return bm;
        return null;
    }

    public void putBitmap(String key, Bitmap bitmap) {
        setToMemory(key, bitmap);
    }

    /**
     * A hit needs both the entry and a still-live referent; otherwise a miss is counted and the
     * disk file is tried, which on success goes back through setToMemory.
     */
    public Bitmap getFromMemory(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        CacheItem item = map.get(key);
        Bitmap mapValue = null;
        if (item != null) {
        	WeakReference<Bitmap> refer = item.refer;
        	if(refer != null) {
        		mapValue = refer.get();
        		if (mapValue != null) {
                    hitCount++;
            	    Logger.info(LOGLEVEL, TAG, "getFromMemory_%d:"+key, size);
                    return mapValue;
                }
        	} else
        		__remove(key);
        }
    	missCount++;
    	mapValue = getFromDisk(key);
    	return mapValue;
    }
    
	/**
	 * The key must be present; subtracting its recorded size keeps size equal to the sum over the
	 * remaining entries.
	 */
	private void __remove(String key) {
		CacheItem item = map.get(key);
        size -= item.size;
		map.remove(key);
        evictionCount++;
	    Logger.info(LOGLEVEL, TAG, "remove:key=%s,GC=%d", key, (item.refer==null) ? 1 : 0);
	}

    /**
     * The disk bit comes from a database lookup of the key's MD5.
     */
    public int contains(String key) {
        int val = 0;
    	synchronized (this) {
    		if ((map.get(key)) != null) {
                val |= IN_MEMORY;
            }
            String vfs = __getFileNameInDiskCache(key);
            if(vfs != null)
    			val |= IN_DISK;
            return val;
    	}
    }

    public void setToMemory(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            throw new NullPointerException("key == null || bitmap == null");
        }
        synchronized (this) {
            putCount++;
            // The new size is added before put and the replaced entry's size is taken off after,
            // so storing a key again counts it only once.
            size += sizeOf(bitmap);
            CacheItem item = map.put(key, new CacheItem(new WeakReference<Bitmap>(bitmap), sizeOf(bitmap)));
            if (item != null) {
                size -= item.size;
            }
    	    Logger.info(LOGLEVEL, TAG, "setToMemory_%d:"+key, size);
            // Every put also writes the file and then trims memory; files on disk are pruned only
            // by clear.
            setToDisk(key, bitmap);
            trimToSize(maxSize);
        }
    }

	private String __getFileNameInDiskCache(String key) {
		DBHelper db = DBHelper.getInstance();
		key = MD5Util.getMD5String(key);
		String sql = String.format("select file from %s where key='%s'", TABLE, key);
		Cursor c1 = db.query(sql);
		String fname = null;
		if(c1 != null) {
            fname = c1.getString(0);
			c1.close();
		}
		return fname;
	}

	public Bitmap getFromDisk(String key) {
		String vfs = FileUtil.getCache() + MD5Util.getMD5String(key) + ".jpg";
		Bitmap mapValue = MyImageLoader.getFromDisk2(vfs);
        if (mapValue != null) {
        	setToMemory(key, mapValue);
        	Logger.info(LOGLEVEL, TAG, "getFromDisk:"+key);
        }
        return mapValue;
    } 

    public void setToDisk(String key, Bitmap bitmap) {
		key = MD5Util.getMD5String(key);
		String vfs = FileUtil.getCache() + key + ".jpg";
    	MyImageLoader.setToDisk2(vfs, bitmap);
    }

    /**
     * Evicts from the head of the access-ordered map, the least recently used entry, until size
     * fits. evictAll passes -1, which no size can meet, so the loop stops only when the map is
     * empty.
     */
    private void trimToSize(int maxSize) {
        synchronized (this) {
        	for(;;) {
                if (size < 0 || (map.isEmpty() && size != 0)) {
                    throw new IllegalStateException(getClass().getName() + ".sizeOf() is reporting inconsistent results!");
                }
                if (size <= maxSize || map.isEmpty()) {
                    break;
                }
                Map.Entry<String, CacheItem> toEvict = map.entrySet().iterator().next();
                String key = toEvict.getKey();
                __remove(key);
            }
        }
    }

    public final void evictAll() {
        trimToSize(-1);
    }

    public final synchronized int size() {
        return size;
    }

    public final synchronized int maxSize() {
        return maxSize;
    }
    
    public final synchronized void clear(boolean bEvictAll) {
        evictAll();
        // 按修改时间从新到旧排序
        TreeMap<Long, File> tm = new TreeMap<Long, File>(new Comparator<Long>() {
			@Override
			public int compare(Long lhs, Long rhs) {
				// The comparator never returns 0, so two files with the same timestamp are kept as
				// separate entries instead of one replacing the other.
				return (lhs.longValue() > rhs.longValue()) ? -1 : 1;
			}
        } );
        File file = new File(FileUtil.getCache());
    	File[] subFile = file.listFiles();  
    	for(int i=0,len=subFile.length;i<len;i++){
    		File tempFile = subFile[i];
			tm.put(tempFile.lastModified(), tempFile);
    	}  

		// Walking newest first, a file is kept while the total before adding it is at most 50 MB:
		// files of 30, 25 and 10 MB keep the first two (55 MB) and delete the third. With
		// bEvictAll every file is deleted.
		int imgSize = 0;
		for(File tempFile : tm.values()) {
			if(bEvictAll) {
				tempFile.delete();
			} else if (imgSize <= 50*1024*1024) { 
				imgSize += tempFile.length();
			} else {
				tempFile.delete();
			}
    	}
    	Logger.info(LOGLEVEL, TAG, "consumed imgSize=%d", imgSize);
    }
    
    public final synchronized int hitCount() {
        return hitCount;
    }

    public final synchronized int missCount() {
        return missCount;
    }

    public final synchronized int putCount() {
        return putCount;
    }

    public final synchronized int evictionCount() {
        return evictionCount;
    }
    
    /**
     * Keeps the API 11 call in its own class, reached only after the SDK check in
     * calculateMemoryCacheSize.
     */
    @TargetApi(11)
    private static class ActivityManagerHoneycomb {
        static int getLargeMemoryClass(ActivityManager activityManager) {
            return activityManager.getLargeMemoryClass();
        }
    }
}
