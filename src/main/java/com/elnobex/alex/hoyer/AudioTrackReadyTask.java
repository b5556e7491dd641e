/*
 * A Runnable that shows the info dialog for an AudioItem using only its title and description,
 * with artist, album, genre and comment left empty. Unlike AudioTrackInfoListener, it ends the
 * loading state before setting the fields.
 */
package com.elnobex.alex.hoyer;

final class AudioTrackReadyTask
  implements Runnable
{
  final Audio271328 activity;
  final AudioItem item;

  AudioTrackReadyTask(Audio271328 paramAudio271328, AudioItem paramAudioItem)
  {
    this.activity = paramAudio271328;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Both dialogs are removed before dialog 2 is shown again.
    this.activity.removeDialog(3);
    this.activity.removeTrackInfoDialog();
    this.activity.endTrackInfoLoading();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    this.activity.buildTrackInfoText();
    this.activity.showTrackInfo = true;
    this.activity.showDialog(2);
  }
}
