/*
 * Handles one FILENAME request at a time on IntentService's worker thread, saving the in-memory
 * map that AudioCacheService registered under that name. sendAnswer is also used by
 * AudioCacheLoader and AudioCacheUpdater, and buildNotification by AudioCacheUpdater, so these
 * services answer in one form and show one notification.
 */
package com.elnobex.alex.hoyer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * answers SAVED or ERROR with the request's extras. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs once per service instance, so the notification is posted before the first
        // request and lasts until the service stops after its queue empties.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no registered map there is nothing to write, so the file is left untouched and
        // ERROR is sent.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sendAnswer(this, "com.elnobex.alex.hoyer.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * The notification of a cache service in the foreground, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        // The ongoing flag keeps the notification from being swiped away while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .build();
    }

    /**
     * Sends a local broadcast of the action that carries the request's extras.
     */
    static void sendAnswer(Context context, String action, Intent request) {
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, FILENAME included, so a receiver can tell
        // which file the answer is for.
        answer.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
    }
}
