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
    Audio271328.access$3300(this.activity, this.item, paramPlaylistTrack);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the message on the activity. Every other code is dropped
    // silently.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastErrorMessage = paramString;
  }
}
