/*
 * Lets a bound client such as Audio271328 query cache entries by URL and start downloads and
 * deletes. StatusListener is its one channel back for state changes.
 */
package com.elnobex.alex.hoyer;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService.
 */
public interface CacheControl {
    interface StatusListener {
        void onItemStateChanged(String url, CacheItem.ItemState state);
    }

    boolean queueDownload(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String url);

    boolean isCached(String url);

    String getPath(String url);

    boolean hasItem(String url);

    CacheItem getItem(String url);

    void setItemFlag(String url, boolean newValue);

    void setItemState(String url, CacheItem.ItemState newValue);

    void updateProgress(String url, int progressInt);

    /**
     * The bound client's listener, told of every item state change; null removes it.
     */
    void setStatusListener(StatusListener listener);
}
