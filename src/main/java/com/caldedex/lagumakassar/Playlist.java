/*
 * Holds a playlist's metadata and its ordered AudioItem tracks, and offers two ways to obtain one.
 * PlaylistLoader reads or writes it as one JSON object in an app-private file, stamped with the
 * save time; PlaylistExpander assembles it from parallel arrays. Both track progress in a volatile
 * LoaderState: RUNNING while working, then FINISHED, FAILED or CANCELLED. The JSON keys match the
 * field names, and tracks is an array of objects with title, location, description and type.
 */
package com.caldedex.lagumakassar;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    public String type;
    public String version;
    /**
     * Final but mutable: the loader and the expander fill it in place, in the order read or added.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * An absent key or a JSON null gives Java null instead of the text "null". Because put with a
     * null value leaves the key out on write, null fields come back as null.
     */
    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Reads a playlist from, or writes it to, an app-private file together with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can watch progress or set CANCELLED while a read
         * or write runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * write needs a playlist, so use this form or complete a successful read first; the no-arg
         * form leaves it null until then.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Keeps a CANCELLED state set during the run, so finishing a read or write does not hide
         * the cancellation.
         */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) state = end;
        }

        /** A missing file throws FileNotFoundException; a file that is no playlist fails without throwing. */
        public void read(Context context, String filename) throws IOException {
            // Set unconditionally, so starting a run replaces any earlier state, CANCELLED
            // included.
            state = LoaderState.RUNNING;
            try (FileInputStream in = context.openFileInput(filename)) {
                // The whole file is parsed at once, so truncated or non-JSON content throws
                // JSONException here and ends as FAILED.
                JSONObject json = new JSONObject(AudioCacheMap.readText(in));
                Playlist result = new Playlist(text(json, "id"), text(json, "name"));
                result.description = text(json, "description");
                result.artwork = text(json, "artwork");
                result.author = text(json, "author");
                result.genre = text(json, "genre");
                result.type = text(json, "type");
                result.version = text(json, "version");
                // Unlike text, getJSONArray and getLong throw when their key is missing, so a file
                // without tracks or timestamp fails instead of being partly read.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(text(track, "title"), text(track, "location"),
                            text(track, "description"), text(track, "type")));
                }
                // Both fields are assigned only after every value has parsed, so a failed read
                // leaves the earlier playlist and timestamp in place.
                timestamp = json.getLong("timestamp");
                playlist = result;
                finish(LoaderState.FINISHED);
            }
            catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
            catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // Updated before anything is written, so timestamp changes even when the write
                // then fails.
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
                            .put("description", item.description).put("type", item.type));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("genre", playlist.genre)
                        .put("type", playlist.type).put("version", playlist.version)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces an existing file of that name rather than appending to it.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(LoaderState.FINISHED);
            }
            catch (JSONException | IOException e) {
                finish(LoaderState.FAILED);
                // A JSONException is wrapped, so callers only have to handle IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The context is not used. Returns null for a no-arg loader until a read succeeds.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist of the given id and name, with one track for each entry of the arrays
     * given to addTracks.
     */
    public static class PlaylistExpander {
        public String description;
        public String artwork;
        public String author;
        public String genre;
        public String type;
        public String version;
        private final Playlist playlist;
        /**
         * Private, unlike the loader's state: only addTracks, build and cancel change it.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Short or null side arrays give null for the missing entries; for example, three files
         * with two titles gives the third track a null title.
         */
        private static String at(String[] array, int index) {
            return (array != null && index < array.length) ? array[index] : null;
        }

        /**
         * May be called more than once, and tracks accumulate in order. files alone decides how
         * many tracks are added; a null files adds none but still moves the state to RUNNING.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) state = PlaylistLoader.LoaderState.RUNNING;
            // Cancellation is checked before each track, so a cancel from another thread stops the
            // loop midway and keeps the tracks added so far.
            for (int i = 0; files != null && i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
            return this;
        }

        /** Null once cancelled. */
        public Playlist build() {
            // Metadata is copied only here, so a later build copies the fields again onto the same
            // returned object.
            if (isCancelled()) return null;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.type = type;
            playlist.version = version;
            state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean hasFinished() {
            return state == PlaylistLoader.LoaderState.FINISHED;
        }
    }
}
