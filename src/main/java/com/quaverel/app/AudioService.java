package com.quaverel.app;

/**
 * The player's hooks for the playlist manager: the playlist handed in is the one that it will play.
 */
public class AudioService {
  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist aPlaylist) {
    playlist = aPlaylist;
  }

  static void onPlaylistExpanded(Playlist aPlaylist) {
    playlist = aPlaylist;
  }
}
