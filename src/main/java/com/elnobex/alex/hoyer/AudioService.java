/*
 * Keeps one MediaPlayer per service instance and a playlist shared by all instances, set through
 * the two static hooks. PLAY resolves FROM_URI to a track of that playlist. play then resolves its
 * source through the registered cache map, and the player's prepare and completion callbacks start
 * playback and advance to the next track. The service stops itself when a source cannot be set or
 * the list ends. It is never bound, so onBind returns null.
 */
package com.elnobex.alex.hoyer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * Plays the tracks of the playlist that Audio271328_PlaylistManager hands it. PLAY starts the
 * track whose file is FROM_URI; when a track ends, the next track of the playlist follows. A
 * track plays from the audio cache named by AUDIO_CACHE_FILENAME when that holds its file, else
 * from its URL.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    /**
     * Volatile so a playlist set on one thread is seen on the main thread, where the service
     * callbacks read it.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;
    private PlaylistTrack currentTrack;
    private String cacheFilename;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.elnobex.alex.hoyer.AudioService.action.PLAY".equals(intent.getAction())) {
            // Remembered for the tracks that later follow on completion.
            cacheFilename = intent.getStringExtra("com.elnobex.alex.hoyer.extra.AUDIO_CACHE_FILENAME");
            String url = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI");
            Playlist current = playlist;
            // With no playlist, or no track with that file, nothing plays and the service keeps
            // running.
            if (current != null) {
                for (PlaylistTrack track : current.tracks) {
                    if (track.file.equals(url)) {
                        play(track);
                        break;
                    }
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated to be handed a
        // null intent.
        return Service.START_NOT_STICKY;
    }

    private void play(PlaylistTrack track)
    {
        currentTrack = track;
        String source = track.file;
        // The cache is checked at every play, so a track downloaded meanwhile plays from its file.
        AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
        if (map != null && map.isCached(track.file))
            source = map.getPath(track.file);

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        // reset returns a reused player to idle, the only state in which setDataSource is
        // accepted.
        player.reset();
        try {
            player.setDataSource(source);
            // prepareAsync returns at once; onPrepared starts the track when it is ready.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Playlist current = playlist;
        if (current != null) {
            List<PlaylistTrack> tracks = current.tracks;
            // indexOf gives -1 when the current track is no longer in the list, making next 0,
            // which stops. With 5 tracks, ending index 2 plays index 3, while ending index 4 gives
            // 5 and stops.
            int next = tracks.indexOf(currentTrack) + 1;
            if (next > 0 && next < tracks.size()) {
                play(tracks.get(next));
                return;
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
