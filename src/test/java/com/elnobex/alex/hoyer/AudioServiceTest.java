/*
 * Checks the order in which AudioService plays tracks, using Robolectric's media player shadow.
 * play registers each source as 1000 ms of media that is ready after 10 ms, then starts the
 * service with a PLAY intent for one track and a cache file name. assertPlaying checks the
 * player's data source, waits those 10 ms, and checks that playback started. playToTheEnd advances
 * the main looper by the full 1000 ms, so the track completes and the service moves to the next
 * playlist entry.
 */
package com.elnobex.alex.hoyer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3", C = "http://127.0.0.1/c.mp3";

    static AudioService play(String file, String cacheFilename, String... sources) {
        for (String source : sources)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 10));
        Intent intent = new Intent("com.elnobex.alex.hoyer.AudioService.action.PLAY", null, RuntimeEnvironment.getApplication(), AudioService.class)
            .putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", file)
            .putExtra("com.elnobex.alex.hoyer.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        return Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
    }

    static void assertPlaying(String source, AudioService service) {
        assertTrue("not playing " + source, DataSource.toDataSource(source).equals(shadowOf(service.player).getDataSource()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
    }

    static void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test public void playsTheTrackThenTheNextOnesUntilThePlaylistEnds() {
        AudioService.onPlaylistLoaded(Audio271328_PlaylistManagerTest.playlist("p", A, B, C));
        // Starting on B, the middle track, plays B and then C. Only after C ends does the service
        // stop itself.
        AudioService service = play(B, "no-such-cache", A, B, C);
        assertPlaying(B, service);
        playToTheEnd();
        assertPlaying(C, service);
        assertFalse(shadowOf(service).isStoppedBySelf());
        playToTheEnd();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void aCachedTrackPlaysItsLocalCopy() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFlag(A, true);
        map.setPath(A, "/cache/a.mp3");
        // Only A is flagged as downloaded. B has a path but no flag, so it is expected to play
        // from its URL.
        map.setPath(B, "/cache/b.part"); // not downloaded yet
        AudioCacheService.putCacheMap("audio-cache.bin", map);
        AudioService.onPlaylistLoaded(Audio271328_PlaylistManagerTest.playlist("p", A, B, C));

        // A's local path is registered as media in place of its URL, because that path is what the
        // player receives.
        AudioService service = play(A, "audio-cache.bin", "/cache/a.mp3", B);
        assertPlaying("/cache/a.mp3", service);
        playToTheEnd();
        assertPlaying(B, service);
    }

    @Test public void playsThroughThePlaylistThatExpandMade() {
        // The current playlist starts empty. The expand action, run through the manager, fills it
        // with R.array.playlist_files, and playback then follows that list.
        Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "empty").build());
        Robolectric.buildService(Audio271328_PlaylistManager.class).create().get().onHandleIntent(
            Audio271328_PlaylistManagerTest.expandShipped(new Intent(Audio271328_PlaylistManager.getActionPrefix() + "action.EXPAND")));
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
        AudioService service = play(files[0], "no-such-cache", files);
        assertPlaying(files[0], service);
        playToTheEnd();
        assertPlaying(files[1], service);
    }
}
