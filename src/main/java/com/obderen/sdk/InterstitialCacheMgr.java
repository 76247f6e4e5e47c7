package com.obderen.sdk;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class for managing cached Interstitials based upon size.
 *
 */
class InterstitialCacheMgr {
    private static final String TAG = "com.obderen.sdk";

    /**
     * Holds at most one task per size. Every read or write of the map happens inside a
     * synchronized method.
     */
    private final Map<InterstitialSize, AsyncInterstitialCache> cacheMap = new HashMap<InterstitialSize, AsyncInterstitialCache>();

    /**
     * Loads an Interstitial into the cache based on provided Config and the InterstitialSize.
     * 
     * This method is Async. 
     * 
     * @param context
     * @param interstitialSize - interstitial size to cache
     */
    public synchronized void cacheInterstitial(Context context, InterstitialSize interstitialSize) {
        ObderenLogger.i(TAG, String.format("Caching interstitial for size w=%d h=%d",
                                                                                  interstitialSize.getWidth(),
                                                                                  interstitialSize.getHeight()));
        // Without a connection nothing is scheduled, and any existing entry for this size is left
        // untouched.
        if(!ConnectionManager.isActiveConnection(context)) {
            ObderenLogger.d(TAG, "No internet connection to cache an interstitial");
        } else {
            MarkupCache interstitialCache = new MarkupCache();
            
            AsyncInterstitialCache async = new AsyncInterstitialCache(interstitialCache,
                    ConfigFactory.createGetAdsConfig(context, interstitialSize.getAdTypeId()));

            // The old task is cancelled and its markup cleared before the new task takes its
            // place, so the map keeps a single task per size.
            if(cacheMap.containsKey(interstitialSize)) {
                // clear the cached item if it exists
                clearCacheForSize(interstitialSize);
            }
            
            // An AsyncTask runs only once and must be started from the main thread. That is why a
            // fresh task is built on every call.
            async.execute();
            cacheMap.put(interstitialSize, async);
        }
    }


    /**
     * Returns intersititial cached data
     * 
     * @param context
     * @param interstitialSize
     * @return the cached markup with its size, or null if nothing is cached
     */
    public Tuple<String, InterstitialSize> getCache(Context context, InterstitialSize interstitialSize) {
        // first check to see if the cache contains the specified size
        Tuple<String, InterstitialSize> cacheItem = null;
        // Only the map size is checked, so tasks still loading or holding expired markup count as
        // a non-empty cache. Callers must use the size in the returned tuple, because the best fit
        // may differ from the size requested.
        if(isCacheEmpty()) {
            // nothing in the cache!
            return null;
        }
        
        String localCacheItem = getCacheForSize(interstitialSize);
        if(localCacheItem != null) {
            cacheItem = new Tuple<String, InterstitialSize>(localCacheItem, interstitialSize);
        } else {
            // we don't have a cached item for the requested size, return the best fit one
            cacheItem = getBestFitInterstitialCache(context);
        }
        return cacheItem;
    }

    /**
     * Get the best fit interstitial size available for the specified context. Essentially, returns the largest possible one within the 
     * device's screen size constraints.
     * 
     * @param context
     * @return The cached markup and InterstitialSize that is the best fit for the current device + given context. Null if no cache is available.
     */
    private synchronized Tuple<String, InterstitialSize> getBestFitInterstitialCache(Context context) {
        // returns the best fit for the specified context based upon screen size
        Tuple<String, InterstitialSize> cachedInterstitial = null;

        // Sizes come widest first, so the first cached size that fits the screen is the widest one
        // that fits. If none fits, the loop keeps overwriting the result and returns the narrowest
        // cached size.
        List<InterstitialSize> sortedCacheSizes = getSortedCacheSizes();
        for(InterstitialSize is : sortedCacheSizes) {
            String localCache = getCacheForSize(is);
            if(localCache != null) {
                cachedInterstitial = new Tuple<String, InterstitialSize>(localCache, is);
                if(isInterstitialSizeInScreenRange(context, is)) {
                    // the current interstitial size is in range of the screen, mark it and exit the for loop
                    ObderenLogger.d(TAG, String.format("Interstitial size (%s) is in screen range.", is));
                    break;
                }
                // continue looping over the sorted sizes to find a better possibility
            }
        }

        if(cachedInterstitial != null) {
            ObderenLogger.d(TAG, String.format("Returning interstitial size (%s) as best fit.", cachedInterstitial.y));
        }
        return cachedInterstitial;
    }

    /** 
     * Returns cached markup for the given size.
     * @param interstitialSize
     * @return cached markup, or null if nothing is cached, loading has not finished or the cache has expired
     */
    private synchronized String getCacheForSize(InterstitialSize interstitialSize) {
        String cacheItem = null;
        if(!cacheMap.containsKey(interstitialSize)) {
            // return a null cacheItem
            cacheItem = null;
        } else {
            AsyncInterstitialCache asyncInterstitialCache = cacheMap.get(interstitialSize);
            // Tasks still pending or running yield null rather than partial markup.
            if(asyncInterstitialCache.getStatus() == AsyncTask.Status.FINISHED) {
                // return the cache item, or null if it's expired
                try {
                    cacheItem = asyncInterstitialCache.getMarkupCache().getMarkup();
                } catch (ExpiredCacheException e) {
                    ObderenLogger.w(TAG, String.format("Cache for interstitial (w=%d h=%d) has expired",
                                                    interstitialSize.getWidth(),
                                                    interstitialSize.getHeight()));
                    cacheItem = null;
                }
            }
        }

        return cacheItem;
    }

    /**
     * Gets whether the passed in InterstitialSize will fit on the screen.
     * @param context
     * @param interstitialSize
     * @return true if it will fit on the current screen
     */
    private static boolean isInterstitialSizeInScreenRange(Context context, InterstitialSize interstitialSize) {
        Point p = DrawingUtils.getScreenSize(context);
        ObderenLogger.d(TAG, String.format("Screen size: Width=%d Height=%d", p.x, p.y));
        // The bounds are inclusive and use the default display in its current orientation. For
        // example, 320x480 fits a 320x480 portrait screen but not the same screen in landscape.
        return (interstitialSize.getWidth() <= p.x && interstitialSize.getHeight() <= p.y);
    }

    /**
     * Returns all InterstitialSizes sorted by width from largest to smallest width.
     * @return List of sorted InterstitialSize(sz)
     */
    private List<InterstitialSize> getSortedCacheSizes() {
        // This sorts every known size, not only the cached ones; the caller skips sizes with no
        // markup. The widths are all distinct, so the order is fully defined.
        List<InterstitialSize> interstitialCacheSizes = new ArrayList<InterstitialSize>();
        interstitialCacheSizes.addAll(InterstitialSize.ALL_SIZES);
        Collections.sort(interstitialCacheSizes, 
                         new Comparator<InterstitialSize>() {
            @Override
            public int compare(InterstitialSize lhs, InterstitialSize rhs) {
                return lhs.getWidth() > rhs.getWidth() ? -1 : (lhs.getWidth() < rhs.getWidth() ) ? 1 : 0;
            }
        }
        );
        return interstitialCacheSizes;
    }


    private synchronized boolean isCacheEmpty() {
        return cacheMap.size() == 0;
    }


    /**
     * Clear cache for entire map 
     * @pre cache must be initialized, but does not have to be loaded
     * @post cache is empty and no longer in a loaded state.
     */

    public synchronized void clearCache() {
        // Removing through the iterator avoids a ConcurrentModificationException while the map is
        // walked.
        Iterator<Map.Entry<InterstitialSize, AsyncInterstitialCache>> itr = cacheMap.entrySet().iterator();
        while(itr.hasNext()) {
            AsyncInterstitialCache cacheItem = itr.next().getValue();
            finalizeCacheItem(cacheItem);
            itr.remove();
        }
    }

    /**
     * Clears the cache for the specified size if it exists.
     * @param interstitialSize
     */
    public synchronized void clearCacheForSize(InterstitialSize interstitialSize) {
        if(cacheMap.containsKey(interstitialSize)) {
            finalizeCacheItem(cacheMap.get(interstitialSize));
            cacheMap.remove(interstitialSize);
        }
    }

    /**
     * Finalize a cache item by cancelling it and then clearing it.
     * @param cacheItem
     */
    private void finalizeCacheItem(AsyncInterstitialCache cacheItem) {
        // cancel the request if necessary
        if(cacheItem.getStatus() != AsyncTask.Status.FINISHED) {
            // A finished task is not cancelled, but its markup is cleared in either case.
            cacheItem.cancel(true);
        }

        // clear the markup cache
        cacheItem.getMarkupCache().clear();
    }
    
    /**
     * x holds the markup and y the size it was cached for. This is an inner class, so each
     * instance is tied to a manager.
     */
    public class Tuple<X, Y> { 
        public final X x; 
        public final Y y; 
        public Tuple(X x, Y y) { 
          this.x = x; 
          this.y = y; 
        } 
      } 
}
