/*
 * Holds a playlist's fields and an unmodifiable track list. PlaylistFile reads and writes one
 * playlist in a fixed binary order. PlaylistExpander collects tracks from parallel arrays and
 * builds a Playlist from a copy of them. Every constructor leads to the private one.
 */
package com.elnobex.alex.hoyer;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. It is read from its file by PlaylistFile or built by PlaylistExpander.
 */
final class Playlist
{
  final String id;
  final String name;
  final int sourceType;
  final int sortOrder;
  final String folder;
  final int stage;
  final List<PlaylistTrack> tracks;

  private Playlist(String paramId, String paramName, int paramSourceType, int paramSortOrder,
      String paramFolder, int paramStage, List<PlaylistTrack> paramTracks)
  {
    this.id = paramId;
    this.name = paramName;
    this.sourceType = paramSourceType;
    this.sortOrder = paramSortOrder;
    this.folder = paramFolder;
    this.stage = paramStage;
    // A read-only view over the given list, not a copy; load passes a list nothing else holds, and
    // build passes a fresh copy.
    this.tracks = Collections.unmodifiableList(paramTracks);
  }

  /**
   * The file must hold a playlist, loaded or given, or reading its fields throws
   * NullPointerException.
   */
  Playlist(PlaylistFile paramPlaylistFile)
  {
    this(paramPlaylistFile.playlist.id, paramPlaylistFile.playlist.name,
        paramPlaylistFile.playlist.sourceType, paramPlaylistFile.playlist.sortOrder,
        paramPlaylistFile.playlist.folder, paramPlaylistFile.playlist.stage,
        paramPlaylistFile.playlist.tracks);
  }

  /**
   * The playlist's file in the app's private files: every field, then the track count and each
   * track, in DataOutputStream form. A null text is written as a false flag.
   */
  static final class PlaylistFile
  {
    enum SaveState { NONE, WRITING, WRITTEN, FAILED, CANCELLED }

    /**
     * Volatile so a state set on one thread is seen by others.
     */
    volatile SaveState saveState = SaveState.NONE;
    /**
     * The file's modification time after the last successful load; 0 before any load.
     */
    long lastModifiedMillis;
    private Playlist playlist;
    private boolean loaded;

    PlaylistFile()
    {
    }

    PlaylistFile(Playlist paramPlaylist)
    {
      this.playlist = paramPlaylist;
    }

    /**
     * openFileInput throws FileNotFoundException for a missing file.
     */
    void load(Context paramContext, String paramString) throws IOException
    {
      // The read order must mirror write, field by field.
      DataInputStream localDataInputStream = new DataInputStream(new BufferedInputStream(paramContext.openFileInput(paramString)));
      try
      {
        String id = readText(localDataInputStream);
        String name = readText(localDataInputStream);
        int sourceType = localDataInputStream.readInt();
        int sortOrder = localDataInputStream.readInt();
        String folder = readText(localDataInputStream);
        int stage = localDataInputStream.readInt();
        int trackCount = localDataInputStream.readInt();
        List<PlaylistTrack> localList = new ArrayList<PlaylistTrack>();
        for (int i = 0; i < trackCount; i++)
          localList.add(new PlaylistTrack(readText(localDataInputStream), readText(localDataInputStream), readText(localDataInputStream), readText(localDataInputStream)));
        this.playlist = new Playlist(id, name, sourceType, sortOrder, folder, stage, localList);
      }
      finally
      {
        localDataInputStream.close();
      }
      // Set only after a full read, so a failed load leaves loaded false and the time unchanged.
      this.lastModifiedMillis = paramContext.getFileStreamPath(paramString).lastModified();
      this.loaded = true;
    }

    boolean isEmpty()
    {
      // False before any load, even when no playlist is held; true only for a loaded playlist with
      // zero tracks.
      return (this.loaded) && (this.playlist.tracks.isEmpty());
    }

    /**
     * Requires a playlist; the caller opens and closes the stream.
     */
    void write(DataOutputStream paramDataOutputStream) throws IOException
    {
      writeText(paramDataOutputStream, this.playlist.id);
      writeText(paramDataOutputStream, this.playlist.name);
      paramDataOutputStream.writeInt(this.playlist.sourceType);
      paramDataOutputStream.writeInt(this.playlist.sortOrder);
      writeText(paramDataOutputStream, this.playlist.folder);
      paramDataOutputStream.writeInt(this.playlist.stage);
      paramDataOutputStream.writeInt(this.playlist.tracks.size());
      for (PlaylistTrack localPlaylistTrack : this.playlist.tracks)
      {
        writeText(paramDataOutputStream, localPlaylistTrack.file);
        writeText(paramDataOutputStream, localPlaylistTrack.title);
        writeText(paramDataOutputStream, localPlaylistTrack.description);
        writeText(paramDataOutputStream, localPlaylistTrack.trackType);
      }
    }

    private static void writeText(DataOutputStream paramDataOutputStream, String paramString) throws IOException
    {
      // Each text is a flag byte, then, if present, writeUTF's two-byte length and the bytes. null
      // is one false byte; "ab" is true, then length 2, then two bytes. writeUTF throws
      // UTFDataFormatException for text over 65535 encoded bytes.
      paramDataOutputStream.writeBoolean(paramString != null);
      if (paramString != null)
        paramDataOutputStream.writeUTF(paramString);
    }

    private static String readText(DataInputStream paramDataInputStream) throws IOException
    {
      // A false flag reads back as null, so null and "" stay distinct.
      return paramDataInputStream.readBoolean() ? paramDataInputStream.readUTF() : null;
    }
  }

  /**
   * Builds a new playlist from parallel arrays, one track per index. Once cancelled it builds
   * nothing.
   */
  static final class PlaylistExpander
  {
    enum ExpandState { NONE, RUNNING, FINISHED, CANCELLED }

    final String id;
    final String name;
    /**
     * Left at 0 or null unless a caller sets them before build.
     */
    int sourceType;
    int sortOrder;
    String folder;
    int stage;
    /**
     * Volatile so a cancel from another thread stops the addTracks loop at its next index.
     */
    volatile ExpandState state = ExpandState.NONE;
    private final List<PlaylistTrack> tracks = new ArrayList<PlaylistTrack>();

    PlaylistExpander(String paramId, String paramName)
    {
      this.id = paramId;
      this.name = paramName;
    }

    void cancel()
    {
      this.state = ExpandState.CANCELLED;
    }

    boolean isCancelled()
    {
      return this.state == ExpandState.CANCELLED;
    }

    PlaylistExpander addTracks(String[] paramFiles, String[] paramTitles, String[] paramDescriptions, String[] paramTypes)
    {
      // Only the first call moves the state off NONE; a cancelled expander stays cancelled.
      if (this.state == ExpandState.NONE)
        this.state = ExpandState.RUNNING;
      // The files array sets the count, and the other three must be at least as long. With 3 files
      // and 2 titles, two tracks are added and then index 2 throws ArrayIndexOutOfBoundsException.
      for (int i = 0; (i < paramFiles.length) && (!isCancelled()); i++)
        this.tracks.add(new PlaylistTrack(paramFiles[i], paramTitles[i], paramDescriptions[i], paramTypes[i]));
      return this;
    }

    Playlist build()
    {
      if (isCancelled())
        return null;
      // Building with no tracks added is allowed and yields an empty playlist, as Audio271328 does
      // for its default.
      this.state = ExpandState.FINISHED;
      // A copy, so tracks added after build do not change the built playlist.
      return new Playlist(this.id, this.name, this.sourceType, this.sortOrder, this.folder, this.stage,
          new ArrayList<PlaylistTrack>(this.tracks));
    }
  }
}
