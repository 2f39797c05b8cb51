/*
 * Runs the playlist manager service through Launch as Android would, and checks the broadcast each
 * job ends with, the current playlist it leaves and the playlist handed to AudioService. The jobs
 * are load, expand from string-array resources, save and cancel; each run starts intents, waits
 * until quiet and reduces the last broadcast to its name plus any status extra. The last test
 * checks Playlist.PlaylistFile alone: saving and loading keep the content and timestamp, a
 * truncated file loads as INVALID, and a missing one throws.
 */
package com.quaverel.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist manager's jobs, through the manager as Android runs it, and the playlist file's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private Application app;

  @Before
  public void setUp() {
    app = Launch.host();
    // The current playlist is static, so it is cleared before each test to keep one test's
    // playlist out of the next.
    Audioplayer_1607065561_eb12825b12_PlaylistManager.setCurrentPlaylist(null);
  }

  @After
  public void tearDown() {
    // The keys are copied first because stop removes entries from Launch.live.
    for (Class<?> serviceClass : new ArrayList<Class<?>>(Launch.live.keySet())) {
      Launch.stop(serviceClass);
    }
  }

  private static Playlist samplePlaylist() {
    // One playlist with an id, title, info, tags, an option, an attribute and a single track,
    // built fresh on each call so tests compare contents, not instances.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "Morning mix");
    expander.info = "Songs for the morning";
    expander.tags = new ArrayList<String>(Arrays.asList("calm", "morning"));
    expander.options = Collections.singletonMap("shuffle", "true");
    expander.attributes = Collections.singletonMap("owner", "me");
    return expander.addTracks(new String[] {"file:///sdcard/a.mp3"}, new String[] {"A"}, new String[] {"The first"}, new String[] {"MUSIC"}).build();
  }

  private Intent managerIntent(String aAction, String aFilename) {
    return new Intent(app, Audioplayer_1607065561_eb12825b12_PlaylistManager.class)
        .setAction(aAction)
        .putExtra(Audioplayer_1607065561_eb12825b12_PlaylistManager.EXTRA_FILENAME, aFilename);
  }

  private Intent expandIntent(String aFilename) {
    // Expand takes four string-array resource ids for the tracks' files, titles, descriptions and
    // types, and is told to save the result under the given filename.
    return managerIntent(Audioplayer_1607065561_eb12825b12_PlaylistManager.ACTION_EXPAND, aFilename)
        .putExtra(Audioplayer_1607065561_eb12825b12_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
        .putExtra(Audioplayer_1607065561_eb12825b12_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
        .putExtra(Audioplayer_1607065561_eb12825b12_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
        .putExtra(Audioplayer_1607065561_eb12825b12_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
        .putExtra(Audioplayer_1607065561_eb12825b12_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
  }

  // Runs the intents and gives the last broadcast, with its status where it has one.
  private String run(Intent... aIntents) throws Exception {
    // Clearing first means the last broadcast comes from these intents; with no intents, run only
    // waits for work already started.
    Launch.broadcasts.clear();
    for (Intent intent : aIntents) {
      Launch.start(intent);
    }
    Launch.runUntilQuiet();
    Intent last = Launch.broadcasts.get(Launch.broadcasts.size() - 1);
    // A PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED
    // NOT_FOUND", and one without a status extra is just its name.
    String name = last.getAction().replace("com.quaverel.app.Audioplayer_1607065561_eb12825b12.PlaylistManager.broadcast.", "");
    String status = last.getStringExtra(Audioplayer_1607065561_eb12825b12_PlaylistManager.EXTRA_STATUS);
    return (status == null) ? name : name + " " + status;
  }

  private static String contentOf(Playlist aPlaylist) {
    // Comparing the file content's string form checks playlists by value, since a loaded playlist
    // is a new object.
    return new Playlist.PlaylistFile(aPlaylist).content.toString();
  }

  @Test
  public void loadMakesASavedPlaylistCurrent() throws Exception {
    new Playlist.PlaylistFile(samplePlaylist()).save(app, "mix.playlist");

    // Loading must broadcast PLAYLIST_LOADED with the playlist's id, make an equal playlist
    // current and hand that same object to AudioService.
    assertEquals("PLAYLIST_LOADED", run(Audioplayer_1607065561_eb12825b12_PlaylistManager.createLoadIntent(app, "mix.playlist")));
    assertEquals("mix", Launch.broadcasts.get(0).getStringExtra(Audioplayer_1607065561_eb12825b12_PlaylistManager.EXTRA_PLAYLIST_ID));
    assertEquals(contentOf(samplePlaylist()), contentOf(Audioplayer_1607065561_eb12825b12_PlaylistManager.getCurrentPlaylist()));
    assertSame(Audioplayer_1607065561_eb12825b12_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(Audioplayer_1607065561_eb12825b12_PlaylistManager.createLoadIntent(app, "missing.playlist")));
    // Sleeping 20 ms makes the saved file older than the 10 ms maximum age given next, so the load
    // reports it STALE and does not load it.
    Thread.sleep(20);
    assertEquals("PLAYLIST_NOT_LOADED STALE", run(managerIntent(Audioplayer_1607065561_eb12825b12_PlaylistManager.ACTION_LOAD, "mix.playlist")
        .putExtra(Audioplayer_1607065561_eb12825b12_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L)));
    // An empty filename ends in an ERROR broadcast with ERROR_LOADING, unlike a missing file's
    // NOT_FOUND.
    assertEquals("ERROR ERROR_LOADING", run(Audioplayer_1607065561_eb12825b12_PlaylistManager.createLoadIntent(app, "")));

    try (FileOutputStream out = app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
      out.write("{\"playlist\": [".getBytes());
    }
    // A truncated JSON file is reported as not loaded with ERROR_LOADING, and afterwards the
    // manager must not report itself loading or expanding.
    assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(Audioplayer_1607065561_eb12825b12_PlaylistManager.createLoadIntent(app, "broken.playlist")));
    assertFalse(Audioplayer_1607065561_eb12825b12_PlaylistManager.isLoadingOrExpanding(app));
  }

  @Test
  public void expandGivesTheCurrentPlaylistTheArraysTracks() throws Exception {
    Audioplayer_1607065561_eb12825b12_PlaylistManager.setCurrentPlaylist(samplePlaylist());

    // With SAVE_AFTER_EXPANDING the last broadcast is PLAYLIST_SAVED, while the first is
    // PLAYLIST_EXPANDED.
    assertEquals("PLAYLIST_SAVED", run(expandIntent("expanded.playlist")));
    Playlist expanded = Audioplayer_1607065561_eb12825b12_PlaylistManager.getCurrentPlaylist();
    assertEquals(Audioplayer_1607065561_eb12825b12_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Launch.broadcasts.get(0).getAction());
    // The first three tracks must carry the playlist_titles array in order, and the sample's
    // attributes must carry over.
    assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), Arrays.asList(expanded.tracks.get(0).title, expanded.tracks.get(1).title, expanded.tracks.get(2).title));
    assertEquals(samplePlaylist().attributes, expanded.attributes);
    assertSame(expanded, AudioService.playlist);
    Playlist.PlaylistFile file = new Playlist.PlaylistFile();
    file.load(app, "expanded.playlist");
    // Reading the saved file back must give the same content as the expanded playlist.
    assertEquals(contentOf(expanded), contentOf(new Playlist(file, app)));

    Audioplayer_1607065561_eb12825b12_PlaylistManager.setCurrentPlaylist(null);
    // Expanding with no current playlist ends in ERROR_EXPANDING.
    assertEquals("ERROR ERROR_EXPANDING", run(expandIntent("expanded.playlist")));
  }

  @Test
  public void saveWritesTheCurrentPlaylist() throws Exception {
    Audioplayer_1607065561_eb12825b12_PlaylistManager.setCurrentPlaylist(samplePlaylist());

    assertEquals("PLAYLIST_SAVED", run(managerIntent(Audioplayer_1607065561_eb12825b12_PlaylistManager.ACTION_SAVE, "saved.playlist")));
    assertEquals("PLAYLIST_LOADED", run(Audioplayer_1607065561_eb12825b12_PlaylistManager.createLoadIntent(app, "saved.playlist")));
    assertEquals(contentOf(samplePlaylist()), contentOf(Audioplayer_1607065561_eb12825b12_PlaylistManager.getCurrentPlaylist()));

    // A null filename makes the save fail; the status kept in settings becomes ERROR_SAVING and
    // the manager must not report itself saving or expanding.
    assertEquals("ERROR ERROR_SAVING", run(managerIntent(Audioplayer_1607065561_eb12825b12_PlaylistManager.ACTION_SAVE, null)));
    assertEquals(ManagerStatus.ERROR_SAVING, Audioplayer_1607065561_eb12825b12_PlaylistManager.getStatus(app));
    assertFalse(Audioplayer_1607065561_eb12825b12_PlaylistManager.isSavingOrExpanding(app));
  }

  @Test
  public void cancelStopsALoadOrAnExpansionUnderWay() throws Exception {
    new Playlist.PlaylistFile(samplePlaylist()).save(app, "mix.playlist");
    Audioplayer_1607065561_eb12825b12_PlaylistManager.setCurrentPlaylist(samplePlaylist());
    Intent cancel = managerIntent(Audioplayer_1607065561_eb12825b12_PlaylistManager.ACTION_CANCEL, null);

    List<String> results = new ArrayList<String>();
    for (Intent work : new Intent[] {Audioplayer_1607065561_eb12825b12_PlaylistManager.createLoadIntent(app, "mix.playlist"), expandIntent(null)}) {
      // An intent with no action starts the manager first, so its worker looper, read from the
      // IntentService field mServiceLooper, can be paused before real work arrives.
      Looper worker = ReflectionHelpers.getField(Launch.start(managerIntent(null, null)), "mServiceLooper");
      shadowOf(worker).pause();
      // While the worker is paused, the job and the cancel are both queued; once unpaused, the job
      // must end with the cancelled status for its kind instead of finishing.
      Launch.start(work);
      Launch.start(cancel);
      shadowOf(worker).unPause();
      results.add(run());
    }

    assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), results);
    // The status kept in settings is the one from the last cancelled job.
    assertEquals(ManagerStatus.CANCELLED_EXPANDING, Audioplayer_1607065561_eb12825b12_PlaylistManager.getStatus(app));
  }

  @Test
  public void theFileKeepsThePlaylistAndItsTime() throws Exception {
    Playlist.PlaylistFile saved = new Playlist.PlaylistFile(samplePlaylist());
    saved.save(app, "mix.playlist");
    Playlist.PlaylistFile loaded = new Playlist.PlaylistFile();
    loaded.load(app, "mix.playlist");

    // The timestamp written on save must read back unchanged and be positive.
    assertEquals(saved.timestamp, loaded.timestamp);
    assertTrue(loaded.timestamp > 0);
    assertEquals(contentOf(samplePlaylist()), contentOf(new Playlist(loaded, app)));

    try (FileOutputStream out = app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
      out.write("{\"playlist\": [".getBytes());
    }
    Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
    broken.load(app, "broken.playlist");
    assertEquals(Playlist.PlaylistFile.FileState.INVALID, broken.state);
    // A missing file makes load throw FileNotFoundException, whereas a broken one only sets its
    // state to INVALID.
    assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().load(app, "missing.playlist"));
  }
}
