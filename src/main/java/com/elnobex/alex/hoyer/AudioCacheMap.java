/*
 * Keeps one CacheItem per URL in memory and writes the URL, flag and path of each to a private
 * file. State and progress live only in memory and come back from load as READY or DOWNLOADED.
 * Reads through getItem never add entries, while the setters create an entry on first use.
 * statusListener hears only state changes, and deleteListener hears about files that mergeFrom
 * removes.
 */
package com.elnobex.alex.hoyer;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: url -> CacheItem. Its file holds the item count, then each item's URL,
 * downloaded flag and path.
 */
public final class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    /**
     * A shared map with no delete listener, starting with no items.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder downloads go to; AudioCacheService sets it inside the app's files.
     */
    static String directory;

    CacheControl.StatusListener statusListener;
    DeleteListener deleteListener;

    // the savers read it on their own threads
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Null-safe, unlike the setters.
     */
    boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    String getPath(String url) {
        return getItem(url).path;
    }

    CacheItem getItem(String url) {
        CacheItem item = (url != null ? items.get(url) : null);
        // Returns a fresh default item each time (downloaded false, state READY, path ""), so
        // isCached is false and getPath is "" for an unknown or null URL.
        return (item != null ? item : CacheItem.empty());
    }

    private CacheItem item(String url) {
        // Creates the entry on first write. ConcurrentHashMap rejects null keys, so url must not
        // be null here.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    void setFlag(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    void setItemState(String url, CacheItem.ItemState state) {
        CacheItem item = item(url);
        // The listener fires only on a real change, so setting READY on a new item, which is
        // already READY, stays silent.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null)
                statusListener.onItemStateChanged(url, state);
        }
    }

    void setPath(String url, String path) {
        // Null becomes "", because save's writeUTF throws NullPointerException on null.
        item(url).path = (path != null ? path : "");
    }

    void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    String getDirectory() {
        return directory;
    }

    String generatePath(String url) {
        // The hex hash prefix keeps apart two URLs whose guessed names agree: two URLs ending in
        // /track.mp3 become <hash1>-track.mp3 and <hash2>-track.mp3.
        return new File(getDirectory(),
            Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null)).getPath();
    }

    /**
     * Takes the other map's items that this one lacks or holds undownloaded. Where both hold a
     * downloaded file for a URL at two paths, this map's stays and the other's file is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(url);
            // The other map's CacheItem object itself is put, not a copy, so both maps then share
            // it.
            if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                items.put(url, theirs);
            } else if (mine.downloaded && theirs.downloaded && !mine.path.equals(theirs.path)) {
                boolean success = new File(theirs.path).delete();
                if (deleteListener != null)
                    deleteListener.onDeleteResult(url, theirs.path, success);
            }
        }
    }

    /**
     * Reads the named cache file of the app's private files into this map; openFileInput throws
     * FileNotFoundException for a missing file.
     */
    void load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The read order (url, flag, path) must mirror save. A count of zero or less reads no
            // items.
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                boolean downloaded = in.readBoolean();
                setPath(url, in.readUTF());
                setFlag(url, downloaded);
                // State is rebuilt from the flag because it is not stored. A listener set before
                // load hears each change.
                setItemState(url, downloaded ? CacheItem.ItemState.DOWNLOADED : CacheItem.ItemState.READY);
            }
        } finally {
            in.close();
        }
    }

    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the previous file's content.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The copy fixes the count and the entries together, so the count written matches the
            // items that follow even if another thread changes the map meanwhile.
            Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeBoolean(entry.getValue().downloaded);
                out.writeUTF(entry.getValue().path);
            }
        } finally {
            out.close();
        }
    }
}
