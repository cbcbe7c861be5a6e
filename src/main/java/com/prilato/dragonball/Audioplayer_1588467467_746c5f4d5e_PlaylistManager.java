/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is written to
 * SharedPreferences, so the static status helpers can answer without a running service instance.
 * Loading reads a file through a PlaylistLoader and checks its age. Expanding builds a new
 * playlist from the current playlist's metadata plus four string-array resources, and can then
 * save it. Both store the result in the static currentPlaylist, which save and expand read. A
 * cancel request arrives through onStartCommand on the main thread and sets volatile flags that
 * the worker checks after each step.
 */
package com.prilato.dragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588467467_746c5f4d5e_PlaylistManager extends IntentService
{
  /**
   * Each request action pairs with the broadcast action sent when that request succeeds; failures
   * of any kind use BROADCAST_ERROR.
   */
  private static final String LOAD_ACTION = "com.prilato.dragonball.Audioplayer_1588467467_746c5f4d5e.PlaylistManager.action.LOAD";
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.prilato.dragonball.Audioplayer_1588467467_746c5f4d5e.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String SAVE_ACTION = "com.prilato.dragonball.Audioplayer_1588467467_746c5f4d5e.PlaylistManager.action.SAVE";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.prilato.dragonball.Audioplayer_1588467467_746c5f4d5e.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String EXPAND_ACTION = "com.prilato.dragonball.Audioplayer_1588467467_746c5f4d5e.PlaylistManager.action.EXPAND";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.prilato.dragonball.Audioplayer_1588467467_746c5f4d5e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String CANCEL_ACTION = "com.prilato.dragonball.Audioplayer_1588467467_746c5f4d5e.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_ERROR =
      "com.prilato.dragonball.Audioplayer_1588467467_746c5f4d5e.PlaylistManager.broadcast.ERROR";

  /**
   * Preferences file and key where setStatus stores the status name; getStatus reads the same
   * pair, so the last status outlives the service instance.
   */
  private static final String SHARED_PREFS_NAME =
      "com.prilato.dragonball.Audioplayer_1588467467_746c5f4d5e.PlaylistManager";
  private static final String STATUS_KEY="STATUS";

  /**
   * Extra keys shared by incoming request intents and outgoing broadcasts.
   */
  private static final String PLAYLIST_ID="com.prilato.dragonball.PlaylistManager.extra.PLAYLIST_ID";
  private static final String MAX_AGE_MILLISECS="com.prilato.dragonball.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String FILENAME="com.prilato.dragonball.PlaylistManager.extra.FILENAME";
  private static final String FILES_RES_ID="com.prilato.dragonball.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID="com.prilato.dragonball.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID="com.prilato.dragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID="com.prilato.dragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING="com.prilato.dragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String STATUS="com.prilato.dragonball.PlaylistManager.extra.STATUS";

  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send this
   * copy, so setStatus must run before them.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  /**
   * These are volatile because onStartCommand writes them on the main thread while onHandleIntent
   * runs on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  // Playlist shared between the service and its callers
  private static Playlist currentPlaylist;

  public Audioplayer_1588467467_746c5f4d5e_PlaylistManager()
  {
    // The name given here becomes the worker thread's name.
    super("Audioplayer_1588467467_746c5f4d5e_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    // Only the NOT_LOADED broadcast builds its action from this prefix; the other actions are full
    // constants.
    return "com.prilato.dragonball.Audioplayer_1588467467_746c5f4d5e.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    // These helpers read the persisted status rather than the instance field, so callers outside
    // the service get the last written value.
    PlaylistStatus status=getStatus(context);
    return (status==PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status=getStatus(context);
    return ( (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING) );
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status=getStatus(context);
    return ( (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING) );
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status=PlaylistStatus.UNKNOWN;
    SharedPreferences prefs=context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    // Returns UNKNOWN when no status has been stored yet. valueOf needs the stored string to match
    // a PlaylistStatus constant name, which setStatus ensures by writing name().
    if (prefs!=null && prefs.contains(STATUS_KEY) )
    {
      String valueStr=prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
      status=PlaylistStatus.valueOf(valueStr);
    }
    return status;
  }

  static Intent createLoadIntent(final Context context, final String filename)
  {
    Intent intent=new Intent(LOAD_ACTION, null, context, Audioplayer_1588467467_746c5f4d5e_PlaylistManager.class);
    intent.putExtra(FILENAME, filename);
    // A max age of 0 turns off the staleness check: in loadPlaylist, maxAgeMillisecs>0L is false,
    // so tooOld is false whatever the file's timestamp. Without this extra, onHandleIntent would
    // default to one day.
    intent.putExtra(MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
      this.broadcastManager= android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs before the intent is queued, so a cancel can reach work that is already
    // running on the worker. The cancel intent still goes to super and is queued, but
    // onHandleIntent does nothing with it.
    if (intent!=null)
    {
      String intentAction=intent.getAction();
      if (CANCEL_ACTION.equals(intentAction))
      {
        cancelled=true;
        // The loader is cancelled by setting its state directly, the expander through its own
        // cancel().
        if (loader!=null) { loader.state= Playlist.PlaylistLoader.LoadState.CANCELLED; }
        if (expander!=null) { expander.cancel(); }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent!=null)
    {
      String action=intent.getAction();
      long maxAgeMillisecs;
      if (LOAD_ACTION.equals(action))
      {
        // LOADING is persisted before validation so other components see the request has started.
        setStatus(PlaylistStatus.LOADING);
        String filename=intent.getStringExtra(FILENAME);
        maxAgeMillisecs=intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

        if ( (filename==null) || "".equals(filename) )
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // loadPlaylist sets the status itself to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
          Playlist playlist=loadPlaylist(filename, maxAgeMillisecs);
          // A cancellation seen after the load takes precedence over whatever the load returned.
          if ( cancelled || (loader!=null && loader.isCancelled() ) || (expander!=null && expander.isCancelled()) )
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist==null)
          {
              // Reached when nothing was returned without a cancellation. The STATUS extra then
              // carries STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
              Intent broadcast=new Intent();
              broadcast.setAction(this.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(STATUS, this.status.name());
              broadcast.putExtra(FILENAME, filename);
              broadcastManager.sendBroadcast(broadcast);
          }
          else
          {
              broadcastPlaylistLoaded(playlist, filename);
          }
        }
      }
      else if (EXPAND_ACTION.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Takes a local snapshot of the static field so that a change made elsewhere during the
        // expansion does not affect this run.
        Playlist inputPlaylist=currentPlaylist;
        if (inputPlaylist==null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          Playlist playlist=null;
          String inputPlaylistId=inputPlaylist.id;
          // Each resource id defaults to 0 when its extra is missing.
          int filesResId=intent.getIntExtra(FILES_RES_ID, 0);
          int titlesResId=intent.getIntExtra(TITLES_RES_ID, 0);
          int descResId=intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId=intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
          String filename=intent.getStringExtra(FILENAME);
          // An empty filename turns off saving here. A null filename passes through, and
          // savePlaylist then rejects it with ERROR_SAVING.
          boolean savePlaylist=("".equals(filename)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
          // Checks for a cancel that arrived before any resources are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError( null, inputPlaylist.id);
            return;
          }
          else
          {
            if (inputPlaylist!=null)
            {
              Resources r=getResources();
              if (r!=null)
              {
                // Kept in the field so that onStartCommand and onDestroy can cancel it.
                expander=new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                if (expander!=null)
                {
                  String[] inputFiles=r.getStringArray(filesResId);
                  String[] inputTitles=r.getStringArray(titlesResId);
                  String[] inputDescriptions=r.getStringArray(descResId);
                  String[] inputTrackTypes=r.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander playlistExpander=expander;
                  // The expanded playlist takes its id, name, description, artwork, category and
                  // author from the input playlist, and its tracks from the four arrays.
                  playlistExpander.description=inputPlaylist.description;
                  playlistExpander.artwork=inputPlaylist.artwork;
                  playlistExpander.category=inputPlaylist.category;
                  playlistExpander.author=inputPlaylist.author;
                  playlist=playlistExpander.addTracks(inputFiles, inputTitles, inputDescriptions, inputTrackTypes).build();
                }
              }
            }
          }

          // A cancellation during building wins over a built playlist.
          if ( cancelled || ((expander!=null) && expander.isCancelled()) )
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError( null, inputPlaylistId);
          }
          else if (playlist==null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, inputPlaylistId);
          }
          else
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the input playlist, and the broadcast then replaces
            // currentPlaylist with the expanded one.
            AudioService.onPlaylistExpanded(inputPlaylist);
            broadcastPlaylistExpanded(playlist);
            if (savePlaylist)
            {
              // Runs in the same worker call, so the status moves from EXPANDED to SAVING and then
              // to SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          }
        }
      }
      else if (SAVE_ACTION.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename=intent.getStringExtra(FILENAME);
        // Saves whatever the static currentPlaylist holds when this intent is handled.
        savePlaylist( getCurrentPlaylist(), filename);
      }
      else if (CANCEL_ACTION.equals(action))
      {
          // handled in onStartCommand
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // savePlaylist reuses the loader field for writing, so the loader is not cancelled while a
    // save is in progress.
    if (status!=PlaylistStatus.SAVING)
    {
      if (loader!=null && (loader.isPending() || loader.isRunning()) )
      {
        loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander!=null)
    {
      if ( expander.isPending() || expander.isRunning() )
      {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist=playlist;
  }

  private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
  {
    Playlist playlist=null;
    // Stored in the field so that a cancel can set its state.
    loader=new Playlist.PlaylistLoader();
    try
    {
      if (loader!=null)
      {
        long loadStartTimeMillisecs=System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed())
        {
          // nothing was loaded
          if (loader.hasFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else
        {
          // Example: a load that starts at 10,000 ms with a file timestamp of 4,000 gives an age
          // of 6,000. With a max age of 5,000 the file is STALE and no playlist is returned. A
          // timestamp later than the start time gives a negative age, which also counts as stale.
          long ageMillisecs= (loadStartTimeMillisecs-loader.timestamp);
          boolean tooOld=(maxAgeMillisecs>0L) && (ageMillisecs<0L || ageMillisecs>maxAgeMillisecs);
          if (tooOld)
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
              playlist=loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService is told only about fresh playlists.
              AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A missing playlist or filename ends with ERROR_SAVING and an error broadcast, without
    // touching the loader.
    if ( (playlist==null) || (filename==null) || "".equals(filename) )
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Wraps the playlist in a loader so the same class performs the write; it is stored in the
      // field that onDestroy checks.
      loader=new Playlist.PlaylistLoader(playlist);
      if (loader==null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename)
  {
      if (playlist!=null)
      {
          Intent intent=new Intent();
          intent.setAction(BROADCAST_PLAYLIST_LOADED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see the
          // new playlist.
          this.currentPlaylist=playlist;
          intent.putExtra(FILENAME, filename);
          intent.putExtra(PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(intent);
      }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent=new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist)
  {
      if (playlist!=null)
      {
          Intent intent=new Intent();
          intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the current one before receivers are notified.
          this.currentPlaylist=playlist;
          intent.putExtra(PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(intent);
      }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent=new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The filename and playlist id are added only when non-null, so receivers must allow either to
    // be absent.
    intent.putExtra(STATUS, this.status.name() );
    if (filename!=null) { intent.putExtra(FILENAME, filename); }
    if (playlistId!=null) { intent.putExtra(PLAYLIST_ID, playlistId); }
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatusToPrefs(String key, PlaylistStatus status)
  {
    SharedPreferences prefs=getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs!=null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor!=null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call made right after setStatus returns sees
        // the new value.
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    // Updates the in-memory copy first so that broadcasts sent next carry the same status that was
    // persisted.
    this.status=status;
    saveStatusToPrefs(STATUS_KEY, status);
  }
}
