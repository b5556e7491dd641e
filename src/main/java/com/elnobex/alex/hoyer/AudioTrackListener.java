package com.elnobex.alex.hoyer;

/**
 * Hands the track chosen for this item back to the activity.
 */
final class AudioTrackListener
  implements TrackLookup.TrackSelectionListener
{
  final Audio271328 activity;
  final AudioItem item;

  AudioTrackListener(Audio271328 paramAudio271328, AudioItem paramAudioItem)
  {
    this.activity = paramAudio271328;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackSelected(PlaylistTrack paramPlaylistTrack)
  {
    this.activity.playTrack(this.item, paramPlaylistTrack);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only NO_PLAYLIST and NOT_IN_PLAYLIST store the message on the activity. Every other code is
    // dropped silently.
    switch (errorCode)
    {
    default:
      return;
    case TrackLookup.NO_PLAYLIST:
    case TrackLookup.NOT_IN_PLAYLIST:
    }
    this.activity.lastErrorMessage = message;
  }
}
