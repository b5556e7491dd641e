/*
 * Runs the main list screen. onCreate registers for the playlist manager's local broadcasts, asks
 * the manager to load the saved playlist, and starts and binds the cache service. The receiver
 * then fills items, and the adapter redraws them. Rows read their cache state through the bound
 * CacheControl, which is null until the connection arrives and after it drops, so every use of
 * cache checks it first. A tap hands the item to TrackLookup with a listener tied to this
 * activity. A long press shows a loading dialog, reads the file's tags on a worker thread and
 * reports back on the main thread.
 */
package com.elnobex.alex.hoyer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: a header image above the tracks of the current playlist. It loads the
 * saved playlist, or expands the default one from the resources, binds AudioCacheService for the
 * tracks' cache states, plays a tapped track and shows a long-pressed track's info.
 */
public class Audio271328 extends Activity
  implements CacheControl.StatusListener
{
  /**
   * Name of the saved playlist file: it goes into the load request, serves as the id of the
   * default playlist and is the FILENAME the default expansion saves to.
   */
  static final String PLAYLIST_FILENAME = "playlist";
  /**
   * Cache file name the bound cache service is pointed at, and the name AudioService is told to
   * look up when playing.
   */
  static final String CACHE_FILENAME = "audio_cache";

  /**
   * Parts of the info dialog: infoTitle becomes dialog 2's title, and the rest are formatted into
   * infoText by buildTrackInfoText. They start empty rather than null.
   */
  String infoTitle = "";
  String infoArtist = "";
  String infoAlbum = "";
  String infoGenre = "";
  String infoComment = "";
  String infoDescription = "";
  /**
   * The text of dialog 2, built from the info fields.
   */
  String infoText = "";
  /**
   * onItemClicked clears this before its lookup call and shows it as a toast if the call left one.
   */
  String lastErrorMessage;
  boolean showTrackInfo;
  /**
   * The item whose info is loading; null when none is.
   */
  AudioItem infoItem;
  /**
   * The bound cache service; null before onServiceConnected and after onServiceDisconnected.
   */
  CacheControl cache;
  /**
   * Rows shown by the adapter, rebuilt whole by showPlaylist.
   */
  private final List<AudioItem> items = new ArrayList<AudioItem>();
  private final ItemAdapter adapter = new ItemAdapter();

  /**
   * Only the three actions in the filter reach it. NOT_LOADED starts the default expansion, while
   * LOADED and EXPANDED both redraw from whatever playlist the manager now holds as current.
   */
  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      if (paramIntent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
        expandDefaultPlaylist();
      else
        showPlaylist(Audio271328_PlaylistManager.getCurrentPlaylist());
    }
  };

  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The binder is expected to be a ServiceBinder wrapping AudioCacheService; the cast is
      // unchecked because of the generic type.
      AudioCacheService localAudioCacheService = ((ServiceBinder<AudioCacheService>)paramIBinder).getService();
      localAudioCacheService.setCurrentFile(CACHE_FILENAME, false);
      localAudioCacheService.setStatusListener(Audio271328.this);
      Audio271328.this.cache = localAudioCacheService;
      // Rows bound before the connection showed a blank state, so the whole list is redrawn once
      // the cache is known.
      Audio271328.this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio271328.this.cache = null;
    }
  };

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.audio_271328);
    Glide.with(this).load(R.drawable.header).into((ImageView)findViewById(R.id.header));
    RecyclerView localRecyclerView = (RecyclerView)findViewById(R.id.list);
    localRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    localRecyclerView.setAdapter(this.adapter);

    // Action names are the manager's prefix plus "broadcast." and the event name, so they must
    // match what the manager sends. The receiver is registered before the load request starts, so
    // no answer can arrive before anyone listens.
    String broadcastPrefix = Audio271328_PlaylistManager.getActionPrefix() + "broadcast.";
    IntentFilter localIntentFilter = new IntentFilter(broadcastPrefix + "PLAYLIST_LOADED");
    localIntentFilter.addAction(broadcastPrefix + "PLAYLIST_EXPANDED");
    localIntentFilter.addAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
    // An intent carrying CATEGORY_DEFAULT only matches filters that list it, and the cache
    // services' sendAnswer adds it to every answer.
    localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, localIntentFilter);
    startService(Audio271328_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

    // The same intent both starts and binds the service, so the service stays running as a started
    // service after unbindService in onDestroy.
    Intent localIntent = new Intent("com.elnobex.alex.hoyer.AudioCache.action.START", null, this, AudioCacheService.class);
    startService(localIntent);
    bindService(localIntent, this.cacheConnection, BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy()
  {
    // The listener is cleared before unbinding, so the service stops calling back into this
    // finished activity.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
    if (this.cache != null)
      this.cache.setStatusListener(null);
    unbindService(this.cacheConnection);
    super.onDestroy();
  }

  /**
   * No playlist loaded: an empty one becomes current and is expanded from the default arrays,
   * then saved.
   */
  private void expandDefaultPlaylist()
  {
    Audio271328_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
    Intent localIntent = new Intent(Audio271328_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio271328_PlaylistManager.class);
    // The extras carry the resource ids of the four parallel string arrays, not their contents,
    // and ask the manager to save the result under PLAYLIST_FILENAME.
    localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
    localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
    localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
    localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    localIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    startService(localIntent);
  }

  private void showPlaylist(Playlist paramPlaylist)
  {
    // A null playlist leaves the list empty.
    this.items.clear();
    if (paramPlaylist != null)
      for (PlaylistTrack localPlaylistTrack : paramPlaylist.tracks)
        this.items.add(new AudioItem(localPlaylistTrack));
    this.adapter.notifyDataSetChanged();
  }

  @Override
  public void onItemStateChanged(String paramString, CacheItem.ItemState paramItemState)
  {
    // The url and state are ignored; any change redraws every row.
    this.adapter.notifyDataSetChanged();
  }

  void onItemClicked(AudioItem paramAudioItem)
  {
    // Only a message set while TrackLookup.find runs on this thread is shown as a toast.
    this.lastErrorMessage = null;
    TrackLookup.find(this, paramAudioItem, new AudioTrackListener(this, paramAudioItem));
    if (this.lastErrorMessage != null)
      Toast.makeText(this, this.lastErrorMessage, Toast.LENGTH_SHORT).show();
  }

  /**
   * Plays the track: from the cache when it holds the file (or when no cache is bound, from the
   * URL), else once the download that it starts has finished.
   */
  void playTrack(AudioItem paramAudioItem, PlaylistTrack paramPlaylistTrack)
  {
    // The same PLAY intent serves both paths: it is either started here directly or wrapped in a
    // PendingIntent for the cache service.
    Intent localIntent = new Intent("com.elnobex.alex.hoyer.AudioService.action.PLAY", null, this, AudioService.class);
    localIntent.putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", paramPlaylistTrack.file);
    localIntent.putExtra("com.elnobex.alex.hoyer.extra.AUDIO_CACHE_FILENAME", CACHE_FILENAME);
    CacheControl localCacheControl = this.cache;
    if ((localCacheControl != null) && (!localCacheControl.isCached(paramPlaylistTrack.file)))
      localCacheControl.download(paramPlaylistTrack.file, false, true, PendingIntent.getService(this,
          paramPlaylistTrack.file.hashCode(), localIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    else
      startService(localIntent);
  }

  /**
   * Drops the old info dialog.
   */
  void removeTrackInfoDialog()
  {
    // Activity keeps each created dialog by id, so dropping it makes the next showDialog(2) call
    // onCreateDialog again with the current title and text.
    removeDialog(2);
  }

  /**
   * Builds the info dialog's text from the info fields.
   */
  void buildTrackInfoText()
  {
    this.infoText = getString(R.string.track_info_text, this.infoArtist, this.infoAlbum, this.infoGenre,
        this.infoDescription, this.infoComment);
  }

  /**
   * Ends the loading state.
   */
  void endTrackInfoLoading()
  {
    // With infoItem null, onCreateDialog(3) falls back to an empty title.
    this.infoItem = null;
  }

  /**
   * Shows dialog 3 while the item's tags are read off the main thread; an item with no
   * downloaded file shows only its title and description.
   */
  void loadTrackInfo(final AudioItem paramAudioItem)
  {
    // infoItem is set before showDialog(3) because onCreateDialog reads it for the dialog title.
    this.infoItem = paramAudioItem;
    showDialog(3);
    // With no cache bound or no downloaded file there are no tags to read. runOnUiThread runs the
    // ready task at once here, since long presses arrive on the main thread.
    if ((this.cache == null) || (!this.cache.isCached(paramAudioItem.file)))
    {
      runOnUiThread(new AudioTrackReadyTask(this, paramAudioItem));
      return;
    }
    // The path is read on the main thread before the worker starts, so the worker never touches
    // the cache.
    final String path = this.cache.getPath(paramAudioItem.file);
    final AudioLoadListener localAudioLoadListener = new AudioTrackInfoListener(this, paramAudioItem);
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // The error task is the default and is replaced only once all three tags are read, so
        // exactly one of the two tasks reaches the main thread.
        Runnable localRunnable = new AudioTrackErrorTask(Audio271328.this);
        MediaMetadataRetriever localMediaMetadataRetriever = new MediaMetadataRetriever();
        try
        {
          localMediaMetadataRetriever.setDataSource(path);
          String artist = localMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
          String album = localMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
          String genre = localMediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
          // A track with none of the three tags yields null; otherwise missing tags become empty
          // strings. For example, artist "A" with no album or genre gives ("A", "", "").
          final TrackDetails localTrackDetails = (artist == null) && (album == null) && (genre == null) ? null
              : new TrackDetails(artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
          localRunnable = new Runnable()
          {
            @Override
            public void run()
            {
              localAudioLoadListener.onLoaded(localTrackDetails);
            }
          };
        }
        catch (RuntimeException localRuntimeException)
        {
          // An unreadable path makes setDataSource throw IllegalArgumentException, a
          // RuntimeException, which leaves the error task in place.
          localRuntimeException.printStackTrace();
        }
        finally
        {
          try
          {
            // Frees the retriever whether or not reading worked.
            localMediaMetadataRetriever.release();
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
          }
        }
        runOnUiThread(localRunnable);
      }
    }).start();
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    // Dialog 2 shows the fields as they were when it was created.
    if (paramInt == 2)
      return new AlertDialog.Builder(this).setTitle(this.infoTitle).setMessage(this.infoText)
          .setPositiveButton(android.R.string.ok, null).create();
    if (paramInt == 3)
      return new AlertDialog.Builder(this).setTitle(this.infoItem != null ? this.infoItem.title : "")
          .setMessage(R.string.loading_track_info).create();
    return super.onCreateDialog(paramInt);
  }

  private final class ItemAdapter extends RecyclerView.Adapter<ItemHolder>
  {
    @Override
    public ItemHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt)
    {
      return new ItemHolder(getLayoutInflater().inflate(R.layout.audio_item, paramViewGroup, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder paramItemHolder, int paramInt)
    {
      // Views are recycled, so the holder's item is reset on every bind and clicks act on the
      // row's current item.
      AudioItem localAudioItem = Audio271328.this.items.get(paramInt);
      paramItemHolder.item = localAudioItem;
      paramItemHolder.title.setText(localAudioItem.title);
      paramItemHolder.description.setText(localAudioItem.description);
      // getItem never returns null: an unknown URL yields a fresh item in state READY, so rows not
      // in the cache show READY. With no cache bound, the field is blank.
      paramItemHolder.state.setText(Audio271328.this.cache != null ? Audio271328.this.cache.getItem(localAudioItem.file).state.name() : "");
    }

    @Override
    public int getItemCount()
    {
      return Audio271328.this.items.size();
    }
  }

  private final class ItemHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener, View.OnLongClickListener
  {
    final TextView title;
    final TextView description;
    final TextView state;
    AudioItem item;

    ItemHolder(View paramView)
    {
      super(paramView);
      this.title = (TextView)paramView.findViewById(R.id.title);
      this.description = (TextView)paramView.findViewById(R.id.description);
      this.state = (TextView)paramView.findViewById(R.id.state);
      paramView.setOnClickListener(this);
      paramView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View paramView)
    {
      onItemClicked(this.item);
    }

    @Override
    public boolean onLongClick(View paramView)
    {
      loadTrackInfo(this.item);
      // Returning true consumes the long press, so the click listener does not also fire.
      return true;
    }
  }
}
