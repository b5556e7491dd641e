package com.elnobex.alex.hoyer;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the error as a long Toast.
 */
final class AudioTrackErrorTask
  implements Runnable
{
  final Audio271328 activity;

  AudioTrackErrorTask(Audio271328 paramAudio271328)
  {
    this.activity = paramAudio271328;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
