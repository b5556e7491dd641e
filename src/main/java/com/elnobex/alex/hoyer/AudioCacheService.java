/*
 * Runs the audio cache as an Android service. It keeps a map of cached audio items for the current
 * cache file, starts downloads through a separate downloader service, and saves or loads maps by
 * starting separate saver and loader services. Those services report back by local broadcast. Four
 * inner receivers, registered in onCreate and unregistered in onDestroy, turn each report into
 * item state changes, bookkeeping of in-flight downloads, saves and loads, and this service's own
 * broadcasts. A static registry maps cache file names to maps and outlives any one instance. While
 * downloads are active the service stays in the foreground; when the count reaches zero it saves
 * the map if it changed and leaves the foreground.
 */
package com.elnobex.alex.hoyer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheControl by delegating item queries and updates to cacheMap. Those methods return
 * neutral defaults once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service
    implements CacheControl
{

    /**
     * Registry shared by every instance and static caller, keyed by non-empty cache file names.
     * putCacheMap creates it lazily as a ConcurrentHashMap, and it stays null until the first put,
     * so getCacheMap checks for null before reading.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Handles the saver's three outcomes. A report counts only when its file name equals
     * savingFile, so a report for an earlier save that a later one has replaced is ignored. Each
     * outcome clears savingFile and then starts any load that was queued meanwhile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioCacheService service = AudioCacheService.this;

            String action = intent.getAction();
            if ("com.elnobex.alex.hoyer.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile))
                {
                    // isDirty compares lastChangeTime against this: the time the save started,
                    // so a change made while it ran still counts as unsaved.
                    service.lastSaveTime = service.saveStartTime;

                    service.broadcastSaved(filename);

                    // Clearing savingFile lets startSave accept this name again. If it stayed set,
                    // the next save of the same file would be dropped as already running.
                    service.savingFile = "";

                    // start a load that was queued while saving
                    if (service.queuedLoadFile != null && service.queuedLoadFile.length() > 0) {
                        service.loadFile(service.queuedLoadFile);
                        // Cleared even when loadFile returned early because that file was already
                        // loading, so the queue holds at most one name and the load is not tried
                        // again.
                        service.queuedLoadFile = "";
                    }
                }
            }
            else if ("com.elnobex.alex.hoyer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile))
                {
                    // Unlike SAVED, this leaves lastSaveTime untouched, so isDirty stays true and
                    // the next saveIfChanged writes the map again.
                    service.broadcastCancelled(filename);

                    service.savingFile = "";

                    // start a load that was queued while saving
                    if (service.queuedLoadFile != null && service.queuedLoadFile.length() > 0) {
                        service.loadFile(service.queuedLoadFile);
                        service.queuedLoadFile = "";
                    }
                }
            }
            else if ("com.elnobex.alex.hoyer.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile))
                {
                    // The saver's error is passed on as the generic error, with an empty FILE
                    // extra rather than the file name.
                    service.broadcastError();

                    service.savingFile = "";

                    // start a load that was queued while saving
                    if (service.queuedLoadFile != null && service.queuedLoadFile.length() > 0) {
                        service.loadFile(service.queuedLoadFile);
                        service.queuedLoadFile = "";
                    }
                }
            }
        }

    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * This helper and the other broadcast helpers send their intents in the default category on
     * the in-process local bus. A receiver must register a filter with that category and the
     * matching action to get them.
     */
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.alex.hoyer.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.alex.hoyer.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once the downloader reports that it has started, carrying the source URL and the local
     * target path.
     */
    private void broadcastDownloading(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.alex.hoyer.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", url);
        intent.putExtra("com.elnobex.alex.hoyer.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from the downloader receiver and the updater receiver, and from any caller in the
     * package.
     */
    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.alex.hoyer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", url);
        intent.putExtra("com.elnobex.alex.hoyer.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the map's delete listener and by the asynchronous delete in deleteCached, so
     * listeners get the same event from either path.
     */
    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.alex.hoyer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", url);
        intent.putExtra("com.elnobex.alex.hoyer.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.alex.hoyer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.alex.hoyer.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.alex.hoyer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.alex.hoyer.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError and the downloader's error path. Listeners tell
     * them apart by the ERROR_MESSAGE extra, which only this helper and the downloader path set,
     * and by the FILE extra, which here holds whatever name or URL the caller passes.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.alex.hoyer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.alex.hoyer.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elnobex.alex.hoyer.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE extra and no message. It is used for save, load and
     * download failures alike.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.elnobex.alex.hoyer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnobex.alex.hoyer.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves whatever map is current under the given name, even when that name differs from
     * currentFile.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Starts the saver for one map. An empty name or null map is ignored, and so is a second
     * request for the name already being saved. savingFile is the only guard, so a save under a
     * different name replaces the tracked one, and the earlier save's report is then ignored by
     * the saver receiver.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() == 0 || map == null)
            return;

        if (filename.equals(savingFile)) // already saving it
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registering the map under the file name before the saver starts means
        // getCacheMap(filename) returns this exact map from then on.
        putCacheMap(filename, map);
        intent.putExtra("com.elnobex.alex.hoyer.extra.FILENAME", filename);
        savingFile = filename;
        // On success this stamp becomes lastSaveTime. For example, a save starting at 1000 with an
        // item change at 1500 and completion at 2000 leaves lastSaveTime 1000 and lastChangeTime
        // 1500, so isDirty stays true.
        saveStartTime = System.currentTimeMillis();

        // From API 26 a service that may be started while the app is in the background must be
        // started this way, and the started service must then call startForeground itself.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader with an ordinary startService. The loadingFile guard drops a duplicate
     * load of the same name, and the loader receiver's handlers reset loadingFile when the reports
     * come in.
     */
    final void loadFile(String filename)
    {
        if (filename == null || filename.length() == 0)
            return;

        if (filename.equals(loadingFile)) // already loading it
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elnobex.alex.hoyer.extra.FILENAME", filename);
        loadingFile = filename;

        startService(intent);

        // A load of the queued name has now started, so the queue entry is dropped.
        if (filename.equals(queuedLoadFile))
            queuedLoadFile = "";
    }

    // makes the named cache file the current one; an unknown file gets a new map and is loaded
    final void setCurrentFile(String filename, boolean mergeCurrent)
    {
        // A map already registered under this name is reused. It takes over this service's
        // listeners and, when mergeCurrent is set, absorbs the entries of the map in use now.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The new map starts empty and becomes current at once, before the loader has filled
            // it.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            // Registering it here means a later setCurrentFile for this name, such as the one made
            // on LOADED, takes the else branch instead of loading again.
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from merging into itself, which happens when the
            // LOADED handler calls this for the file that is already current.
            if (mergeCurrent && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // currentFile changes even though the load may only just have started, so downloads begun
        // from now on are tagged with this name.
        currentFile = filename;
    }

    /**
     * URLs with a download in flight. The set is created on the first add and set back to null
     * whenever it empties, so every reader checks for null first.
     */
    private Set<String> downloadingUrls;

    /**
     * False for a null URL or when nothing is in flight.
     */
    final boolean isDownloading(String url)
    {
        return (downloadingUrls != null && url != null ? downloadingUrls.contains(url) : false);
    }

    private void addDownloading(String url) {
        if (downloadingUrls == null)
            downloadingUrls = new ArraySet<>();
        downloadingUrls.add(url);
    }

    /**
     * Optional outside listener. It is called after the STATUS_CHANGE broadcast for each item
     * state change in the current map.
     */
    private CacheControl.StatusListener listener;

    public final void setStatusListener(CacheControl.StatusListener listener)
    {
        this.listener = listener;
    }

    /**
     * Name of the cache file whose map is current; empty until setCurrentFile names one. Save and
     * load requests that come without a name fall back to it.
     */
    String currentFile = "";

    /**
     * Name of the save in flight, or empty. It starts null and is set to empty in onCreate and
     * onDestroy.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty. Like savingFile, it starts null and is set to empty in
     * onCreate and onDestroy.
     */
    private String loadingFile;
    /**
     * A load deferred until the running save finishes. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR.
     */
    private String queuedLoadFile = "";

    /**
     * Wall-clock milliseconds. isDirty compares lastChangeTime with lastSaveTime, and both start
     * at 0, so the cache counts as clean until the first item change.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;

    /**
     * Downloads started by download() and not yet settled. Each decrement is clamped at 0, and
     * reaching 0 triggers saveIfChanged and ends foreground mode.
     */
    private int activeDownloads;
    /**
     * Installed on every map that becomes current. It turns the map's delete results into DELETED,
     * or into an ERROR whose localized message names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String url, String path, boolean success) {
            if (success)
                broadcastDeleted(url, path);
            else
                broadcastErrorMessage(url, AudioCacheService.this.getString(
                    R.string.unable_to_delete_file, path
                ));
        }
    };
    /**
     * The current map. The field initializer builds it without the status listener, which onCreate
     * attaches, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Every item state change in the current map marks the cache dirty. It then broadcasts
     * STATUS_CHANGE with the state's enum name and the URL, and finally calls the outside
     * listener.
     */
    private CacheControl.StatusListener statusListener = new CacheControl.StatusListener() {
        @Override
        public void onItemStateChanged(String url, CacheItem.ItemState state) {
            // an item's state has changed
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.elnobex.alex.hoyer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elnobex.alex.hoyer.extra.STATUS", state.name());
            intent.putExtra("com.elnobex.alex.hoyer.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onItemStateChanged(url, state);
        }
    };

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles loader reports. A plain LOADED makes the loaded file current and merges in the map
     * in use. A LOADED flagged merge-and-delete folds a side file's map into the current one,
     * deletes that file and records it as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioCacheService service = AudioCacheService.this;

            String action = intent.getAction();
            if ("com.elnobex.alex.hoyer.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mainFileMissing = false;
                    // Merge-and-delete applies only to a file other than currentFile, and only
                    // when a map is registered under its name.
                    if (intent.getBooleanExtra("com.elnobex.alex.hoyer.extra.MERGE_AND_DELETE", false))
                    {
                        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFile))
                        {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null)
                            {
                                map.deleteListener = service.mapListener;
                                map.statusListener = service.statusListener;
                                // The side file's map absorbs the current entries, becomes the
                                // current map and is registered under currentFile. Its
                                // registration under the side name is removed further down.
                                if (map != service.cacheMap && service.cacheMap != null)
                                    map.mergeFrom(service.cacheMap);
                                service.cacheMap = map;
                                putCacheMap(service.currentFile, service.cacheMap);

                                // The side file lives in the app's private files directory. It is
                                // deleted on a background task, and the task's result is ignored.
                                File file = service.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    DeleteFileTask task =
                                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                            @Override
                                            public void onFinished(boolean success)
                                            {
                                                // result is not needed
                                            }
                                        });
                                    task.execute(path);
                                }
                                // Recorded in preferences right away, so wasNotFound reports the
                                // file as gone even while the delete task may still be running.
                                markNotFound(service, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                // Set only after a successful merge. It triggers the dirty mark
                                // and the LOADED broadcast below, so the next saveIfChanged saves
                                // the merged map.
                                mainFileMissing = true;
                            }
                        }
                    }
                    else
                    {
                        // A LOADED for a name that is no longer current is ignored, so a file
                        // switch made while loading takes precedence.
                        if (filename.equals(service.currentFile))
                        {
                            // setCurrentFile finds the registered map and merges in the map that
                            // was current before. The merge is skipped when the two are the same
                            // object.
                            service.setCurrentFile(filename, true);

                            if (filename.equals(service.queuedLoadFile))
                                service.queuedLoadFile = "";

                            // Marked as changed so the next saveIfChanged writes the loaded and
                            // merged result back.
                            service.lastChangeTime = System.currentTimeMillis();

                            service.broadcastLoaded(filename);

                            service.loadingFile = "";
                        }
                    }

                    if (mainFileMissing)
                    {
                        service.lastChangeTime = System.currentTimeMillis();
                        service.broadcastLoaded(filename);
                    }
                }
            }
            else if ("com.elnobex.alex.hoyer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile))
                {
                    service.broadcastCancelled(filename);

                    service.loadingFile = "";
                }
            }
            else if ("com.elnobex.alex.hoyer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FILENAME");

                // For a merge-and-delete side file, a missing file is only recorded. No error is
                // broadcast and loadingFile is left as it is.
                if (intent.getBooleanExtra(
                    "com.elnobex.alex.hoyer.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(service, filename);
                    return;
                }

                if (filename != null && filename.equals(service.loadingFile))
                {
                    service.broadcastError();

                    service.loadingFile = "";
                }
            }
            else if ("com.elnobex.alex.hoyer.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FILENAME");

                // Errors for merge-and-delete side files are dropped without any broadcast.
                if (intent.getBooleanExtra(
                    "com.elnobex.alex.hoyer.extra.MERGE_AND_DELETE", false))
                    return;

                if (filename != null && filename.equals(service.loadingFile))
                {
                    service.broadcastError();

                    service.loadingFile = "";
                }
            }
        }

    }

    /**
     * Writes to the static registry. Empty names are ignored, the registry is created lazily, and
     * a null map removes the entry, since ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0)
            return;

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, for any name before the first put, and for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Reads the flag that markNotFound writes to the private preferences file, and returns false
     * when there is no entry. The name must not be null, since length() is called on it.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Writes notfound_ plus the name as true. apply() persists asynchronously, but the in-memory
     * preferences change at once, so an immediate wasNotFound already sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles downloader reports. An event is applied to the current map when the download was
     * tagged with currentFile or the map already has the URL. A DOWNLOADED event for another cache
     * file is also handed to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioCacheService service = AudioCacheService.this;

            String action = intent.getAction();

            // Each download is tagged with the cache file that was current when it began. If the
            // user has switched files since then, this is false.
            String cacheFilename =
                intent.getStringExtra("com.elnobex.alex.hoyer.extra.AUDIO_CACHE_FILENAME");
            boolean currentCacheFile =
                (cacheFilename != null && cacheFilename.equals(service.currentFile));

            if ("com.elnobex.alex.hoyer.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCacheFile || service.cacheMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.elnobex.alex.hoyer.extra.TO_PATH");

                        // an item in the current cache has started downloading
                        service.cacheMap.setItemState(url, CacheItem.ItemState.DOWNLOADING);
                        // download() already added this URL; adding it again has no effect because
                        // the set ignores duplicates.
                        service.addDownloading(url);

                        service.broadcastDownloading(url, path);
                    }
                }
            }
            if ("com.elnobex.alex.hoyer.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCacheFile || service.cacheMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.elnobex.alex.hoyer.extra.TO_PATH");

                        // an item in the current cache has been downloaded
                        service.cacheMap.setFlag(url, true);
                        service.cacheMap.setItemState(url, CacheItem.ItemState.DOWNLOADED);

                        // The caller's PendingIntent fires once the file is in place. A
                        // PendingIntent that has since been cancelled is silently skipped.
                        if (intent.getBooleanExtra("com.elnobex.alex.hoyer.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.elnobex.alex.hoyer.extra.AUTOPLAY_INTENT"
                            );
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // True when the download was neither tagged with currentFile nor tracked
                        // in downloadingUrls; the counter is then left alone. It must be computed
                        // before the URL is removed below, or isDownloading would always be false.
                        // Tagged current gives false and a decrement, untagged but tracked gives
                        // false, and untagged and untracked gives true.
                        boolean alreadyDecrementedDownloads = !(currentCacheFile || service.isDownloading(url));

                        if (service.downloadingUrls != null)
                        {
                            service.downloadingUrls.remove(url);
                            if (service.downloadingUrls.isEmpty())
                                service.downloadingUrls = null;
                        }

                        service.broadcastDownloaded(url, path);

                        // When the last active download settles, the count is clamped to 0 so that
                        // stray reports cannot drive it negative. The map is saved if dirty, and
                        // the service leaves the foreground, removing the progress notification.
                        if (!alreadyDecrementedDownloads) {
                            service.activeDownloads--;
                            if (service.activeDownloads <= 0)
                            {
                                service.activeDownloads = 0;
                                service.saveIfChanged();
                                service.stopForeground(true);
                            }
                        }
                    }

                    // The updater's SAVED, CANCELLED and ERROR broadcasts are handled by
                    // AudioCacheUpdaterReceiver, which settles the in-flight bookkeeping for this
                    // URL.
                    if (!currentCacheFile) {
                        String path = intent.getStringExtra("com.elnobex.alex.hoyer.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 &&
                            url != null && url.length() > 0 &&
                            path != null && path.length() > 0)
                        {
                            // let the updater record the download in the cache file it belongs to
                            Intent updateIntent = new Intent(
                                "com.elnobex.alex.hoyer.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                service.getApplicationContext(), AudioCacheUpdater.class
                            );
                            // All of the downloader's extras are copied first, including the
                            // autoplay flag and PendingIntent, so the updater receiver can fire
                            // autoplay. The three named extras are then set explicitly.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.elnobex.alex.hoyer.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.elnobex.alex.hoyer.extra.KEY", url);
                            updateIntent.putExtra("com.elnobex.alex.hoyer.extra.PATH", path);

                            ContextCompat.startForegroundService(service, updateIntent);
                        }
                    }
                }
            }
            else if ("com.elnobex.alex.hoyer.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCacheFile || service.cacheMap.hasItem(url)) {
                        // an item in the current cache has had a progress update
                        long progress = intent.getLongExtra(
                            "com.elnobex.alex.hoyer.extra.PROGRESS_BYTES", 0
                        );
                        long total = intent.getLongExtra(
                            "com.elnobex.alex.hoyer.extra.TOTAL_BYTES", 0
                        );
                        String path = intent.getStringExtra("com.elnobex.alex.hoyer.extra.TO_PATH");

                        // Only the last path segment is shown. For example, /files/audio/a.mp3
                        // gives a.mp3, and a path with no slash or backslash is used whole.
                        String filename = "";
                        if (path != null) {
                            int n = path.lastIndexOf('/');
                            if (n < 0)
                                n = path.lastIndexOf('\\');
                            filename = (n >= 0 ? path.substring(n + 1) : path);
                        }

                        // The shared builder is reused with the same id as the foreground
                        // notification, so each update replaces that notification in place. The
                        // total and progress bytes become setProgress's max and current values.
                        Notification notification = service.getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                        service.notificationManager.notify(
                            R.id.audio_download_notification, notification
                        );
                    }
                }
            }
            else if ("com.elnobex.alex.hoyer.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCacheFile || service.cacheMap.hasItem(url)) {
                        // an item in the current cache has been cancelled
                        service.cacheMap.setItemState(url, CacheItem.ItemState.CANCELLED);

                        // As in the DOWNLOADED branch, the counter is settled only for downloads
                        // tagged current or still tracked.
                        if (currentCacheFile || service.isDownloading(url)) {
                            if (service.downloadingUrls != null)
                            {
                                service.downloadingUrls.remove(url);
                                if (service.downloadingUrls.isEmpty())
                                    service.downloadingUrls = null;
                            }

                            service.activeDownloads--;
                            if (service.activeDownloads <= 0)
                            {
                                service.activeDownloads = 0;
                                service.saveIfChanged();
                                service.stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.elnobex.alex.hoyer.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCacheFile || service.cacheMap.hasItem(url)) {
                        // an item in the current cache has suffered an error
                        service.cacheMap.setItemState(url, CacheItem.ItemState.ERROR);

                        String message =
                            intent.getStringExtra("com.elnobex.alex.hoyer.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on as it is, without a FILE
                        // extra; without one, the generic error goes out instead.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.elnobex.alex.hoyer.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.elnobex.alex.hoyer.extra.ERROR_MESSAGE", message);
                            service.localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            service.broadcastError();
                        }

                        if (currentCacheFile || service.isDownloading(url)) {
                            if (service.downloadingUrls != null)
                            {
                                service.downloadingUrls.remove(url);
                                if (service.downloadingUrls.isEmpty())
                                    service.downloadingUrls = null;
                            }

                            service.activeDownloads--;
                            if (service.activeDownloads <= 0)
                            {
                                service.activeDownloads = 0;
                                service.saveIfChanged();
                                service.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles the updater's reports for downloads handed on by FileDownloaderReceiver. Only URLs
     * still tracked in downloadingUrls touch the counter. The downloader receiver has already
     * removed any URL it settled, so that download is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            AudioCacheService service = AudioCacheService.this;

            String action = intent.getAction();
            if ("com.elnobex.alex.hoyer.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String url = intent.getStringExtra("com.elnobex.alex.hoyer.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.elnobex.alex.hoyer.extra.PATH");

                    // Autoplay is fired here for downloads whose extras were copied into the
                    // updater intent.
                    if (intent.getBooleanExtra("com.elnobex.alex.hoyer.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.elnobex.alex.hoyer.extra.AUTOPLAY_INTENT"
                        );
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // A SAVED report announces DOWNLOADED either way; only a URL that is still
                    // tracked also settles the counter.
                    if (service.isDownloading(url))
                    {
                        if (service.downloadingUrls != null)
                        {
                            service.downloadingUrls.remove(url);
                            if (service.downloadingUrls.isEmpty())
                                service.downloadingUrls = null;
                        }

                        service.broadcastDownloaded(url, path);

                        service.activeDownloads--;
                        if (service.activeDownloads <= 0)
                        {
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            service.stopForeground(true);
                        }
                    }
                    else
                        service.broadcastDownloaded(url, path);
                }
            }
            else if ("com.elnobex.alex.hoyer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.elnobex.alex.hoyer.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (service.isDownloading(url))
                    {
                        if (service.downloadingUrls != null)
                        {
                            service.downloadingUrls.remove(url);
                            if (service.downloadingUrls.isEmpty())
                                service.downloadingUrls = null;
                        }

                        service.activeDownloads--;
                        if (service.activeDownloads <= 0)
                        {
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            service.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elnobex.alex.hoyer.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.elnobex.alex.hoyer.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (service.isDownloading(url))
                    {
                        if (service.downloadingUrls != null)
                        {
                            service.downloadingUrls.remove(url);
                            if (service.downloadingUrls.isEmpty())
                                service.downloadingUrls = null;
                        }

                        service.activeDownloads--;
                        if (service.activeDownloads <= 0)
                        {
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            service.stopForeground(true);
                        }
                    }
                }
            }
        }

    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Starts a download without overwrite or autoplay.
     */
    public final boolean queueDownload(String url)
    {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already downloading, is already cached with its file present,
     * or a download was started. Returns false for a null or empty URL, a null cacheMap, or no
     * connectivity. Starting a download counts it, enters the foreground, marks the item QUEUED,
     * assigns a generated path and hands the job to FileDownloader.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay,
        PendingIntent autoplayIntent)
    {
        if (isDownloading(url))
            return true;

        if (cacheMap != null && url != null && url.length() > 0) {
            if (!overwrite && cacheMap.isCached(url)) {
                // item is already cached, so don't download again
                String path = cacheMap.getPath(url);
                // A cached entry whose file has vanished falls through and is downloaded again.
                if ((new File(path)).exists())
                {
                    cacheMap.setItemState(url, CacheItem.ItemState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.elnobex.alex.hoyer.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", url);
                    intent.putExtra("com.elnobex.alex.hoyer.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Checked before anything is counted, so being offline leaves no counter or foreground
            // state to undo.
            if (!ConnectivityChecker.isConnected()) {
                return false;
            }

            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

            // Each started download adds one here; the receivers subtract one per settled download
            // and leave the foreground at zero.
            activeDownloads++;

            startForeground(R.id.audio_download_notification, notification);

            cacheMap.setItemState(url, CacheItem.ItemState.QUEUED);

            (new File(cacheMap.getDirectory())).mkdirs();

            // The path is generated and stored in the map before the job starts, so getPath
            // returns the target even while the download is running.
            String localFilename = cacheMap.generatePath(url);
            cacheMap.setPath(url, localFilename);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", url);
            intent.putExtra("com.elnobex.alex.hoyer.extra.TO_PATH", cacheMap.getPath(url));
            intent.putExtra("com.elnobex.alex.hoyer.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.elnobex.alex.hoyer.extra.AUTOPLAY", autoplay);
            // The tag lets the receivers tell whether the download still belongs to the current
            // map when its reports arrive.
            intent.putExtra("com.elnobex.alex.hoyer.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.elnobex.alex.hoyer.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.elnobex.alex.hoyer.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always receives false here. The overwrite argument only decides
            // whether an already cached item is skipped above.
            intent.putExtra("com.elnobex.alex.hoyer.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.elnobex.alex.hoyer.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            startService(intent);

            // The URL is tracked after the service starts. The DOWNLOADING report adds it again
            // with no effect.
            addDownloading(url);

            return true;
        }

        return false;
    }

    /**
     * Returns true whenever the URL is cached in the current map and the device is connected, even
     * when no path is stored; otherwise false. A file that is already missing is settled at once,
     * and an existing one is deleted asynchronously.
     */
    public final boolean deleteCached(final String url)
    {
        if (cacheMap != null && url != null && url.length() > 0 &&
            ConnectivityChecker.isConnected() && cacheMap.isCached(url))
        {
            final String path = cacheMap.getPath(url);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists())
                {
                    // The flag and state change only after a successful asynchronous delete; a
                    // failure is reported with the path. The map is kept, as onDestroy clears
                    // cacheMap while the delete may still run.
                    final AudioCacheMap map = cacheMap;
                    DeleteFileTask task =
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public void onFinished(boolean success)
                            {
                                if (success)
                                {
                                    map.setFlag(url, false);
                                    map.setItemState(url, CacheItem.ItemState.READY);

                                    broadcastDeleted(url, path);
                                }
                                else
                                    broadcastErrorMessage(url, getString(
                                        R.string.unable_to_delete_file, path
                                    ));
                            }
                        });
                    task.execute(path);

                    return true;
                }
                else
                {
                    // The file is already gone, so the flag is cleared and the item marked READY
                    // without a DELETED broadcast.
                    cacheMap.setFlag(url, false);
                    cacheMap.setItemState(url, CacheItem.ItemState.READY);

                    return true;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * For example, lastChangeTime 1500 against lastSaveTime 1000 is dirty, while both at 0 at
     * start is clean.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFile; when currentFile is empty, startSave ignores the call.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            saveCache(currentFile);
        }
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once and reused. Its "audio_cache" channel is created in onCreate on API 26 and later.
     * Because the builder is mutable, each progress update overwrites the previous text and
     * progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setOnlyAlertOnce(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The CacheControl accessors from here on delegate to cacheMap and return a neutral value once
     * onDestroy has set it to null.
     */
    public final boolean isCached(String url)
    {
        if (cacheMap != null)
            return cacheMap.isCached(url);

        return false;
    }

    public final String getPath(String url)
    {
        if (cacheMap != null)
            return cacheMap.getPath(url);

        return "";
    }

    public final boolean hasItem(String url)
    {
        if (cacheMap != null)
            return cacheMap.hasItem(url);

        return false;
    }

    public final CacheItem getItem(String url)
    {
        if (cacheMap != null)
            return cacheMap.getItem(url);

        // Callers get an empty item rather than null when there is no map.
        return CacheItem.empty();
    }

    public final void setItemFlag(String url, boolean newValue)
    {
        if (cacheMap != null)
            cacheMap.setFlag(url, newValue);
    }

    public final void setItemState(String url, CacheItem.ItemState newValue)
    {
        if (cacheMap != null)
            cacheMap.setItemState(url, newValue);
    }

    public final void updateProgress(String url, int progressInt)
    {
        if (cacheMap != null)
            cacheMap.setProgress(url, progressInt);
    }

    /**
     * Returns a new ServiceBinder wrapping this service on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // returning true causes onRebind to be called instead of onBind next time
        return true;
    }

    /**
     * Sets static state that other classes read: ConnectivityChecker's context and AudioCacheMap's
     * directory under the app's files directory. It then creates the low-importance notification
     * channel, makes sure a usable map has the status listener, and registers the four receivers.
     * Each receiver is registered only while its field is null, so registration is not repeated
     * while it is set.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The map may have been set to null by onDestroy, or may be the shared EMPTY instance.
        // Either way a fresh map replaces it, so the listener is never attached to EMPTY.
        if  (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnobex.alex.hoyer.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.elnobex.alex.hoyer.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.elnobex.alex.hoyer.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.elnobex.alex.hoyer.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.alex.hoyer.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnobex.alex.hoyer.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.elnobex.alex.hoyer.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.alex.hoyer.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Reset together with registration, so no save is taken to be running when the
            // receiver starts listening.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnobex.alex.hoyer.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.elnobex.alex.hoyer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.elnobex.alex.hoyer.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.alex.hoyer.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elnobex.alex.hoyer.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.elnobex.alex.hoyer.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.elnobex.alex.hoyer.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so that save's completion report reaches
     * no receiver of this instance. The map is then detached from both listeners and dropped, and
     * the CacheControl methods fall back to their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Only the default behaviour; the maps in the static registry stay in memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. Save and load fall back to currentFile when no name is
     * given, and SAVE_CACHE with ONLY_IF_CHANGED skips a clean cache. START and SET_ITEM do
     * nothing. Returning START_NOT_STICKY means that if the system kills the service, it is not
     * restarted just to receive a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.elnobex.alex.hoyer.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.elnobex.alex.hoyer.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                currentFile.length() > 0)
            {
                filename = currentFile;
            }

            // Without the flag the save runs even when nothing changed since the last save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elnobex.alex.hoyer.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elnobex.alex.hoyer.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                currentFile.length() > 0)
            {
                filename = currentFile;
            }
            loadFile(filename);

        } else if (action.equals("com.elnobex.alex.hoyer.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.elnobex.alex.hoyer.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elnobex.alex.hoyer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elnobex.alex.hoyer.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.elnobex.alex.hoyer.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.elnobex.alex.hoyer.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

}
