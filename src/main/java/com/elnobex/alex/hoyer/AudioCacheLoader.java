/*
 * Runs on IntentService's worker thread, one request at a time. A map is registered only after a
 * full read succeeds, so a failed load registers nothing.
 */
package com.elnobex.alex.hoyer;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map registered under that name, and answers LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, filename);
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.sendAnswer(this, "com.elnobex.alex.hoyer.AudioCacheLoader.broadcast." + result, intent);
    }
}
