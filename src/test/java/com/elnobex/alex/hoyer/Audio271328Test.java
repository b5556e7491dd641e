/*
 * Runs the Audio271328 screen under Robolectric, with AppHost delivering the service intents it
 * starts. Each test starts the screen, waits for the playlist rows, then taps or long-presses a
 * row. The test inspects the started intents, row states, toasts and dialogs. Static playlist and
 * cache state is cleared before every test so results do not leak between them.
 */
package com.elnobex.alex.hoyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio271328Test {
    /**
     * These must equal file entries of the shipped playlist, since taps are checked against them.
     */
    static final String MORNING = "https://audio.example.com/tracks/morning.mp3";
    static final String NOON = "https://audio.example.com/tracks/noon.mp3";

    AppHost host;
    ActivityController<Audio271328> controller;
    RecyclerView list;

    @Before
    public void clearProcessState() throws Exception {
        // The app keeps the playlist and the cache maps in statics, which outlive a test.
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(Audio271328.CACHE_FILENAME, null);
        // Built after the statics are cleared, so the cache service created here sees no map left
        // by an earlier test.
        host = new AppHost();
    }

    @After
    public void finish() {
        // Null when the test failed before calling start.
        if (controller != null)
            controller.destroy();
    }

    /** Starts the screen and waits for its items; two rows fit on Robolectric's screen. */
    Audio271328 start(int items) throws Exception {
        // setup() runs the activity through creation and resume; the intents it starts are queued,
        // then delivered by runStarted.
        controller = Robolectric.buildActivity(Audio271328.class).setup();
        host.runStarted();
        list = (RecyclerView) controller.get().findViewById(R.id.list);
        // Waits for both the item count and two laid-out children, so only rows 0 and 1 are safe
        // to read.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter().getItemCount() == items && list.getChildCount() == 2));
        return controller.get();
    }

    String row(int position, int id) {
        // Indexes visible children, which equal adapter positions only while the list is
        // unscrolled.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheShippedPlaylist() throws Exception {
        // No saved file exists, so the screen shows the three shipped tracks.
        Audio271328 activity = start(3);
        assertEquals("Morning", row(0, R.id.title));
        assertEquals("The second track", row(1, R.id.description));
        assertEquals("READY", row(0, R.id.state));
        // Expanding the shipped arrays at startup also writes the "playlist" file.
        assertTrue("expanded playlist saved", host.app.getFileStreamPath("playlist").length() > 0);
        ImageView header = (ImageView) activity.findViewById(R.id.header);
        // The header image loads asynchronously, so it is polled rather than read at once.
        assertTrue(AppHost.idleUntil(() -> header.getDrawable() != null));
        Bitmap bitmap = ((GlideBitmapDrawable) header.getDrawable()).getBitmap();
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
    }

    @Test
    public void startShowsASavedPlaylist() throws Exception {
        // Written under the name the screen loads at start, so this two-track playlist replaces
        // the shipped one.
        Playlist saved = new Playlist.PlaylistExpander("playlist", "Mine")
            .addTracks(new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"},
                new String[] {"Alpha", "Beta"}, new String[] {"first", "second"},
                new String[] {"audio/mpeg", "audio/mpeg"}).build();
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("playlist", 0))) {
            new Playlist.PlaylistFile(saved).write(out);
        }
        start(2);
        assertEquals("Alpha", row(0, R.id.title));
        assertEquals("second", row(1, R.id.description));
    }

    @Test
    public void tapPlaysACachedTrackAndDownloadsAnUncachedOne() throws Exception {
        start(3);
        // Flagging MORNING as cached makes the tap play at once instead of downloading.
        host.cache.cacheMap.setFlag(MORNING, true);
        list.getChildAt(0).performClick();
        // Startup intents were already drained by start, so the next started service is the tap's.
        Intent play = shadowOf(host.app).getNextStartedService();
        assertEquals("com.elnobex.alex.hoyer.AudioService.action.PLAY", play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(MORNING, play.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI"));
        // A cached track starts only the player, with no download.
        assertNull(shadowOf(host.app).getNextStartedService());

        list.getChildAt(1).performClick();
        Intent download = shadowOf(host.app).getNextStartedService();
        // The uncached track goes to FileDownloader with AUTOPLAY, so it plays once fetched.
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(NOON, download.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("com.elnobex.alex.hoyer.extra.AUTOPLAY", false));
        // The row's state changes after a broadcast, so it is polled.
        assertTrue(AppHost.idleUntil(() -> "QUEUED".equals(row(1, R.id.state))));
        // No toast means the lookup found the track.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapShowsTheLookupErrors() throws Exception {
        start(3);
        // Cleared after start, so the tap hits the no-playlist error.
        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        list.getChildAt(0).performClick();
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());

        // This playlist holds only NOON, so tapping the MORNING row hits the not-in-playlist
        // error.
        Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("other", "Other")
            .addTracks(new String[] {NOON}, new String[] {"Noon"}, new String[] {""}, new String[] {""}).build());
        list.getChildAt(0).performClick();
        assertEquals("This track is not in the playlist", ShadowToast.getTextOfLatestToast());
        // Neither error starts a service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    String cacheMorning() throws Exception {
        // Writes three bytes so a real file exists at the path registered and flagged as cached.
        File file = new File(host.app.getFilesDir(), "morning.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        host.cache.cacheMap.setPath(MORNING, file.getPath());
        host.cache.cacheMap.setFlag(MORNING, true);
        return file.getPath();
    }

    AlertDialog infoDialog() throws Exception {
        // dialog 3 ("Loading track info…") gives way to dialog 2
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing()
            && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Artist")));
        // Returned only after the condition above has seen it showing the tag text.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressShowsTheTagsOfACachedTrack() throws Exception {
        start(3);
        String path = cacheMorning();
        // The shadow retriever serves these tags for this path only.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        list.getChildAt(0).performLongClick();
        AlertDialog dialog = infoDialog();
        assertEquals("Morning", shadowOf(dialog).getTitle().toString());
        // The message lists the three tags, then a blank line, then the description.
        assertEquals("Artist: Ann\nAlbum: Dawn\nGenre: Jazz\n\nThe first track\n", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void longPressOnAnUncachedTrackShowsTitleAndDescription() throws Exception {
        start(3);
        list.getChildAt(1).performLongClick();
        AlertDialog dialog = infoDialog();
        assertEquals("Noon", shadowOf(dialog).getTitle().toString());
        // With no cached file, all three tags are empty but the description is still shown.
        assertEquals("Artist: \nAlbum: \nGenre: \n\nThe second track\n", shadowOf(dialog).getMessage().toString());
        // the old dialog 2 is dropped, so the next one shows the next item
        list.getChildAt(0).performLongClick();
        // The new dialog's title proves the earlier one was not reused.
        assertEquals("Morning", shadowOf(infoDialog()).getTitle().toString());
    }

    @Test
    public void unreadableTrackInfoShowsAToast() throws Exception {
        Audio271328 activity = start(3);
        String path = cacheMorning();
        // Any read of this cached file's metadata now throws, driving the error path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new RuntimeException("bad file"));
        list.getChildAt(0).performLongClick();
        assertTrue(AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // (Robolectric's removeDialog forgets the dialog without dismissing it)
        assertNull("loading dialog removed", shadowOf(activity).getDialogById(3));
    }
}
