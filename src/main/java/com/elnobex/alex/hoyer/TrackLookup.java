/*
 * Resolves an audio item to its track in the manager's current playlist. It always answers through
 * exactly one callback: the first track whose file equals the item's file, or a localized message
 * with a negative code. The scan runs on the caller's thread and returns once the callback has
 * run.
 */
package com.elnobex.alex.hoyer;

import android.content.Context;

/**
 * Finds an item's track in the current playlist.
 */
final class TrackLookup
{
  /**
   * Codes passed to onError; they differ so a listener can tell a missing playlist from a missing
   * track.
   */
  static final int NO_PLAYLIST = -3;
  static final int NOT_IN_PLAYLIST = -1;

  interface TrackSelectionListener
  {
    void onTrackSelected(PlaylistTrack paramPlaylistTrack);

    void onError(String message, int errorCode);
  }

  static void find(Context paramContext, AudioItem paramAudioItem, TrackSelectionListener paramTrackSelectionListener)
  {
    // Read once, so the scan walks this snapshot even if the static playlist is replaced
    // meanwhile.
    Playlist localPlaylist = Audio271328_PlaylistManager.getCurrentPlaylist();
    if (localPlaylist == null)
    {
      paramTrackSelectionListener.onError(paramContext.getString(R.string.no_current_playlist), NO_PLAYLIST);
      return;
    }
    // Linear scan: when two tracks share a file, the first one wins.
    for (PlaylistTrack localPlaylistTrack : localPlaylist.tracks)
      if (localPlaylistTrack.file.equals(paramAudioItem.file))
      {
        paramTrackSelectionListener.onTrackSelected(localPlaylistTrack);
        return;
      }
    // Reached only when nothing matched, including a playlist with no tracks.
    paramTrackSelectionListener.onError(paramContext.getString(R.string.track_not_in_playlist), NOT_IN_PLAYLIST);
  }
}
