/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is caught earlier, in onStartCommand on the main thread, where it sets a flag and cancels
 * the active loader or expander. Each step records a PlaylistStatus through setStatus, which keeps
 * it in a field and commits it to SharedPreferences so the static helpers can query it without a
 * service instance. Results leave as local broadcasts: loaded, not loaded, expanded, saved, or an
 * error carrying the status name. EXPAND and SAVE work on the static currentPlaylist, so a LOAD
 * (or setCurrentPlaylist) has to come first.
 */
package com.elnobex.alex.hoyer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271328_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance and is shared with getCurrentPlaylist
   * callers; it is replaced after each successful load or expansion.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent; nothing in this class clears it, so it stays set for the life of
   * this service instance.
   */
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistFile loader = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * A max age of 0 tells loadPlaylist to accept the file whatever its age.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.example.musicapp.Audio271328.PlaylistManager.action.LOAD", null, paramContext, Audio271328_PlaylistManager.class);
    localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns a playlist only when the file is non-empty, its save state is not FAILED and its age
   * is within maxAgeMillis; otherwise null. An empty file sets no status here, leaving LOADING for
   * onHandleIntent to treat as cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist localPlaylist = null;
    PlaylistStatus localPlaylistStatus;
    // Stored in the field before loading so a CANCEL arriving meanwhile can mark its saveState
    // CANCELLED.
    this.loader = new Playlist.PlaylistFile();
    try
    {
      // Taken before the load, so the time spent reading does not count toward the age.
      long now = System.currentTimeMillis();
      this.loader.load(this, filename);
      if ((!this.loader.isEmpty()) && (this.loader.saveState != Playlist.PlaylistFile.SaveState.FAILED))
      {
        long age = now - this.loader.lastModifiedMillis;
        // Example: maxAgeMillis 86,400,000 and a file modified 7,200,000 ms ago gives FRESH; a
        // modification time later than now gives a negative age and STALE, unless maxAgeMillis is
        // 0 or below.
        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
        {
          localPlaylist = new Playlist(this.loader);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      // A missing file is not an error broadcast here; onHandleIntent reports it as
      // PLAYLIST_NOT_LOADED with status NOT_FOUND.
      localPlaylistStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(localPlaylistStatus);
    return localPlaylist;
  }

  /**
   * Reads the persisted status rather than the field, so it works from any component holding a
   * context; returns UNKNOWN when no status was ever written.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.example.musicapp.Audio271328.PlaylistManager", MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  /**
   * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
   * plus an error broadcast. MODE_PRIVATE overwrites an existing file.
   */
  private void savePlaylist(Playlist paramPlaylist, String filename)
  {
    if ((paramPlaylist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the shared field so onDestroy and a CANCEL can see the save in progress.
      this.loader = new Playlist.PlaylistFile(paramPlaylist);
      try
      {
        // Marked WRITING before the file is opened, so an open failure also ends as FAILED.
        this.loader.saveState = Playlist.PlaylistFile.SaveState.WRITING;
        DataOutputStream localDataOutputStream = null;
        try
        {
          localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
          this.loader.write(localDataOutputStream);
          this.loader.saveState = Playlist.PlaylistFile.SaveState.WRITTEN;
        }
        catch (IOException localIOException1)
        {
          // Records the failure on the loader, then rethrows so the outer catch sets ERROR_SAVING.
          this.loader.saveState = Playlist.PlaylistFile.SaveState.FAILED;
          throw localIOException1;
        }
        finally
        {
          // An IOException from flush or close also lands in the outer catch, giving ERROR_SAVING;
          // the stream is closed even when flush fails.
          if (localDataOutputStream != null)
          {
            try
            {
              localDataOutputStream.flush();
            }
            finally
            {
              localDataOutputStream.close();
            }
          }
        }
        // Reached only when write, flush and close all succeeded.
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.musicapp.Audio271328.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException2)
      {
        localIOException2.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the new status is stored before any following broadcast and
   * receivers calling readStatus see it.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.example.musicapp.Audio271328.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Sends the current status name, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.example.musicapp.Audio271328.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Shared prefix of the action and broadcast names; the extra keys use a shorter prefix without
   * the class segment.
   */
  public static String getActionPrefix()
  {
    return "com.example.musicapp.Audio271328.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * The three checks below read the persisted status, so they reflect the last state written by
   * any instance of this service.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  public Audio271328_PlaylistManager()
  {
    // Names the worker thread that runs onHandleIntent.
    super("Audio271328_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because every handler broadcasts through it, and onCreate runs before any
    // intent is delivered.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Skipped while status is SAVING, so a save in progress keeps its state; otherwise a loader
    // still in NONE or WRITING is marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
        && ((this.loader.saveState == Playlist.PlaylistFile.SaveState.NONE) || (this.loader.saveState == Playlist.PlaylistFile.SaveState.WRITING)))
      this.loader.saveState = Playlist.PlaylistFile.SaveState.CANCELLED;
    // Only an expander that has not finished (NONE or RUNNING) is cancelled.
    if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.ExpandState.NONE) || (this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent or an action matching none of the branches, including a queued CANCEL, does
    // nothing here.
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.example.musicapp.Audio271328.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = paramIntent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent. createLoadIntent always sets 0.
        long maxAgeMillis = paramIntent.getLongExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A null or empty filename skips loading and ends as ERROR_LOADING with an error
        // broadcast.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist localPlaylist2 = loadPlaylist(filename, maxAgeMillis);
          // Three cases count as a cancelled load: the CANCEL flag, a loader that read nothing, or
          // an expander from an earlier EXPAND that was cancelled.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isEmpty())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (localPlaylist2 != null)
          {
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.example.musicapp.Audio271328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent3.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers can fetch it with getCurrentPlaylist.
            currentPlaylist = localPlaylist2;
            localIntent3.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
            localIntent3.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.broadcastManager.sendBroadcast(localIntent3);
            return;
          }
          // The status sent is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the file's
          // save state was FAILED.
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.example.musicapp.Audio271328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent2.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", this.status.name());
          localIntent2.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(localIntent2);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.example.musicapp.Audio271328.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 == null)
        {
          // EXPAND needs a current playlist to take its id, name and settings from.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = localPlaylist1.id;
        // Each extra names a string-array resource; the four arrays are read in parallel by
        // addTracks.
        int filesResId = paramIntent.getIntExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = paramIntent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = paramIntent.getIntExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = paramIntent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = paramIntent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
        // Requires the flag and a filename that is not empty; a null filename still passes this
        // test and is rejected later by savePlaylist as ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(saveFilename)) && (paramIntent.getBooleanExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        // Checks the CANCEL flag before any resources are read or an expander is built.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          return;
        }
        else
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            // The new expander copies id, name, source type, sort order, folder and stage from the
            // current playlist, then gets the tracks from the four arrays.
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
            String[] files = localResources.getStringArray(filesResId);
            String[] titles = localResources.getStringArray(titlesResId);
            String[] descriptions = localResources.getStringArray(descriptionsResId);
            String[] trackTypes = localResources.getStringArray(trackTypesResId);
            this.expander.sourceType = localPlaylist1.sourceType;
            this.expander.sortOrder = localPlaylist1.sortOrder;
            this.expander.folder = localPlaylist1.folder;
            this.expander.stage = localPlaylist1.stage;
            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
        // Catches a cancel that arrived while the tracks were being added.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          // AudioService is told first, then currentPlaylist is replaced before the broadcast; an
          // optional save follows, with its own statuses and broadcast.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.example.musicapp.Audio271328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent1.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          localIntent1.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(localIntent1);
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, saveFilename);
          return;
        }
        // Reached when getResources returned null or build produced no playlist.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if ("com.example.musicapp.Audio271328.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again; a null current playlist there ends as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist localPlaylist3 = currentPlaylist;
        String filename = paramIntent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
        savePlaylist(localPlaylist3, filename);
        return;
      }
    }
  }

  /**
   * Runs on the main thread as soon as an intent arrives, so CANCEL takes effect while the worker
   * is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.example.musicapp.Audio271328.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.saveState = Playlist.PlaylistFile.SaveState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Asks the service to stop once the flags and cancel calls are set.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
