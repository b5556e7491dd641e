/*
 * Groups the artist, album and genre tags of one track into a single immutable value.
 */
package com.elnobex.alex.hoyer;

/**
 * The tags read from a track's file.
 */
final class TrackDetails
{
  final String artist;
  final String album;
  final String genre;

  TrackDetails(String paramArtist, String paramAlbum, String paramGenre)
  {
    this.artist = paramArtist;
    this.album = paramAlbum;
    this.genre = paramGenre;
  }
}
