/*
 * Exercises the audio cache service against a loopback HTTP server, with AppHost running the
 * services that each action starts. Every local broadcast from the cache and the downloader is
 * collected in order in heard, and status changes from the service's listener are collected in
 * states. Each test triggers an action, lets the started services run, then checks the cache map,
 * the files on disk and those records. Most tests call bind first: it selects the cache file,
 * installs the status listener and discards what that start broadcast.
 */
package com.elnobex.alex.hoyer;

import static com.elnobex.alex.hoyer.CacheItem.ItemState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X is the prefix of every extra key; P alone prefixes the action names.
     */
    static final String P = "com.elnobex.alex.hoyer.", X = P + "extra.";
    final List<Intent> heard = new ArrayList<>();
    final List<CacheItem.ItemState> states = new ArrayList<>();
    /**
     * Holds the download notification as it stood at the latest progress broadcast, so its text
     * and progress can be read after the download ends.
     */
    Notification progress;
    AppHost host;
    Application app;
    AudioCacheService cache;
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        cache = host.cache;
        // The filter takes the downloader's progress broadcast and the six cache results, all in
        // the default category.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : asList("SAVED", "DOWNLOADED", "DELETED", "LOADED", "ERROR", "ALREADY_IN_CACHE"))
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) // the notification then
                    progress = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
            }
        }, filter);
        // Port 0 lets the system pick a free port, so base is built from the address actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Answers every request on path with the given status, content type and body, and returns the
     * full URL. The declared length equals the body length, so a client reads it to the end.
     */
    String serve(String path, int code, String type, byte[] body) {
        server.createContext(path, x -> {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        return base + path;
    }

    /** As the app's screen does once bound; the loader finds no file yet. */
    void bind(String cacheFile) throws Exception {
        cache.setCurrentFile(cacheFile, false);
        cache.setStatusListener((url, state) -> states.add(state));
        // Clearing heard after the started services ran keeps the loader's report from matching
        // later checks.
        host.runStarted();
        heard.clear();
    }

    /**
     * Returns the earliest matching broadcast or null, so tests clear heard before an action whose
     * result they look up again.
     */
    Intent heard(String action) {
        for (Intent intent : heard)
            if (intent.getAction().endsWith("broadcast." + action))
                return intent;
        return null;
    }

    /**
     * Builds an explicit start intent for one of the cache service's actions, naming the cache
     * file.
     */
    Intent start(String action, String filename) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(X + "FILENAME", filename);
    }

    @Test
    public void downloadFetchesTheFileSendsAutoplayAndSavesTheCache() throws Exception {
        byte[] audio = "ID3 audio bytes".getBytes("UTF-8");
        String url = serve("/track.mp3", 200, "audio/mpeg", audio);
        bind("dl");
        Intent play = new Intent(P + "AudioService.action.PLAY", null, app, AudioService.class)
            .putExtra(X + "FROM_URI", url);
        // The pending intent given here is what later turns up as the autoplay start of
        // AudioService.
        assertTrue(cache.download(url, false, true, PendingIntent.getService(app, 1, play,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
        // The first started service is the FileDownloader job, and delivering it lets the whole
        // download run before the checks below.
        host.deliver(shadowOf(app).getNextStartedService()); // FileDownloader

        // A fresh map computes the same path for the URL, so the expected location is not written
        // out by hand.
        String path = new AudioCacheMap(null).generatePath(url);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(path, cache.getPath(url));
        // The listener sees the item pass through queued, downloading and downloaded, in that
        // order.
        assertEquals(asList(QUEUED, DOWNLOADING, DOWNLOADED), states);
        assertEquals(path, heard("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The full byte count is 15, the UTF-8 length of the text served above.
        assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // After the download, the autoplay start comes first. runStarted then runs the one
        // remaining start, the save, which writes the dl file and broadcasts SAVED.
        Intent played = shadowOf(app).getNextStartedService(); // autoplay, then the save
        assertEquals(AudioService.class.getName(), played.getComponent().getClassName());
        assertEquals(url, played.getStringExtra(X + "FROM_URI"));
        assertEquals(1, host.runStarted());
        assertEquals("dl", heard("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("dl").exists());

        // Asking again for a cached URL still returns true but starts no downloader. The answer is
        // ALREADY_IN_CACHE with the existing path, once the main looper is idle.
        assertTrue(cache.download(url, false, true, null));
        AppHost.idle();
        assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped()); // nothing new to download
    }

    @Test
    public void failedDownloadsGiveErrorAndNoNetworkStartsNone() throws Exception {
        bind("err");
        // The first case is a 404 status. The second is a 200 response whose mixed-case HTML
        // content type must still be refused. The second column is the text the lowercased error
        // message must contain.
        String[][] cases = {
            {serve("/gone.mp3", 404, "audio/mpeg", new byte[1]), "404"},
            {serve("/page.mp3", 200, "Text/HTML; charset=UTF-8", new byte[1]), "text/html"}};
        for (String[] c : cases) {
            heard.clear();
            assertTrue(cache.download(c[0], false, false, null));
            host.runStarted();
            // Each failure leaves the item in ERROR and no file at the path the cache assigned to
            // it.
            assertEquals(ERROR, cache.getItem(c[0]).state);
            assertTrue(heard("ERROR").getStringExtra(X + "ERROR_MESSAGE").toLowerCase().contains(c[1]));
            assertFalse(new File(cache.getPath(c[0])).exists());
        }
        // With no active network, download returns false and starts nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.download(serve("/a.mp3", 200, "audio/mpeg", new byte[1]), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndKeepsTheQueuedOnes() throws Exception {
        // asked opens once the server has sent 10000 of the 20000 announced bytes. release lets it
        // send the rest, or it goes on after 5 seconds. This keeps the transfer mid-way while the
        // cancels are sent.
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        server.createContext("/long.mp3", x -> {
            x.sendResponseHeaders(200, 20000);
            OutputStream out = x.getResponseBody();
            out.write(new byte[10000]);
            out.flush();
            asked.countDown();
            try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            out.write(new byte[10000]);
            x.close();
        });
        String url = base + "/long.mp3", next = serve("/next.mp3", 200, "audio/mpeg", new byte[100]);
        bind("cancel");
        assertTrue(cache.download(url, false, false, null));
        assertTrue(cache.download(next, false, false, null));
        // Both jobs go to one downloader instance with start IDs 1 and 2, so the second waits
        // behind the first.
        Intent job = shadowOf(app).getNextStartedService();
        Service downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(job, 0, 1); // as on Android: onHandleIntent on its own thread
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // Three cancels follow. One names the queued URL and is expected to change nothing. One
        // names the running URL together with its job's timestamp. The last carries no extras.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", next), 0, 3); // not running: no-op
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", url)
            .putExtra(X + "TIMESTAMP", job.getLongExtra(X + "TIMESTAMP", 0)), 0, 4);
        downloader.onStartCommand(cancel, 0, 5); // no extras: cancels whatever runs
        // If the cancels made the service stop itself, onDestroy is called by hand, as the
        // framework would call it.
        if (shadowOf(downloader).isStoppedBySelf())
            downloader.onDestroy(); // Android destroys a service that stopped itself
        release.countDown();
        // The worker looper is read by reflection so that the test can let it finish its queue and
        // wait up to 5 seconds for its thread to end.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        ((Looper) looper.get(downloader)).quitSafely(); // what is queued still runs
        ((Looper) looper.get(downloader)).getThread().join(5000);
        AppHost.idle();
        // The cancelled download leaves no partial file and ends CANCELLED, while the queued one
        // still completes.
        assertFalse(new File(cache.getPath(url)).exists());
        assertEquals(CANCELLED, cache.getItem(url).state);
        assertEquals(DOWNLOADED, cache.getItem(next).state);
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        bind("del");
        String url = "http://127.0.0.1/a.mp3", stuck = "http://127.0.0.1/b.mp3";
        // A non-empty directory sits at the path of stuck, so deleting that path is expected to
        // fail.
        File file = new File(cache.cacheMap.generatePath(url)), dir = new File(cache.cacheMap.generatePath(stuck));
        assertTrue(new File(dir, "inside").mkdirs());
        new FileOutputStream(file).close();
        // Both URLs are marked as downloaded at their generated paths. Each delete request returns
        // true as soon as it is accepted.
        for (String u : asList(url, stuck)) {
            cache.cacheMap.setPath(u, cache.cacheMap.generatePath(u));
            cache.setItemFlag(u, true);
            cache.setItemState(u, DOWNLOADED);
            assertTrue(cache.deleteCached(u));
        }
        // Deletion runs in the background, so the test idles until both the success and the
        // failure have been broadcast.
        assertTrue(AppHost.idleUntil(() -> heard("DELETED") != null && heard("ERROR") != null));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // The deleted item goes back to READY and is no longer cached. The failed one stays
        // cached, and the error names its path.
        assertEquals(READY, cache.getItem(url).state);
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
            heard("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(cache.isCached(stuck));
    }

    @Test
    public void saveCacheOnlyIfChangedWritesTheChangedCache() throws Exception {
        bind("save");
        Intent save = start("SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true);
        app.startService(save);
        // runStarted returns how many starts it ran. A count of 1 means nothing was saved, while 2
        // means a saver also ran.
        assertEquals(1, host.runStarted()); // unchanged: no AudioCacheSaver
        String url = "http://127.0.0.1/a.mp3", queued = "http://127.0.0.1/b.mp3";
        cache.cacheMap.setPath(url, "/files/audio/a.mp3");
        cache.setItemFlag(url, true);
        cache.setItemState(url, DOWNLOADED);
        cache.setItemState(queued, QUEUED);
        app.startService(save);
        assertEquals(2, host.runStarted());
        assertEquals("save", heard("SAVED").getStringExtra(X + "FILENAME"));
        app.startService(save);
        assertEquals(1, host.runStarted()); // saved since the last change

        // Reading the file back with a fresh map shows that the saver wrote both the downloaded
        // entry with its path and the queued entry.
        AudioCacheMap read = new AudioCacheMap(null);
        read.load(app, "save");
        assertTrue(read.isCached(url));
        assertEquals("/files/audio/a.mp3", read.getPath(url));
        assertTrue(read.hasItem(queued));
    }

    @Test
    public void loadReadsTheCacheFileAndReportsMissingOrDamagedFiles() throws Exception {
        String url = "http://127.0.0.1/a.mp3";
        // A map saved under the name load becomes the current file. It is then the map registered
        // under that name, and its entry comes back as DOWNLOADED.
        AudioCacheMap written = new AudioCacheMap(null);
        written.setPath(url, "/files/audio/a.mp3");
        written.setFlag(url, true);
        written.save(app, "load");
        cache.setCurrentFile("load", false);
        host.runStarted();
        assertEquals("load", heard("LOADED").getStringExtra(X + "FILENAME"));
        assertSame(AudioCacheService.getCacheMap("load"), cache.cacheMap);
        assertTrue(cache.isCached(url));
        assertEquals("/files/audio/a.mp3", cache.getPath(url));
        assertEquals(DOWNLOADED, cache.getItem(url).state);

        // A file that does not exist and a file with unreadable content each give ERROR, and the
        // damaged file gives no LOADED.
        cache.setCurrentFile("missing", false);
        host.runStarted();
        assertNotNull(heard("ERROR"));
        heard.clear();
        Files.write(app.getFileStreamPath("damaged").toPath(), "not a cache".getBytes("UTF-8"));
        app.startService(start("LOAD_CACHE", "damaged"));
        host.runStarted();
        assertNotNull(heard("ERROR"));
        assertNull(heard("LOADED"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        String mine = "http://127.0.0.1/a.mp3", theirs = "http://127.0.0.1/b.mp3";
        bind("merged");
        // This queued item in the current map must survive the merge.
        cache.setItemState(mine, QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(theirs, "/files/audio/b.mp3");
        other.setFlag(theirs, true);
        other.save(app, "other");
        // The loader is delivered directly with MERGE_AND_DELETE and reads other into the current
        // map.
        host.deliver(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "other")
            .putExtra(X + "MERGE_AND_DELETE", true));
        assertEquals("other", heard("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.hasItem(mine));
        assertTrue(cache.isCached(theirs));
        // After the merge, merged still owns the current map, while other is unregistered and
        // marked not found. Its file is removed in the background.
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("merged"));
        assertNull(AudioCacheService.getCacheMap("other"));
        assertTrue(AudioCacheService.wasNotFound(app, "other"));
        assertTrue(AppHost.idleUntil(() -> !app.getFileStreamPath("other").exists()));
    }

    @Test
    public void downloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        String url = serve("/late.mp3", 200, "audio/mpeg", new byte[100]);
        bind("first");
        assertTrue(cache.download(url, false, false, null));
        // The file is switched while the download is still queued. The DOWNLOADED result must go
        // to the map and file of first, not to second, which is now current.
        cache.setCurrentFile("second", false);
        host.runStarted(); // FileDownloader, loader of "second", AudioCacheUpdater, ...
        assertEquals(url, heard("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertFalse(cache.isCached(url));
        assertTrue(AudioCacheService.getCacheMap("first").isCached(url));
        AudioCacheMap first = new AudioCacheMap(null);
        first.load(app, "first");
        assertTrue(first.isCached(url));
        assertEquals(new AudioCacheMap(null).generatePath(url), first.getPath(url));
    }
}
