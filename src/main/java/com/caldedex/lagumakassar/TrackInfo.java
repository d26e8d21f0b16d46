package com.caldedex.lagumakassar;

/**
 * The tags of a track; a missing tag is an empty string.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    public TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
