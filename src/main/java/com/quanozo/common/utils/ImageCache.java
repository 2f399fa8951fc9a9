/*
 * A process-wide singleton that implements Volley's ImageLoader.ImageCache over an LruCache keyed
 * by the string Volley passes in. Loaders look up bitmaps here first and store decoded ones back,
 * and the least recently used bitmaps are evicted once their total size passes the limit.
 */
package com.quanozo.common.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * One bitmap cache for every ImageLoader, holding up to an eighth of the heap.
 */
public class ImageCache implements ImageLoader.ImageCache {
	private static ImageCache sInstance;

	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Must use the limit's unit, bytes of pixel data, rather than one per entry.
			return value.getByteCount();
		}
	};

	/**
	 * synchronized, so two threads racing on the first call still get one instance.
	 */
	public static synchronized ImageCache getInstance() {
		if (sInstance == null) {
			sInstance = new ImageCache();
		}
		return sInstance;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
