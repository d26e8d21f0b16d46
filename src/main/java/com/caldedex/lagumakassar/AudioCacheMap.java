/*
 * Keeps one CacheItem per URI in a LinkedHashMap ordered by access, so every get or put moves that
 * entry to the most recent end. When a put pushes the size past capacity, removeEldestEntry evicts
 * the least recently used entry and starts deleting its file. Setters create missing entries
 * through obtain; getters return defaults and add nothing. Changes lock on this map, and status
 * listeners are called outside the lock. save and load round-trip the items as a JSON array in an
 * app-private file.
 */
package com.caldedex.lagumakassar;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, by URI. It holds at most the capacity given to its
 * constructor; past it, the least recently used item falls out and its cached file is deleted.
 */
public class AudioCacheMap {
    /**
     * Told on the main thread, through FileDeleteTask.onPostExecute, whether an evicted item's
     * file was deleted.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean succeeded);
    }

    /** Stands for "no cache"; it has no room for items. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    /**
     * Example with capacity 2 holding A then B: get(A) makes B the eldest, so a put of C evicts B.
     * With capacity 0, as for EMPTY, every put is evicted at once.
     */
    private final int capacity;
    /**
     * The third argument, true, selects access order rather than insertion order, which makes
     * eviction least-recently-used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Called after every put; at most one entry is dropped per put.
            if (size() <= capacity) return false;
            // Deletion runs asynchronously; the entry leaves the map whether or not the delete
            // later succeeds.
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = item.path;
        // Items not marked cached or without a path have no file, and the listener hears nothing
        // about them.
        if (!item.cached || path == null || path.length() == 0) return;
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onComplete(boolean succeeded) {
                // The field is read into a local once, so a concurrent swap to null between the
                // check and the call cannot throw.
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleteResult(key, path, succeeded);
            }
        }).execute(path);
    }

    /**
     * A new item starts with an empty path, READY status and cached false. Its put may evict
     * another entry.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Called after the synchronized block ends, so listener code never runs while this map's lock
     * is held.
     */
    private void reportStatus(String fromUri, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    /** Where downloaded files go. */
    public String getDirectory() {
        // The path is only computed here; nothing creates the directory.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getAbsolutePath();
    }

    /** A path in the cache directory named after the URI's last segment. */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        // The hex hash prefix keeps same-named files from different URIs apart; a hash of 255
        // gives "ff_song.mp3".
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gives an empty string rather than null and is not added. The get still
        // counts as an access for eviction order.
        return (item != null) ? item.path : "";
    }

    public String getFileName(String fromUri) {
        return AudioCacheService.fileNameOf(getPath(fromUri));
    }

    public synchronized void setSize(String fromUri, int mibSize) {
        obtain(fromUri).size = mibSize;
    }

    public void setSizeAndStatus(String fromUri, int mibSize, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            item.size = mibSize;
            // Both fields change under one lock, so a reader never sees a new size with an old
            // status.
            item.status = status;
        }
        // The listener is told even when the status did not change.
        reportStatus(fromUri, status);
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            obtain(fromUri).status = status;
        }
        reportStatus(fromUri, status);
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Unlike getPath and getItem, an unknown URI gives null here.
        return (item != null) ? item.status : null;
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        obtain(fromUri).cached = cached;
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String fromUri) {
        // The map accepts null keys, but contains(null) always answers false.
        return fromUri != null && items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A known URI returns the stored item, so a caller's field changes reach the map without
        // locking. An unknown URI gets a fresh, detached item.
        return (item != null) ? item : CacheItem.empty();
    }

    /** Adds the other map's items to this one; an item of the other map replaces one of the same URI. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under the other map's lock and put under this one's, so the two locks
        // are never held together. Merging two maps into each other from two threads therefore
        // cannot deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            // The CacheItem objects are shared, not copied. The other map's order is kept, least
            // recent first, and puts beyond capacity evict this map's own older entries and delete
            // their files.
            for (Map.Entry<String, CacheItem> entry : entries) items.put(entry.getKey(), entry.getValue());
        }
    }

    /** Writes the items, least recently used first, to the app-private file of that name. */
    public void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // JSON is built under the lock, and the file is written after the lock is released, so
            // disk I/O does not block other callers. Iterating entrySet does not change access
            // order.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("path", item.path)
                            .put("size", item.size)
                            .put("status", item.status.name())
                            .put("cached", item.cached));
                }
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map written by save; a missing file throws FileNotFoundException. */
    public static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        // The new map has no delete listener, so evictions during the load go unreported.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try (FileInputStream in = context.openFileInput(filename)) {
            JSONArray array = new JSONArray(readText(in));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A URI repeated in the file updates the same item. A file with more entries than
                // capacity evicts its earliest entries while loading, and deletes their files if
                // they are marked cached.
                CacheItem item = map.obtain(object.getString("uri"));
                item.path = object.optString("path");
                // Missing fields default to an empty path, size 0 and cached false.
                item.size = object.optInt("size");
                // A missing status becomes READY; an unknown name throws IllegalArgumentException,
                // which is wrapped below.
                item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.READY.name()));
                item.cached = object.optBoolean("cached");
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            // A FileNotFoundException from openFileInput is not caught here and reaches the caller
            // unwrapped.
            throw new IOException(e);
        }
        return map;
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
        // The whole content is decoded at once, so a multi-byte character split across two reads
        // stays intact.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
