/*
 * Fills the activity's track-info fields once details for one AudioItem arrive, then shows the
 * info dialog. Title and description come from the item; artist, album and genre come from the
 * details, or are empty strings when the details are null. Dialog 3 and the old info dialog are
 * removed before dialog 2 is shown.
 */
package com.elnobex.alex.hoyer;

final class AudioTrackInfoListener
  implements AudioLoadListener
{
  final Audio271328 activity;
  final AudioItem item;

  AudioTrackInfoListener(Audio271328 paramAudio271328, AudioItem paramAudioItem)
  {
    this.activity = paramAudio271328;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackDetails paramTrackDetails)
  {
    this.activity.removeDialog(3);
    this.activity.removeTrackInfoDialog();
    this.activity.infoTitle = this.item.title;
    if (paramTrackDetails != null)
    {
      this.activity.infoArtist = paramTrackDetails.artist;
      this.activity.infoAlbum = paramTrackDetails.album;
      this.activity.infoGenre = paramTrackDetails.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    // The comment field is cleared on every load, with or without details.
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    // Runs only after all info fields are set, so the text reflects this item.
    this.activity.buildTrackInfoText();
    this.activity.showTrackInfo = true;
    this.activity.endTrackInfoLoading();
    this.activity.showDialog(2);
  }
}
