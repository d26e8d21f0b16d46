/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * driven by the LOAD, EXPAND, SAVE and CANCEL actions, and reports each outcome through local
 * broadcasts. Every state change goes through updateStatus, which keeps the status in a field and
 * also writes its name to private shared preferences, so the static getStatus, isLoading,
 * isExpanding and isSaving can read progress from any context. A successful load or expansion is
 * kept in the static currentPlaylist, which EXPAND and SAVE then work on, so a load or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main thread,
 * through a volatile flag and the loader and expander fields that the worker checks after its
 * step.
 */
package com.caldedex.lagumakassar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614827163_2c4ac0997a_PlaylistManager extends IntentService {
    /**
     * Set by CANCEL on the main thread and read on the worker thread, hence volatile; nothing in
     * this class sets it back to false, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; written after a successful load or
     * expansion and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy reach it from the main thread while the worker
     * thread builds with it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Replaced on every load and every save, so it always refers to the latest read or write.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to updateStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Name of the preferences file that holds the persisted status under the key STATUS.
     */
    private static final String AUDITION_WALKER_PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.caldedex.lagumakassar.Audioplayer_1614827163_2c4ac0997a.PlaylistManager";
    private static final String AUDITION_WALKER_PLAYLIST_MANAGER_PREFERENCE_KEY_PREFIX = "com.caldedex.lagumakassar.Audioplayer_1614827163_2c4ac0997a.PlaylistManager.";
    public static final String AUDITION_WALKER_PLAYLIST_MANAGER_ACTION_LOAD = "com.caldedex.lagumakassar.Audioplayer_1614827163_2c4ac0997a.PlaylistManager.action.LOAD";
    public static final String AUDITION_WALKER_PLAYLIST_MANAGER_ACTION_EXPAND = "com.caldedex.lagumakassar.Audioplayer_1614827163_2c4ac0997a.PlaylistManager.action.EXPAND";
    public static final String AUDITION_WALKER_PLAYLIST_MANAGER_ACTION_SAVE = "com.caldedex.lagumakassar.Audioplayer_1614827163_2c4ac0997a.PlaylistManager.action.SAVE";
    public static final String AUDITION_WALKER_PLAYLIST_MANAGER_ACTION_CANCEL = "com.caldedex.lagumakassar.Audioplayer_1614827163_2c4ac0997a.PlaylistManager.action.CANCEL";
    private static final String AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_FILENAME = "com.caldedex.lagumakassar.PlaylistManager.extra.FILENAME";
    private static final String AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.caldedex.lagumakassar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.caldedex.lagumakassar.PlaylistManager.extra.PLAYLIST_ID";
    private static final String AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.caldedex.lagumakassar.PlaylistManager.extra.FILES_RES_ID";
    private static final String AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.caldedex.lagumakassar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.lagumakassar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.lagumakassar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_STATUS = "com.caldedex.lagumakassar.PlaylistManager.extra.STATUS";
    public static final String AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.lagumakassar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String AUDITION_WALKER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.caldedex.lagumakassar.Audioplayer_1614827163_2c4ac0997a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String AUDITION_WALKER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.caldedex.lagumakassar.Audioplayer_1614827163_2c4ac0997a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String AUDITION_WALKER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.caldedex.lagumakassar.Audioplayer_1614827163_2c4ac0997a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String AUDITION_WALKER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.caldedex.lagumakassar.Audioplayer_1614827163_2c4ac0997a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String AUDITION_WALKER_PLAYLIST_MANAGER_BROADCAST_ERROR = "com.caldedex.lagumakassar.Audioplayer_1614827163_2c4ac0997a.PlaylistManager.broadcast.ERROR";

    /**
     * The system creates the service through this no-argument constructor; the string names the
     * worker thread.
     */
    public Audioplayer_1614827163_2c4ac0997a_PlaylistManager() {
        super("Audioplayer_1614827163_2c4ac0997a_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; a maximum age of 0 makes loadPlaylist
     * accept a playlist of any age, while an intent with no such extra falls back to 86400000 ms,
     * one day.
     */
    static Intent createLoadIntent(Context sourceContext, String fileName) {
        Intent intent = new Intent(AUDITION_WALKER_PLAYLIST_MANAGER_ACTION_LOAD, null, sourceContext, Audioplayer_1614827163_2c4ac0997a_PlaylistManager.class);
        intent.putExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        intent.putExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file with a fresh loader and returns a Playlist only when its saved timestamp is
     * within maxAge; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING.
     * Example: maxAge 86400000 and a timestamp 90000000 ms before the start gives age 90000000 >
     * maxAge, so STALE and null; a timestamp later than now gives a negative age, also STALE
     * unless maxAge <= 0.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        PlaylistStatus playlistStatus;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.read(this, fileName);
                // A cancelled read returns without changing status; a failed read sets ERROR_LOADING.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    if (this.playlistLoader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = currentTimeMillis - this.playlistLoader.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                    Playlist playlist = this.playlistLoader.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before the caller stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                updateStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            updateStatus(playlistStatus);
            return null;
        }
        return null;
    }

    /**
     * Reads the status from preferences, returning UNKNOWN when the key has never been written;
     * values are stored with name(), so valueOf gets a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(AUDITION_WALKER_PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPreferenceKeyPrefix() {
        return AUDITION_WALKER_PLAYLIST_MANAGER_PREFERENCE_KEY_PREFIX;
    }

    /**
     * Lets other code install a playlist for EXPAND and SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED with the name; a null
     * playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and replaces the field, and onDestroy
            // leaves the loader alone while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.write(this, fileName);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                    return;
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Status changes go through here so the field and the persisted copy read by getStatus agree.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AUDITION_WALKER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously before returning; this runs on the worker thread, where blocking
     * does not hold up the UI.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(AUDITION_WALKER_PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(AUDITION_WALKER_PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as saving as well.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before onHandleIntent runs, so every broadcast helper can rely on it being
        // set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only if it is pending or running and the status is not
        // SAVING, so a write in progress is not cut off; a pending or running expander is
        // cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null)) {
            if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (!(this.playlistExpander == null || !(this.playlistExpander.isPending() || this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (AUDITION_WALKER_PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                // Persisted before the file name is checked so isLoading reports the load straight
                // away.
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_FILENAME);
                // A missing extra means a one-day limit (86400000 ms).
                long maxAge = intent.getLongExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                // Checked after the read, so a cancellation during loading overrides whatever
                // loadPlaylist returned and whatever status it set.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    Intent loadedBroadcast = new Intent();
                    loadedBroadcast.setAction(AUDITION_WALKER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                    loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a load that succeeded and was not cancelled.
                    currentPlaylist = loadedPlaylist;
                    loadedBroadcast.putExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                    loadedBroadcast.putExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedBroadcast);
                } else {
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction(AUDITION_WALKER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The receiver learns the reason from the status: STALE, NOT_FOUND,
                    // or ERROR_LOADING, also after a failed read.
                    notLoadedBroadcast.putExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_STATUS, this.status.name());
                    notLoadedBroadcast.putExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            } else if (AUDITION_WALKER_PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current playlist with tracks taken from four string-array
                // resources.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id falls back to 0 when absent, so callers must supply all
                    // four arrays for getStringArray to resolve them.
                    int filesResId = intent.getIntExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // Saving needs the flag and a name that is not empty; a null name passes this
                    // check ("".equals(null) is false) and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancellation that arrived before this point skips the build entirely.
                    if (this.cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander copies id and name; description, artwork, author
                            // and genre are copied next, and tracks come from the four parallel
                            // arrays.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander is reported as CANCELLED_EXPANDING rather than as an
                    // error.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(AUDITION_WALKER_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedBroadcast.putExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        // Runs after the expanded broadcast, so the status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else if (!this.cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (AUDITION_WALKER_PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds, so it needs an earlier load, expansion or
                // setCurrentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(AUDITION_WALKER_PLAYLIST_MANAGER_EXTRA_FILENAME));
            } else if (AUDITION_WALKER_PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every start before super queues the intent, so CANCEL acts
        // while earlier work is still running instead of waiting its turn in the queue.
        if (intent != null && AUDITION_WALKER_PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                // Marks the loader cancelled so the checks after a read in loadPlaylist and
                // onHandleIntent take the cancelled path.
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
