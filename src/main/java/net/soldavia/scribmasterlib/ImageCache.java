/*
 * Wraps one shared BitmapLruCache with memory and disk layers and links its entries to SVGImage
 * nodes. The first call to getImageCache builds the instance with that call's context, and later
 * calls return it and ignore their context. Bitmaps stored without a key get a random UUID key,
 * and a recycled bitmap on an image is looked up again by the image's id.
 */
package net.soldavia.scribmasterlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.UUID;

import net.soldavia.scribmasterlib.svglib.tree.SVGImage;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class ImageCache {
	BitmapLruCache bitmapLruCache;
	static ImageCache sharedInstance = null;

	protected ImageCache(Context context) {
		File cacheLocation;
		// The disk cache goes in a bmpcache folder on external storage when it is mounted, and
		// under the app's files directory otherwise.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheLocation = new File(Environment.getExternalStorageDirectory()+ "/bmpcache");
		} else {
			cacheLocation = new File(context.getFilesDir() + "/bmpcache");
		}
		cacheLocation.mkdirs();


		BitmapLruCache.Builder builder = new BitmapLruCache.Builder(context);
		// The library works out the memory cache limit from the heap size.
		builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();
		builder.setDiskCacheEnabled(true).setDiskCacheLocation(cacheLocation);

		bitmapLruCache = builder.build();
	}

	public static ImageCache getImageCache(Context context) {
		if (sharedInstance == null) {
			sharedInstance = new ImageCache(context);
		}
		return sharedInstance;
	}


	public CacheableBitmapDrawable getBitmap(String url) {
		return bitmapLruCache.get(url);
	}

	/**
	 * The url string is the cache key, and the returned drawable wraps the stored bitmap.
	 */
	public CacheableBitmapDrawable putBitmap(Bitmap value, String url) {
		return bitmapLruCache.put(url, value);
	}
	public CacheableBitmapDrawable putBitmap(Bitmap value) {
		// Any failure while storing is logged and gives null instead of an exception.
		CacheableBitmapDrawable bitmapDrawable=null;
		try {
			String uniqueName =UUID.randomUUID().toString();

			bitmapDrawable = bitmapLruCache.put(uniqueName, value);
		}
		catch (Throwable e){
			Log.e("xxx", "error: ", e);
		}
		return bitmapDrawable;
	}

	/**
	 * The image receives null when storing failed.
	 */
	public void setBitmapIntoSVGImage(SVGImage image,Bitmap value){
		CacheableBitmapDrawable bitmapDrawable = putBitmap(value);
		image.setCacheBitmap(bitmapDrawable);
	}
	public void refreshSVGImage(SVGImage svgImage){
		// Only a recycled bitmap is replaced, fetched by the image's id; this can give null when
		// nothing is stored under that key.
		if (svgImage.getCacheBitmap().isRecycled()){
			svgImage.setCacheBitmap(getBitmap(svgImage.getImageId()));
		}
	}

}
