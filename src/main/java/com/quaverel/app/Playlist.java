/*
 * Models a playlist, with its id, title, info, tags, options, attributes and ordered tracks, and
 * moves it to and from JSON. PlaylistFile holds the JSON content with a save timestamp and stores
 * it in an app-private file as an object with timestamp and playlist fields. The Playlist
 * constructor reads that content back. PlaylistExpander builds a playlist track by track. Both
 * helpers keep a volatile state, so another thread can set CANCELLED to stop work in progress.
 */
package com.quaverel.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its description and its tracks.
 */
public class Playlist {
  String id;
  String title;
  String info = "";
  List<String> tags = new ArrayList<String>();
  Map<String, String> options = new LinkedHashMap<String, String>();
  Map<String, String> attributes = new LinkedHashMap<String, String>();
  final List<Track> tracks = new ArrayList<Track>();

  static class Track {
    final String origin;
    final String title;
    final String description;
    final String typeName;

    Track(String aOrigin, String aTitle, String aDescription, String aTypeName) {
      origin = aOrigin;
      title = aTitle;
      description = aDescription;
      typeName = aTypeName;
    }
  }

  private Playlist(String aId, String aTitle) {
    id = aId;
    title = aTitle;
  }

  /**
   * Missing strings become empty, missing arrays or maps leave the defaults empty, and track
   * entries that aren't objects are skipped, so missing fields don't throw.
   */
  Playlist(PlaylistFile aFile, Context aContext) {
    final JSONObject content = aFile.content;
    id = content.optString("id");
    title = content.optString("title");
    info = content.optString("info");
    final JSONArray tagArray = content.optJSONArray("tags");
    for (int i = 0; tagArray != null && i < tagArray.length(); i++) {
      tags.add(tagArray.optString(i));
    }
    readMap(content.optJSONObject("options"), options);
    readMap(content.optJSONObject("attributes"), attributes);
    final JSONArray trackArray = content.optJSONArray("tracks");
    for (int i = 0; trackArray != null && i < trackArray.length(); i++) {
      final JSONObject track = trackArray.optJSONObject(i);
      if (track != null) {
        tracks.add(new Track(track.optString("origin"), track.optString("title"), track.optString("description"), track.optString("type")));
      }
    }
  }

  /**
   * Values of any JSON type are stored as their string form.
   */
  private static void readMap(JSONObject aObject, Map<String, String> aMap) {
    if (aObject != null) {
      for (Iterator<String> keys = aObject.keys(); keys.hasNext(); ) {
        final String key = keys.next();
        aMap.put(key, aObject.optString(key));
      }
    }
  }

  /**
   * A playlist's file in the app's private files: its content, with the time that it was saved.
   */
  static class PlaylistFile {
    enum FileState { PENDING, RUNNING, DONE, CANCELLED, INVALID }

    volatile FileState state = FileState.PENDING;
    long timestamp;
    JSONObject content = new JSONObject();

    PlaylistFile() {
    }

    /**
     * A JSONException from building the content is rethrown unchecked as IllegalArgumentException.
     */
    PlaylistFile(Playlist aPlaylist) {
      try {
        final JSONArray trackArray = new JSONArray();
        for (Track track : aPlaylist.tracks) {
          trackArray.put(new JSONObject()
              .put("origin", track.origin)
              .put("title", track.title)
              .put("description", track.description)
              .put("type", track.typeName));
        }
        content.put("id", aPlaylist.id)
            .put("title", aPlaylist.title)
            .put("info", aPlaylist.info)
            .put("tags", new JSONArray(aPlaylist.tags))
            .put("options", new JSONObject(aPlaylist.options))
            .put("attributes", new JSONObject(aPlaylist.attributes))
            .put("tracks", trackArray);
      }
      catch (JSONException je) {
        throw new IllegalArgumentException(je);
      }
    }

    boolean isCancelled() {
      return state == FileState.CANCELLED;
    }

    /**
     * Moves PENDING to RUNNING and, at the end, RUNNING to DONE or INVALID. Any other state, such
     * as CANCELLED set during the read, is kept. A cancel stops reading early, and the parse then
     * runs on the partial text. A missing file throws and leaves the state RUNNING.
     */
    void load(Context aContext, String aFilename) throws IOException {
      if (state == FileState.PENDING) {
        state = FileState.RUNNING;
      }
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = aContext.openFileInput(aFilename)) {
        final byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count >= 0 && ! isCancelled(); count = in.read(buffer)) {
          bytes.write(buffer, 0, count);
        }
      }
      // The file must be an object with a numeric timestamp and a playlist object; anything else
      // marks it INVALID and keeps the old content.
      FileState result = FileState.DONE;
      try {
        final JSONObject file = new JSONObject(bytes.toString("UTF-8"));
        timestamp = file.getLong("timestamp");
        content = file.getJSONObject("playlist");
      }
      catch (JSONException je) {
        result = FileState.INVALID;
      }
      if (state == FileState.RUNNING) {
        state = result;
      }
    }

    /**
     * Sets RUNNING even over CANCELLED. The timestamp goes into the file and is kept in memory
     * only after the write succeeds; an IOException from the write leaves the state RUNNING.
     */
    void save(Context aContext, String aFilename) throws IOException {
      state = FileState.RUNNING;
      try {
        final long now = System.currentTimeMillis();
        final String text = new JSONObject().put("timestamp", now).put("playlist", content).toString();
        try (OutputStream out = aContext.openFileOutput(aFilename, Context.MODE_PRIVATE)) {
          out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        timestamp = now;
        state = FileState.DONE;
      }
      catch (JSONException je) {
        throw new IOException(je);
      }
    }
  }

  /**
   * Builds a playlist from the tracks given to it, until it is cancelled.
   */
  static class PlaylistExpander {
    enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

    volatile ExpanderState state = ExpanderState.PENDING;
    String info;
    List<String> tags;
    Map<String, String> options;
    Map<String, String> attributes;
    private final Playlist playlist;

    PlaylistExpander(String aId, String aTitle) {
      playlist = new Playlist(aId, aTitle);
    }

    /**
     * The four arrays are read in parallel by index and must be at least as long as aOrigins. A
     * cancel stops adding between tracks and keeps those already added; returns this for chaining.
     */
    PlaylistExpander addTracks(String[] aOrigins, String[] aTitles, String[] aDescriptions, String[] aTrackTypeNames) {
      if (state == ExpanderState.PENDING) {
        state = ExpanderState.RUNNING;
      }
      for (int i = 0; i < aOrigins.length && ! isCancelled(); i++) {
        playlist.tracks.add(new Track(aOrigins[i], aTitles[i], aDescriptions[i], aTrackTypeNames[i]));
      }
      return this;
    }

    /**
     * Hands over the expander's fields as they stand, null if never set, and returns the same
     * Playlist each time. Only RUNNING becomes DONE, so a cancelled build stays CANCELLED and one
     * with no tracks added stays PENDING.
     */
    Playlist build() {
      playlist.info = info;
      playlist.tags = tags;
      playlist.options = options;
      playlist.attributes = attributes;
      if (state == ExpanderState.RUNNING) {
        state = ExpanderState.DONE;
      }
      return playlist;
    }

    void cancel() {
      state = ExpanderState.CANCELLED;
    }

    boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }
  }
}
