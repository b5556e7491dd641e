/*
 * Holds one playlist track as four immutable strings, fixed at construction; lookups match tracks
 * to items by the file string alone.
 */
package com.elnobex.alex.hoyer;

/**
 * One track of a playlist: its file (a URL), title, description and track type.
 */
final class PlaylistTrack
{
  /**
   * TrackLookup compares this with String.equals, so it must match an item's file exactly,
   * including case and query.
   */
  final String file;
  final String title;
  final String description;
  final String trackType;

  PlaylistTrack(String paramFile, String paramTitle, String paramDescription, String paramTrackType)
  {
    this.file = paramFile;
    this.title = paramTitle;
    this.description = paramDescription;
    this.trackType = paramTrackType;
  }
}
