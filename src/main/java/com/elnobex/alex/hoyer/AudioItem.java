/*
 * Holds a copy of one PlaylistTrack's title, description and file for a list row; file is the URL
 * that the cache lookups key on.
 */
package com.elnobex.alex.hoyer;

/**
 * A row of the list: a track's title, description and file.
 */
final class AudioItem
{
  final String title;
  final String description;
  final String file;

  AudioItem(PlaylistTrack paramPlaylistTrack)
  {
    this.title = paramPlaylistTrack.title;
    this.description = paramPlaylistTrack.description;
    this.file = paramPlaylistTrack.file;
  }
}
