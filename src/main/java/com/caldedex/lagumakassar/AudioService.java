package com.caldedex.lagumakassar;

/**
 * Keeps the playlist that the playlist managers last loaded or expanded, for playback.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
