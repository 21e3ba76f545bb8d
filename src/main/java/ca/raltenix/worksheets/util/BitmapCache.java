/*
 * Keeps bitmaps in one process-wide LRU cache keyed by string. The cache is sized in kilobytes to
 * one eighth of the VM's maximum heap. add skips a key that is already present.
 */
package ca.raltenix.worksheets.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache
{
  final static int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
  final static int cacheSize = maxMemory / 8;

  private static LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(cacheSize)
  {
    @Override
    protected int sizeOf(String key, Bitmap bitmap)
    {
      // Entries are weighed in kilobytes, the same unit as cacheSize.
      return bitmap.getByteCount() / 1024;
    }
  };

  public static void add(String key, Bitmap image)
  {
    if (BitmapCache.get(key) == null)
      imageCache.put(key, image);
  }

  public static Bitmap get(String key)
  {
    return imageCache.get(key);
  }

  public static void expire(String key)
  {
    imageCache.remove(key);
  }
}
