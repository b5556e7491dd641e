/*
 * Callback through which Audio271328's tag reader hands a track's details back on the main thread.
 */
package com.elnobex.alex.hoyer;

/**
 * Told on the main thread once a track's details are read; null when it has none.
 */
interface AudioLoadListener
{
  void onLoaded(TrackDetails paramTrackDetails);
}
