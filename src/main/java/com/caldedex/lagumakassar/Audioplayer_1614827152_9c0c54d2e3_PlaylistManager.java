/*
 * Handles playlist load, expand, save and cancel requests on this IntentService's worker thread,
 * one intent at a time. Each request records progress through setStatus, which writes both an
 * instance field and a private preferences entry, so other components can query the state through
 * the static helpers even after the service stops. Results go out as local broadcasts. Successful
 * loads and expansions also replace the static shared playlist that expand and save read, and they
 * notify AudioService. A cancel request is picked up in onStartCommand on the main thread, which
 * sets volatile flags that the worker checks after its loader or expander returns.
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

// Loads, expands and saves playlists in a worker thread
public class
Audioplayer_1614827152_9c0c54d2e3_PlaylistManager extends IntentService
{

    /**
     * Action and broadcast names share this prefix, which getActionPrefix returns so receivers can
     * match them; extras use a separate prefix.
     */
    private static final String ACTION_PREFIX =
	    "com.caldedex.lagumakassar.Audioplayer_1614827152_9c0c54d2e3.PlaylistManager.";

    private static final String EXTRA_PREFIX =
	    "com.caldedex.lagumakassar.PlaylistManager.extra.";


    // Intent actions
    public static final String ACTION_LOAD	= ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND    = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE	= ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL	= ACTION_PREFIX + "action.CANCEL";


    // Notify we're done
    public static final String LOAD_FINISHED_BROADCAST =
	    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when the load branch gets a null playlist without any cancellation, for example a
     * missing, failed or stale file; EXTRA_STATUS tells which.
     */
    public static final String LOAD_FAILED_BROADCAST =
	    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXPAND_FINISHED_BROADCAST =
	    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String SAVE_FINISHED_BROADCAST =
	    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Carries EXTRA_STATUS, plus the filename or the original playlist id when the failing branch
     * knows it.
     */
    public static final String ERROR_BROADCAST =
	    ACTION_PREFIX + "broadcast.ERROR";


    // Extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS   = EXTRA_PREFIX + "STATUS";

    // Extras needed for expanding
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    // Extras needed for loading
    public static final String EXTRA_MAX_AGE_MILLISECS =
	    EXTRA_PREFIX + "MAX_AGE_MILLISECS";


    /**
     * Static so it outlives each service instance. It is set by successful load and expand
     * broadcasts and by setSharedPlaylist, and it is read by expand and save instead of any intent
     * extra.
     */
    private static Playlist sharedPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy read or change them on the main
     * thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;




    public Audioplayer_1614827152_9c0c54d2e3_PlaylistManager()
    {
	super("Audioplayer_1614827152_9c0c54d2e3_PlaylistManager");
    }


    /**
     * Passes a max age of 0, which makes loadPlaylist accept a file of any age; an intent without
     * this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
	Intent intent = new Intent(
		Audioplayer_1614827152_9c0c54d2e3_PlaylistManager.ACTION_LOAD,
		null, context, Audioplayer_1614827152_9c0c54d2e3_PlaylistManager.class);

	intent.putExtra(Audioplayer_1614827152_9c0c54d2e3_PlaylistManager.EXTRA_FILENAME, filename);
	intent.putExtra(Audioplayer_1614827152_9c0c54d2e3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

	return intent;
    }


    /**
     * The loader is kept in a field so a cancel can reach it during read. Returns null on any
     * outcome other than success, with status set to say why; on cancellation status stays
     * LOADING, and the caller changes it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
	Playlist result = null;

	playlistLoader = new Playlist.PlaylistLoader();
	if (playlistLoader != null)
	{
	    try {
		// Taken before reading, so the age is measured from when the load started.
		long timestamp = System.currentTimeMillis();

		playlistLoader.read(this, filename);

		// Nothing to convert if loading was cancelled or failed
		if (playlistLoader.isCancelled()
			|| playlistLoader.hasFailed())
		{
		    if (playlistLoader.hasFailed())
			setStatus(PlaylistStatus.ERROR_LOADING);
		    return null;
		}

		// Example: stored timestamp 1,000 and start time 90,000,000 give an age of 89,999,000 ms,
		// which is above the default 86,400,000, so the result is STALE. A negative age, meaning a
		// stored timestamp in the future, is also stale whenever a limit is set.
		long age = timestamp - playlistLoader.timestamp;

		if (maxAgeMillis > 0
			&& (age < 0 || age > maxAgeMillis))
		{
		    setStatus(PlaylistStatus.STALE);
		    return null;
		}
		else
		{
		    result = playlistLoader.toPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
		    // AudioService hears of the playlist before the caller sends the load broadcast.
		    AudioService.onPlaylistLoaded(result);
		}
	    }
	    catch (FileNotFoundException ex) {
		// A missing file gets its own NOT_FOUND status rather than ERROR_LOADING.
		setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException ex) {
		ex.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}

	return result;
    }


    /**
     * Any path without a successful write falls through to ERROR_SAVING and an error broadcast: a
     * null playlist, a null or empty filename, or an IOException. The loader goes into the field,
     * so onDestroy sees SAVING and lets the write continue.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
	if (playlist != null && filename != null && !"".equals(filename))
	{
	    setStatus(PlaylistStatus.SAVING);

	    playlistLoader = new Playlist.PlaylistLoader(playlist);
	    if (playlistLoader != null)
	    {
		try {
		    playlistLoader.write(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filename);

		    // Skips the failure tail below.
		    return;
		}
		catch (IOException ex) {
		    ex.printStackTrace();
		}
	    }
	}

	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }


    /**
     * The field feeds this instance's broadcasts, and the preferences copy is what the static
     * getStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
	status = newStatus;
	saveStatus("STATUS", newStatus);
    }


    /**
     * Returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
	PlaylistStatus result = PlaylistStatus.UNKNOWN;

	SharedPreferences prefs = cw.getSharedPreferences(
		"com.caldedex.lagumakassar.Audioplayer_1614827152_9c0c54d2e3.PlaylistManager",
		Context.MODE_PRIVATE);

	if (prefs != null && prefs.contains("STATUS"))
	{
	    result = PlaylistStatus.valueOf(
		    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	return result;
    }


    private void saveStatus(String key, PlaylistStatus status)
    {
	SharedPreferences prefs = getSharedPreferences(
		"com.caldedex.lagumakassar.Audioplayer_1614827152_9c0c54d2e3.PlaylistManager",
		Context.MODE_PRIVATE);

	if (prefs != null)
	{
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString(key, status.name());
		// commit writes synchronously, so a getStatus call right after this sees the new value.
		editor.commit();
	    }
	}
    }


    public static String getActionPrefix()
    {
	return ACTION_PREFIX;
    }


    static Playlist getSharedPlaylist()
    {
	return sharedPlaylist;
    }

    /**
     * Must be set before sending ACTION_EXPAND or ACTION_SAVE, since both branches read this field
     * rather than the intent.
     */
    static void setSharedPlaylist(Playlist playlist)
    {
	sharedPlaylist = playlist;
    }


    /**
     * These helpers read the persisted status, so they reflect the last value written by any
     * instance.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
	return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
	PlaylistStatus status = getStatus(cw);
	return (status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
	PlaylistStatus status = getStatus(cw);
	return (status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
	super.onCreate();

	// Every broadcast helper uses this, so it must exist before onHandleIntent runs.
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
	// Cancel any loading but let the
	// saving finish if in progress
	if (this.status != PlaylistStatus.SAVING
		&& playlistLoader != null
		&& (playlistLoader.isRunning()
		|| playlistLoader.isPending())
	)
	{
	    // The load branch then sees isCancelled and reports CANCELLED_LOADING.
	    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}

	if (playlistExpander != null
		&& (playlistExpander.isRunning()
		|| playlistExpander.hasFinished()))
	{
	    playlistExpander.cancel();
	}

	super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
	if (intent == null)
	    return;

	String action = intent.getAction();


    // == Load ================================================================
	if (ACTION_LOAD.equals(action))
	{
	    // Set before the extras are checked, so isLoadingOrExpanding reports true for the whole
	    // request.
	    setStatus(PlaylistStatus.LOADING);

	    // Get extras
	    String filename    = intent.getStringExtra(EXTRA_FILENAME);
	    long maxAgeMillis  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

	    Playlist loadedPlaylist = null;


	    // Load playlist
	    if (filename != null && !"".equals(filename))
	    {
		// Run
		loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	    }
	    else
	    {
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);

		return;
	    }


	    // A cancel from the flag, the loader or the expander takes priority over the result. A
	    // cancelled load broadcasts ERROR_BROADCAST with CANCELLED_LOADING even if a playlist came
	    // back.
	    if (!cancelled
		    && (playlistLoader == null
		    || !playlistLoader.isCancelled())
		    && (playlistExpander == null
		    || !playlistExpander.isCancelled())
	    )
	    {
		if (loadedPlaylist != null)
		{
		    broadcastPlaylistLoaded(loadedPlaylist, filename);
		}
		else
		{
		    broadcastFailedToLoadPlaylist(LOAD_FAILED_BROADCAST, filename);
		}
	    }
	    else
	    {
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(filename, null);

	    }

	    return;
	}


    // == Expand ==============================================================
	if (ACTION_EXPAND.equals(action))
	{
	    // Without a shared playlist, the branch reports ERROR_EXPANDING with no filename or id.
	    setStatus(PlaylistStatus.EXPANDING);

	    Playlist currPlaylist = sharedPlaylist;
	    if (currPlaylist == null)
	    {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);

		return;
	    }

	    // Set the ID of the original playlist in case we
	    // need to include it in any error broadcasts later
	    String originalId = currPlaylist.id;

	    // Get extras
	    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    // A null filename passes this check, and savePlaylist later reports ERROR_SAVING for it.
	    boolean saveAfterExpanding = (!"".equals(filename) &&
		    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	    Playlist expandedPlaylist = null;


	    // Expand playlist (if not cancelled)
	    if (cancelled)
	    {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, currPlaylist.id);
	    }
	    else if (currPlaylist != null)
	    {
		Resources res = getResources();

		if (res != null)
		{
		    // The id and name go to the constructor, and the remaining metadata is copied below,
		    // so the expanded playlist keeps the original's identity.
		    playlistExpander = new Playlist.PlaylistExpander(
			    currPlaylist.id, currPlaylist.name);

		    if (playlistExpander != null)
		    {
			// Get string arrays from resources
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descResId);
			String[] trackTypes = res.getStringArray(trackTypesResId);

			Playlist.PlaylistExpander expander = playlistExpander;
			expander.artwork = currPlaylist.artwork;
			expander.description = currPlaylist.description;
			expander.type = currPlaylist.type;
			expander.version = currPlaylist.version;

			// Run
			expandedPlaylist = expander.addTracks(
				files, titles, descriptions, trackTypes).build();
		    }
		}
	    }


	    // The expander's own cancel is checked first, so a cancel during addTracks wins over a
	    // built playlist.
	    if ((playlistExpander != null && playlistExpander.isCancelled()))
	    {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, originalId);
	    }
	    else if (expandedPlaylist != null)
	    {
		setStatus(PlaylistStatus.EXPANDED);

		AudioService.onPlaylistExpanded(expandedPlaylist);

		if (expandedPlaylist != null)
		{
		    // This also replaces sharedPlaylist, so a later save or expand uses the expanded
		    // playlist.
		    broadcastPlaylistExpanded(expandedPlaylist);
		}

		if (saveAfterExpanding)
		{
		    savePlaylist(expandedPlaylist, filename);
		}
	    }
	    else if (!cancelled)
	    {
		// Reached only when nothing was built and no cancel flag is set; when the flag was set
		// earlier, the first branch already broadcast.
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, originalId);
	    }

	    return;
	}


    // == Save ================================================================
	if (ACTION_SAVE.equals(action))
	{
	    // Saves whatever sharedPlaylist holds now, such as the last loaded or expanded playlist.
	    setStatus(PlaylistStatus.SAVING);

	    // Get extras
	    Playlist playlist = sharedPlaylist;
	    String filename    = intent.getStringExtra(EXTRA_FILENAME);

	    savePlaylist(playlist, filename);

	    return;
	}


    // == Cancel ==============================================================
	if (ACTION_CANCEL.equals(action))
	{
	    // Cancelling is handled in onStartCommand()
	    return;
	}
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a busy worker.
     * stopSelf then leads to onDestroy, and the cancel intent is still passed on to super, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
	{
	    cancelled = true;

	    if (playlistLoader != null)
	    {
		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }

	    if (playlistExpander != null)
	    {
		playlistExpander.cancel();
	    }

	    stopSelf();
	}

	return super.onStartCommand(intent, flags, startId);
    }


    private void broadcastError(String filename, String playlistId)
    {
	Intent intent = new Intent();

	intent.setAction(ERROR_BROADCAST);
	intent.addCategory(Intent.CATEGORY_DEFAULT);

	// The status name is read when the broadcast is built, so callers set status first.
	intent.putExtra(EXTRA_STATUS, status.name());

	if (filename != null)
	    intent.putExtra(EXTRA_FILENAME, filename);

	if (playlistId != null)
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);


	// Broadcast the intent
	broadcastManager.sendBroadcast(intent);
    }


    private void broadcastFailedToLoadPlaylist(String action, String filename)
    {
	Intent intent = new Intent();
	intent.setAction(action);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	intent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
	if (playlist != null)
	{
	    Intent intent = new Intent();

	    intent.setAction(LOAD_FINISHED_BROADCAST);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);

	    // The loaded playlist becomes the shared one before receivers get the broadcast, so they
	    // can fetch it through getSharedPlaylist.
	    sharedPlaylist = playlist;

	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	    // Broadcast the intent
	    broadcastManager.sendBroadcast(intent);
	}
    }


    private void broadcastPlaylistExpanded(Playlist playlist)
    {
	if (playlist != null)
	{
	    Intent intent = new Intent();

	    intent.setAction(EXPAND_FINISHED_BROADCAST);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);

	    sharedPlaylist = playlist;

	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	    // Broadcast the intent
	    broadcastManager.sendBroadcast(intent);
	}
    }


    private void broadcastPlaylistSaved(String filename)
    {
	Intent intent = new Intent();
	intent.setAction(SAVE_FINISHED_BROADCAST);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Only the filename goes with the broadcast; receivers read the saved playlist from the shared
	// field.
	intent.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(intent);
    }

}
