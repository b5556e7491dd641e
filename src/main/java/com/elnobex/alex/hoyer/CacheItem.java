/*
 * downloaded and path are saved to the cache file; state and progress live only in memory.
 */
package com.elnobex.alex.hoyer;

/**
 * One URL's entry in an AudioCacheMap.
 */
public final class CacheItem {
    public enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    boolean downloaded;
    ItemState state = ItemState.READY;
    String path = "";
    int progress;

    /**
     * A new item on each call, so a caller that changes it alters no shared item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
