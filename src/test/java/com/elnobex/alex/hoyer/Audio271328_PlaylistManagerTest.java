/*
 * Tests Audio271328_PlaylistManager by calling onHandleIntent directly on the test thread. The
 * main looper is then drained, and the local broadcasts that follow are collected in order. Each
 * broadcast is reduced to a short string of its action and STATUS. Results are also checked
 * through the static current playlist, files in app storage and the stored status. A playlist is
 * saved and then loaded or expanded in order.
 */
package com.elnobex.alex.hoyer;

import static org.junit.Assert.*;
import static com.elnobex.alex.hoyer.Audio271328_PlaylistManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class Audio271328_PlaylistManagerTest {
    /**
     * The action prefix comes from the manager, but the extra keys are fixed strings the manager
     * must use exactly.
     */
    static final String PREFIX = getActionPrefix(), EXTRA = "com.example.musicapp.PlaylistManager.extra.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order and cleared before each handled intent.
     */
    final List<Intent> received = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { received.add(i); }
    };
    ServiceController<Audio271328_PlaylistManager> controller;
    Audio271328_PlaylistManager manager;

    @Before public void setUp() throws Exception {
        // A new manager first, so receivers from earlier tests cannot see these broadcasts.
        AppHost.freshBroadcasts();
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + a);
        // An intent matches only if the filter holds all of its categories, so broadcasts carrying
        // the default one still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create() is run; intents reach the service through direct handler calls.
        controller = Robolectric.buildService(Audio271328_PlaylistManager.class).create();
        manager = controller.get();
    }

    @After public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    static Playlist playlist(String id, String... files) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(id, "name of " + id);
        // Every header field gets a non-default value, so a round trip that dropped one would
        // fail.
        e.sourceType = 2; e.sortOrder = 3; e.folder = "folder/" + id; e.stage = 4;
        String[] titles = new String[files.length], descriptions = new String[files.length], types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "title " + i;
            // Track 1 has a null description, to carry null through save and load.
            descriptions[i] = i == 1 ? null : "about " + i;
            types[i] = "type" + i;
        }
        return e.addTracks(files, titles, descriptions, types).build();
    }

    Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, app, Audio271328_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /** EXPAND from the shipped arrays. */
    static Intent expandShipped(Intent expand) {
        return expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Returns the broadcasts that follow, each as its action's last word and its STATUS. */
    String handle(Intent intent) {
        received.clear();
        // Runs synchronously; the idle then delivers broadcasts that LocalBroadcastManager posts
        // to the main looper.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder();
        for (Intent i : received) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // Keeps the text after the last dot, e.g. an action ending
            // "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes "PLAYLIST_NOT_LOADED
            // STALE".
            s.append(s.length() > 0 ? ", " : "").append(i.getAction().substring(i.getAction().lastIndexOf('.') + 1))
                .append(status != null ? " " + status : "");
        }
        return s.toString();
    }

    /**
     * The status is read back from app storage, not from the service instance.
     */
    PlaylistStatus status() { return readStatus(app); }

    void save(Playlist p, String filename) {
        setCurrentPlaylist(p);
        assertEquals("PLAYLIST_SAVED", handle(intent("SAVE", filename)));
        assertEquals(filename, received.get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.name, p.sourceType, p.sortOrder, p.folder, p.stage);
    }

    static List<String> tracks(Playlist p) {
        List<String> list = new ArrayList<>();
        for (PlaylistTrack t : p.tracks)
            list.add(t.file + "|" + t.title + "|" + t.description + "|" + t.trackType);
        return list;
    }

    @Test public void saveThenLoadGivesBackEveryFieldAndTrack() {
        Playlist saved = playlist("p1", "http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3");
        save(saved, "list.bin");
        // Cleared so the loaded playlist can only come from the file.
        setCurrentPlaylist(null);

        assertEquals("PLAYLIST_LOADED", handle(createLoadIntent(app, "list.bin")));
        assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getCurrentPlaylist();
        assertEquals(fields(saved), fields(loaded));
        assertEquals(tracks(saved), tracks(loaded));
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(isLoadingOrExpanding(app));
    }

    @Test public void loadHonoursTheMaxAge() {
        save(playlist("p2", "http://127.0.0.1/a.mp3"), "old.bin");
        long hour = 3600000L, now = System.currentTimeMillis();
        // Two hours old against a one-hour limit.
        assertTrue(app.getFileStreamPath("old.bin").setLastModified(now - 2 * hour));
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(intent("LOAD", "old.bin").putExtra(EXTRA + "MAX_AGE_MILLISECS", hour)));
        assertEquals(PlaylistStatus.STALE, status());
        // without the extra the limit is one day
        assertEquals("PLAYLIST_LOADED", handle(intent("LOAD", "old.bin")));
        // a file from the future is stale when a limit is set
        assertTrue(app.getFileStreamPath("old.bin").setLastModified(now + hour));
        // With the default one-day limit, a modification time one hour ahead still counts as
        // stale.
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(intent("LOAD", "old.bin")));
    }

    @Test public void loadFailuresAreReportedAndKeepTheCurrentPlaylist() throws Exception {
        Playlist current = playlist("p3", "http://127.0.0.1/a.mp3");
        setCurrentPlaylist(current);
        // A missing file is NOT_FOUND, not an error, and the broadcast names the file.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(createLoadIntent(app, "missing.bin")));
        assertEquals("missing.bin", received.get(0).getStringExtra(EXTRA + "FILENAME"));
        try (FileOutputStream out = app.openFileOutput("damaged.bin", 0)) {
            // Two bytes are too short to parse, giving ERROR_LOADING.
            out.write(new byte[] {1, 0});
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle(createLoadIntent(app, "damaged.bin")));
        // An empty filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", handle(createLoadIntent(app, "")));
        // None of the three failures replaced the current playlist.
        assertEquals(current, getCurrentPlaylist());
    }

    @Test public void expandBuildsTheShippedTracksAndSavesOnRequest() {
        Playlist current = playlist("p4", "http://127.0.0.1/old.mp3");
        setCurrentPlaylist(current);
        Intent expand = expandShipped(intent("EXPAND", "expanded.bin"));
        // EXPAND keeps the current playlist's header fields and replaces its tracks with the
        // shipped arrays.
        assertEquals("PLAYLIST_EXPANDED", handle(expand));
        assertEquals(PlaylistStatus.EXPANDED, status());
        // Expanding alone writes nothing.
        assertFalse(app.getFileStreamPath("expanded.bin").exists());

        Playlist expanded = getCurrentPlaylist();
        assertEquals("p4", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(fields(current), fields(expanded));
        Resources r = app.getResources();
        List<String> expected = new ArrayList<>();
        // The shipped arrays hold three entries each.
        for (int i = 0; i < 3; i++)
            expected.add(r.getStringArray(R.array.playlist_files)[i] + "|" + r.getStringArray(R.array.playlist_titles)[i] + "|"
                + r.getStringArray(R.array.playlist_descriptions)[i] + "|" + r.getStringArray(R.array.playlist_track_types)[i]);
        assertEquals(expected, tracks(expanded));

        // The same intent with SAVE_AFTER_EXPANDING broadcasts both results, expand first.
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", handle(expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertTrue(app.getFileStreamPath("expanded.bin").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test public void expandAndSaveWithoutTheirInputsReportErrors() {
        // Without resource ids, expanding fails.
        assertEquals("ERROR ERROR_EXPANDING", handle(intent("EXPAND", null)));
        // With no current playlist there is nothing to save.
        assertEquals("ERROR ERROR_SAVING", handle(intent("SAVE", "none.bin")));
        setCurrentPlaylist(playlist("p5", "http://127.0.0.1/a.mp3"));
        // A null filename fails even when a playlist is current.
        assertEquals("ERROR ERROR_SAVING", handle(intent("SAVE", null)));
        assertFalse(isSavingOrExpanding(app));
    }

    @Test public void cancelTurnsLaterLoadAndExpandIntoCancellations() {
        Playlist current = playlist("p6", "http://127.0.0.1/a.mp3");
        save(current, "list.bin");
        // CANCEL goes through onStartCommand, not the handler, and still turns the load and expand
        // handled after it into cancellations.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);

        // The cancelled load names its file and leaves the current playlist in place.
        assertEquals("ERROR CANCELLED_LOADING", handle(createLoadIntent(app, "list.bin")));
        assertEquals("list.bin", received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(current, getCurrentPlaylist());
        // The cancelled expand reports the current playlist's id, and its status is stored.
        assertEquals("ERROR CANCELLED_EXPANDING", handle(intent("EXPAND", null)));
        assertEquals("p6", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
