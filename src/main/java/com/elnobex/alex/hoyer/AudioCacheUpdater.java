/*
 * Records a finished download on IntentService's worker thread. It prefers the map
 * AudioCacheService has registered, so memory and file agree. With none registered, it works on a
 * map read from the file, then writes that map back whole.
 */
package com.elnobex.alex.hoyer;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (in its
 * registered map where there is one), and answers SAVED or ERROR with the request's extras. It is
 * started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped with no answer.
        if (!"com.elnobex.alex.hoyer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elnobex.alex.hoyer.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // a cache file not yet written starts empty
                }
            }
            // A missing PATH becomes "". KEY must be non-null, since the map's entries are keyed
            // in a ConcurrentHashMap.
            map.setPath(key, intent.getStringExtra("com.elnobex.alex.hoyer.extra.PATH"));
            map.setFlag(key, true);
            // Saving rewrites every entry of the map, not just this one.
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.sendAnswer(this, "com.elnobex.alex.hoyer.AudioCacheUpdater.broadcast." + result, intent);
    }
}
