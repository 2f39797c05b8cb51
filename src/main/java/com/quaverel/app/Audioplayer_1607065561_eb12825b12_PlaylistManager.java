/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * then reports each result as a local broadcast. A LOAD request reads a playlist file and rejects
 * it if it is too old, and a successful load becomes the shared current playlist. EXPAND builds a
 * new playlist from that current one plus string-array resources, replaces it, and can then save
 * it. SAVE writes the current playlist to a file. Each step records a ManagerStatus both in a
 * volatile field and in SharedPreferences, and the static query methods read it from there. CANCEL
 * is handled early, on the main thread, through the loader, expander and cancelled fields.
 */
package com.quaverel.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results as local broadcasts.
 */
public class Audioplayer_1607065561_eb12825b12_PlaylistManager extends IntentService {
  /**
   * Static, so it is shared by every instance of this service and outlives each one. A successful
   * LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Sends intents only to receivers registered in this app's process, through the
   * LocalBroadcastManager.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * These fields are written on the worker thread and read on the main thread by onStartCommand
   * and onDestroy, so they are volatile to make each write visible across the two threads.
   */
  private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL request. It is checked after a load and before an expansion starts.
   */
  private volatile boolean cancelled;

  public Audioplayer_1607065561_eb12825b12_PlaylistManager() {
    super("Audioplayer_1607065561_eb12825b12_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist aPlaylist) {
    currentPlaylist = aPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel any pending operations if the service is terminating.
    // If the status is SAVING, don't cancel the loader here.
    if (status != ManagerStatus.SAVING) {
      // Only a loader that is still pending or running is moved to CANCELLED, so a finished loader
      // keeps its final state.
      if (loader != null && (loader.state == Playlist.PlaylistFile.FileState.PENDING || loader.state == Playlist.PlaylistFile.FileState.RUNNING)) {
        loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }

    if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
      expander.cancel();
    }

    // Finally, destroy the base service.
    super.onDestroy();
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued. A CANCEL queued behind a
   * long load or expansion would only reach onHandleIntent after that work had finished, so
   * cancellation is applied here. It flags the loader and expander that the worker thread is
   * using.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The intent is still queued, CANCEL included. onHandleIntent then ignores CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(ManagerStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is absent, a file older than one day counts as stale. createLoadIntent
        // passes 0, and loadPlaylist treats 0 as no age limit.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty name fails at once with ERROR_LOADING. The error broadcast carries the
        // name only if it is not null.
        if (filename == null || "".equals(filename)) {
          setStatus(ManagerStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          // Loading runs synchronously here. Afterwards any of the three cancel sources wins over
          // the result, even if a playlist was loaded.
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

          // Check again whether a loader has been set to cancel
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(ManagerStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (loadedPlaylist == null) {
              // Broadcast an event for any unsuccessful attempt to fetch the playlist
              final Intent notLoadedIntent = new Intent();
              // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
              // ERROR_LOADING, as set by loadPlaylist.
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(notLoadedIntent);
            }
            else {
              if (loadedPlaylist != null) {
                final Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers reading
                // getCurrentPlaylist see the new one.
                currentPlaylist = loadedPlaylist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcaster.sendBroadcast(playlistLoadedIntent);
              }
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(ManagerStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // The static field is copied to a local, so a later replacement cannot change which
        // playlist this request expands.
        Playlist playlistToExpand = currentPlaylist;

        if (playlistToExpand == null) {
          setStatus(ManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String expandedPlaylistId = playlistToExpand.id;

        // All four arrays are read without any check, so each id must name a string-array
        // resource.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename still passes the empty-string test. In that case autoSave follows the
        // flag alone, and savePlaylist then reports ERROR_SAVING.
        final boolean autoSave = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        if (cancelled) {
          // If explicitly cancelled (e.g. by the user), don't expand the current playlist.
          setStatus(ManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        }
        else if (playlistToExpand != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander is stored in the field before the long addTracks call, so
            // onStartCommand or onDestroy can cancel it while it runs.
            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
            if (expander != null) {
              final String[] origins = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypeNames = resources.getStringArray(trackTypesResId);

              Playlist.PlaylistExpander playlistExpander = expander;
              // The source playlist's info, tags, options and attributes are carried over, so the
              // built playlist keeps them next to its new tracks.
              playlistExpander.info = playlistToExpand.info;
              playlistExpander.tags = playlistToExpand.tags;
              playlistExpander.options = playlistToExpand.options;
              playlistExpander.attributes = playlistToExpand.attributes;
              expandedPlaylist = playlistExpander.addTracks(origins,
                                                            titles,
                                                            descriptions,
                                                            trackTypeNames)
                                    .build();
            }
          }
        }

        // Check again whether an expander has been set to cancel
        if (expander != null && expander.isCancelled()) {
          // Only the expander's own state decides this branch. It covers a cancel that arrived
          // while addTracks was running.
          setStatus(ManagerStatus.CANCELLED_EXPANDING);
          broadcastError(null, expandedPlaylistId);
        }
        else {
          if (expandedPlaylist != null) {
            setStatus(ManagerStatus.EXPANDED);

            // AudioService is told first. The shared playlist is replaced and the broadcast sent
            // after that, and the saved broadcast, if any, follows the expanded one.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            final Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(playlistExpandedIntent);

            if (autoSave) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(ManagerStatus.ERROR_EXPANDING);
            broadcastError(null, expandedPlaylistId);
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(ManagerStatus.SAVING);
        // SAVING is recorded before the checks in savePlaylist. A request with no current playlist
        // or no filename therefore goes from SAVING to ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Already handled in onStartCommand.
      }
    }
  }

  /**
   * Returns the playlist only when the file loads, is not cancelled or INVALID, and passes the age
   * check. Every other path returns null, and the reason is left in status.
   */
  private Playlist loadPlaylist(String aFilename, long aMaxAbsAge) {
    Playlist playlist = null;
    // The field holds the new loader so that a cancel arriving during load can reach it.
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        long fileTime = 0;
        final long now = System.currentTimeMillis();
        loader.load(this, aFilename);

        if (! loader.isCancelled() && ! (loader.state == Playlist.PlaylistFile.FileState.INVALID)) {
          // The age is computed from the time stored in the file's content.
          fileTime = loader.timestamp;
          // The age comes from the timestamp stored in the file. For example, with a one-day limit
          // of 86,400,000 ms, a file stamped two days ago gives a diff of 172,800,000 and is
          // STALE. A negative diff, meaning a timestamp in the future, is also STALE. A limit of 0
          // or less skips the check.
          long diff = now - fileTime;
          if (aMaxAbsAge > 0 && (diff < 0 || diff > aMaxAbsAge)) {
            setStatus(ManagerStatus.STALE);
          }
          else {
            playlist = new Playlist(this.loader, this);
            setStatus(ManagerStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.state == Playlist.PlaylistFile.FileState.INVALID) {
          setStatus(ManagerStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe) {
        // FileNotFoundException is caught before IOException because it is a subclass, and the
        // reverse order would not compile. A missing file becomes NOT_FOUND, and any other I/O
        // failure becomes ERROR_LOADING.
        setStatus(ManagerStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(ManagerStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
   * error broadcast. The loader field is replaced with a file wrapping the playlist, which
   * onDestroy leaves alone while the status is SAVING.
   */
  private void savePlaylist(Playlist aPlaylist, String aFilename) {
    boolean success = false;
    if (aPlaylist != null && aFilename != null && ! "".equals(aFilename)) {
      setStatus(ManagerStatus.SAVING);
      loader = new Playlist.PlaylistFile(aPlaylist);
      if (loader == null) {
        return;
      }

      try {
        loader.save(this, aFilename);
        success = true;
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    if (success) {
      setStatus(ManagerStatus.SAVED);
      broadcastSaved(aFilename);
    }
    else {
      setStatus(ManagerStatus.ERROR_SAVING);
      broadcastError(aFilename, null);
    }
  }

  /**
   * The field and the stored copy are updated together. Instance code reads the field, while the
   * static helpers, which have no service instance, read the stored copy.
   */
  private void setStatus(ManagerStatus aStatus) {
    status = aStatus;
    storeStatus("STATUS", aStatus);
  }

  private void storeStatus(String aKey, ManagerStatus aStatusToStore) {
    // commit writes synchronously. This runs only from onHandleIntent paths, so it runs on the
    // worker thread.
    SharedPreferences settings = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(aKey, aStatusToStore.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored. Stored values always come from name(), so
   * valueOf maps them back to the same constant.
   */
  static ManagerStatus getStatus(ContextWrapper aContext) {
    ManagerStatus mgrStatus = ManagerStatus.UNKNOWN;
    SharedPreferences settings = aContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings != null && settings.contains("STATUS")) {
        String status = settings.getString("STATUS", ManagerStatus.UNKNOWN.name());
        mgrStatus = ManagerStatus.valueOf(status);
      }
    }
    return mgrStatus;
  }

  /**
   * These helpers read the last stored status. Because SharedPreferences persists, that status
   * outlives the service instance that wrote it.
   */
  static boolean isExpanding(ContextWrapper aContext) {
    return getStatus(aContext) == ManagerStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper aContext) {
    ManagerStatus status = getStatus(aContext);
    return status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper aContext) {
    ManagerStatus status = getStatus(aContext);
    return status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING;
  }

  /**
   * Name of the private SharedPreferences file that holds the STATUS key.
   */
  private static final String SETTINGS = "com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager";

  /**
   * Shared by the action and broadcast strings. The EXTRA keys use a shorter prefix, so they do
   * not start with it.
   */
  public static String getActionPrefix() { return "com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager."; }

  public static final String ACTION_LOAD     = "com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND   = "com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE     = "com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL   = "com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager.action.CANCEL";

  public static final String EXTRA_FILENAME                = "com.quaverel.app.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS                  = "com.quaverel.app.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID             = "com.quaverel.app.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS       = "com.quaverel.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID            = "com.quaverel.app.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID           = "com.quaverel.app.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.quaverel.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.quaverel.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.quaverel.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_LOADED     = "com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED      = "com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR               = "com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager.broadcast.ERROR";

  /**
   * A max age of 0 turns off the staleness check, so this load accepts a file with any timestamp.
   */
  static Intent createLoadIntent(Context aContext, String aFileName) {
    final Intent intent = new Intent(
        ACTION_LOAD,
        null,
        aContext,
        Audioplayer_1607065561_eb12825b12_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, aFileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private void broadcastSaved(String aFileName) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, aFileName);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * The current status goes into every error broadcast, so receivers can tell which step failed.
   * The filename and playlist id are added only when they are not null.
   */
  private void broadcastError(String aFileName, String aPlaylistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (aFileName != null) {
      intent.putExtra(EXTRA_FILENAME, aFileName);
    }
    if (aPlaylistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
    }
    broadcaster.sendBroadcast(intent);
  }
}
