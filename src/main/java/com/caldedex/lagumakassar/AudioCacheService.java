/*
 * Keeps one current AudioCacheMap of audio items keyed by source URI, backs it with named cache
 * files, and downloads, deletes and reports items through helper services and local broadcasts.
 * Requests arrive through onStartCommand actions or the AudioCacheManager methods. These start
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater services, and those
 * services answer with broadcasts that four inner receivers turn into map updates and
 * AudioCache.broadcast actions. A static registry hands maps between components by file name.
 * foregroundCount and pendingFilenames keep the service in foreground mode while downloads run,
 * and the cache is saved when the last download ends. lastChangeTime and lastSaveTime decide
 * whether a save is needed, and onCreate must run first because it sets up the broadcast manager
 * every receiver and broadcast helper uses.
 */
package com.caldedex.lagumakassar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    // Statics
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * First constructor argument of every AudioCacheMap this service creates, both here and in
     * switchCache and onCreate.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Stores the flag under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences, and mergeAndDelete reads it back so such a file is not asked for again. A null
     * or empty name writes nothing, and apply queues the disk write rather than blocking.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers or unregisters a map under a file name, so registerCache("a", null) removes "a".
     * An empty or null name is ignored, and the registry is created on the first call.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cacheMap != null) cacheRegistry.put(filename, cacheMap);
                else cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ?
                cacheRegistry.get(filename) :
                null;
    }


    // Name of the current cache file
    private String currentFilename = "";
    /**
     * Time of the last status change or load, written by cacheStatusListener and the loader
     * receiver, and compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED, copied from savingTime, so it never counts
     * changes made after that save began.
     */
    private long lastSaveTime;
    /**
     * Taken when startSaver launches a save, then moved into lastSaveTime once that save reports
     * SAVED.
     */
    private long savingTime;
    /**
     * Name of the save in progress, or "" when none. startSaver will not start a second save of
     * the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the load in progress, or "" when none. loadFile skips a repeat of it, and the loader
     * receiver matches CANCELLED, FILE_NOT_FOUND and ERROR against it.
     */
    private String loadingFilename;
    /**
     * A file name whose load waits for the running save. When non-empty, the saver receiver loads
     * it after any save outcome and then clears it.
     */
    private String queuedFilename = "";
    /**
     * Source URIs of downloads started and not yet finished. It is null when empty, because each
     * receiver drops the set after removing its last entry.
     */
    private Set<String> pendingFilenames;
    /**
     * Number of showForegroundNotification calls not yet balanced. When it reaches zero,
     * foreground mode ends and unsaved changes are saved.
     */
    private int foregroundCount;

    // Receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is null while unregistered. onCreate creates and registers it only if null,
     * and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional listener that cacheStatusListener calls after broadcasting each status change.
     */
    private StatusListener statusListener;

    /**
     * Creates the set lazily. Adding a URI that is already present changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingFilenames == null) pendingFilenames = new ArraySet<>();
        pendingFilenames.add(fromUri);
    }

    /**
     * False for a null URI or an empty set, so startDownload treats such a URI as not yet started.
     */
    final boolean isPending(String fromUri) {
        return (pendingFilenames != null &&
                fromUri != null &&
                pendingFilenames.contains(fromUri));
    }

    /**
     * Builds the notification once and reuses it, so later calls only change its text or progress.
     * The channel id "audio_cache" matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    /*package*/ static String fileNameOf(String path) {
        if (path == null) return "";
        int index = path.lastIndexOf('/');
        if (index < 0) index = path.lastIndexOf('\\');
        if (index >= 0) path = path.substring(index + 1);
        return path;
    }

    /**
     * Every call raises foregroundCount. It is lowered in the receivers when a pending download
     * completes, is cancelled or fails, and by endForeground when startDownload starts none.
     */
    private void showForegroundNotification(Notification notification) {
        // The count rises before startForeground. Repeated calls reuse the same notification id,
        // so the shown notification is replaced rather than added again.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Makes the map registered under filename current, or creates and registers one. When
     * updateExisting is set, entries of the previous current map are merged into the one that
     * becomes current.
     */
    private void switchCache(String filename, boolean updateExisting) {
        AudioCacheMap cache = getCache(filename);
        if (cache != null) {
            // A map taken from the registry may have been built elsewhere, so both listeners are
            // attached here to route its deletions and status changes through this service.
            cache.deleteListener = mapListener;
            cache.statusListener = cacheStatusListener;
            // Merges only when the two maps differ. Merging a map into itself is avoided when the
            // loader hands back the same object that was registered.
            if (updateExisting && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }
        else {
            // No map is registered under this name yet. A fresh map, holding the previous map's
            // entries when updateExisting is set, is registered first, and the file is then read
            // asynchronously. The loader's LOADED broadcast comes back to switchCache(filename,
            // true), which merges this map into the one read from the file.
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getCacheSize(), mapListener);
            if (updateExisting && previous != null) currentCache.merge(previous);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        }
        // Set in both branches, because the loader receiver only accepts a plain LOADED broadcast
        // whose name equals currentFilename.
        currentFilename = filename;
    }

    /**
     * With current file "a", saveCache("b") saves getCache("b"), and startSaver does nothing if
     * that is null. With no current name, or with filename "a", the current map is saved under
     * filename.
     */
    private void saveCache(String filename) {
        // Another named file is saved from its own registered map, not from the current one.
        startSaver(filename, (currentFilename.length() > 0 && !currentFilename.equals(filename)) ? getCache(filename) : currentCache);
    }

    /**
     * Starts a save only when a change is newer than the last confirmed save. It is called when
     * the last foreground download ends and in onDestroy.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Strictly newer. Both times start at zero, so a fresh service reports no unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Skips null or empty names, a null map, and a name already being saved, so two saves of one
     * file never overlap.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registering the map first makes the exact map being saved reachable through getCache
            // under this name.
            registerCache(filename, cache); // ensure latest version is registered
            intent.putExtra("com.caldedex.lagumakassar.extra.FILENAME", filename);
            savingFilename = filename;
            // The time is taken before the saver starts, so changes made while the save runs stay
            // newer than lastSaveTime.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /*package*/ final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.caldedex.lagumakassar.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) queuedFilename = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get a ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast helper
        // runs, because all of them use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one has low importance, is hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally created a map already. It is replaced only when the map
        // is missing or is the shared EMPTY map, and the status listener is attached in both
        // cases.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) currentCache = new AudioCacheMap(getCacheSize(), mapListener);
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered only once per instance, so a repeated onCreate does not
        // register duplicates.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldedex.lagumakassar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.caldedex.lagumakassar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.caldedex.lagumakassar.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.caldedex.lagumakassar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.caldedex.lagumakassar.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((downloaderReceiver = new FileDownloaderReceiver()) != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldedex.lagumakassar.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.caldedex.lagumakassar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.caldedex.lagumakassar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((saverReceiver = new AudioCacheSaverReceiver()) != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-progress names start as "" rather than null, so later equals checks
                // against them compare to an empty string.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldedex.lagumakassar.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.caldedex.lagumakassar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.caldedex.lagumakassar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.caldedex.lagumakassar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((loaderReceiver = new AudioCacheLoaderReceiver()) != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caldedex.lagumakassar.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.caldedex.lagumakassar.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.caldedex.lagumakassar.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((updaterReceiver = new AudioCacheUpdaterReceiver()) != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper broadcast can change the map while it is being
        // saved and detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is cleared, because startSaver needs a non-null map.
        saveCurrentCache();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only starts the service, and every other known action is dispatched below. The
        // return value START_NOT_STICKY means the system will not recreate the service on its own
        // after killing it.
        final String action = intent.getAction();
        if (!action.equals("com.caldedex.lagumakassar.AudioCache.action.START")) {
            // Save the cache
            if (action.equals("com.caldedex.lagumakassar.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FILENAME"); // specific filename to be saved
                // An empty or missing FILENAME falls back to the current file. If both are empty,
                // saveCache passes "" and startSaver ignores it.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                boolean onlyIfChanged = intent.getBooleanExtra("com.caldedex.lagumakassar.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true.
                // Otherwise it always happens, subject to startSaver's own checks.
                if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
            }

            // Load a different cache
            else if (action.equals("com.caldedex.lagumakassar.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FILENAME"); // specific filename to be loaded (current file if empty)
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                // An empty name with no current file makes loadFile do nothing.
                loadFile(filename);
            }

            // Set item state: nothing to do here
            else if (action.equals("com.caldedex.lagumakassar.AudioCache.action.SET_ITEM")) {
            }

            // Download file
            else if (action.equals("com.caldedex.lagumakassar.AudioCache.action.DOWNLOAD")) {
                // The item is identified by its source URI. OVERWRITE decides whether an existing
                // cached file is downloaded again, and the AUTOPLAY extras are forwarded to the
                // downloader.
                String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.caldedex.lagumakassar.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.caldedex.lagumakassar.extra.AUTOPLAY", false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.caldedex.lagumakassar.extra.AUTOPLAY_INTENT");
                startDownload(filename, overwrite, autoPlay, autoPlayIntent);
            }

            // Delete file
            else if (action.equals("com.caldedex.lagumakassar.AudioCache.action.DELETE")) {
                String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FROM_URI");
                deleteCachedFile(filename);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public final String getCacheDirectory() {
        // Returns "" when there is no current map.
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    @Override
    public final void setCurrentFilename(String filename) {
        // An empty name is ignored. With no current map, the target simply becomes current without
        // merging.
        if (filename.length() > 0) {
            if (currentCache != null) {
                // Switching to the file that is already current does nothing.
                if (filename.equals(currentFilename)) return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Register and save the current cache map before switching
                    registerCache(currentFilename, currentCache);
                    saveCache(currentFilename);
                }
                else {
                    // With no current name, for example three items added before any file was
                    // chosen, setCurrentFilename("x") merges those items into the map for "x", so
                    // they are kept rather than dropped.
                    switchCache(filename, true);
                    return;
                }
            }

            // Reached after the outgoing map was saved, or when there is no current map. No merge
            // happens, so the new file starts from its own contents.
            switchCache(filename ,false);
        }
    }

    @Override
    public final void setItemSize(String fromUri, int mibSize) {
        // This setter and the ones below do nothing when there is no current map.
        if (currentCache != null) currentCache.setSize(fromUri, mibSize);
    }

    @Override
    public final void setItemSizeAndState(String fromUri, int mibSize, CacheItem.Status state) {
        if (currentCache != null) currentCache.setSizeAndStatus(fromUri, mibSize, state);
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.Status state) {
        if (currentCache != null) currentCache.setStatus(fromUri, state);
    }

    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null) currentCache.setCached(fromUri, flag);
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // This getter and the ones below return defaults when there is no current map:
        // CacheItem.empty(), false or "".
        return (currentCache != null) ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return (currentCache != null) ? currentCache.contains(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (currentCache != null) ? currentCache.isCached(fromUri) : false;
    }

    @Override
    public final String getCachedPath(String fromUri) {
        return (currentCache != null) ? currentCache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return (currentCache != null) ? currentCache.getFileName(fromUri) : "";
    }

    @Override
    public final boolean download(String fromUri) {
        // Same as startDownload with no overwrite and no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Returns true for a URI already pending, for a file already cached, or for a download
        // just started. It returns false for an empty URI, a missing map, or no network. A repeat
        // call for a pending URI does not raise foregroundCount again.
        if (isPending(fromUri)) return true;
        // Foreground mode starts before the checks below; the paths that return early end it
        // again through endForeground.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // The cached flag alone is not enough: the file must still exist on disk. Otherwise
            // the item is downloaded again to a new path.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String path = currentCache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    // The early returns balance the count raised above. With one download running,
                    // foregroundCount goes from 1 to 2 and back to 1, so foreground mode stays on.
                    return endForeground(true);
                }
            }
            if (NetworkUtils.isAvailable()) {
                // The item is marked QUEUED, and its directory is created, before the downloader
                // starts. DOWNLOADING follows when FileDownloader broadcasts it.
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                (new File(currentCache.getDirectory())).mkdirs();
                // A fresh target path is created and stored in the map, and the stored value is
                // what the downloader receives as TO_PATH.
                String toPath = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, toPath);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.caldedex.lagumakassar.extra.FROM_URI", fromUri);
                i.putExtra("com.caldedex.lagumakassar.extra.TO_PATH", currentCache.getPath(fromUri));
                i.putExtra("com.caldedex.lagumakassar.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.caldedex.lagumakassar.extra.AUTOPLAY", autoPlay);
                // The download is tagged with the file that is current now. After a switch, the
                // receiver can tell that the result belongs to another cache file and pass it to
                // the updater.
                i.putExtra("com.caldedex.lagumakassar.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.caldedex.lagumakassar.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) i.putExtra("com.caldedex.lagumakassar.extra.AUTOPLAY_INTENT", autoPlayIntent);
                i.putExtra("com.caldedex.lagumakassar.extra.OVERWRITE", false);
                // Reject HTML responses
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                i.putStringArrayListExtra("com.caldedex.lagumakassar.extra.UNACCEPTABLE_MIME_TYPES", types);
                // The URI is added to the pending set after the downloader is started. A second
                // call for the same URI returns true early without starting another download.
                startService(i);
                addPending(fromUri);
            }
            else return endForeground(false);
        }
        else return endForeground(false);
        return true;
    }

    /** Lowers the count raised by showForegroundNotification and leaves foreground mode at zero. */
    private boolean endForeground(boolean result) {
        // Lowers the count and clamps it at zero. Foreground mode ends only when no counted call
        // remains, and the notification is removed with it.
        if (--foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
        return result;
    }

    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        // Acts only on items the current map marks as cached and only when
        // NetworkUtils.isAvailable() is true. It returns true for such items even before the
        // asynchronous delete finishes, and the result arrives as a DELETED or ERROR broadcast.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && currentCache.isCached(fromUri)) {
            final String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean succeeded) {
                                // currentCache is read when the task completes, not when it
                                // starts. On success the item is kept in the map, marked not
                                // cached and READY.
                                if (succeeded) {
                                    // Delete item from cache
                                    currentCache.setCached(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    );
                    deleteTask.execute(path);
                }
                else {
                    // If the file is already gone, the map is updated right away and no DELETED
                    // broadcast is sent.
                    currentCache.setCached(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status state = currentCache.getStatus(fromUri);
            // Only QUEUED or DOWNLOADING items are cancelled. FileDownloader answers with a
            // CANCELLED broadcast that FileDownloaderReceiver handles.
            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                // Cancel pending download
                Intent i = new Intent("com.caldedex.lagumakassar.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.caldedex.lagumakassar.extra.FROM_URI", fromUri);
                i.putExtra("com.caldedex.lagumakassar.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.caldedex.lagumakassar.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(i);
            }
        }
    }

    /**
     * Asks the loader to read another cache file in merge-and-delete mode. It skips the current
     * file and names already flagged by markNotFound, and the outcome is handled by
     * AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) { notFound = prefs.getBoolean("notfound_" + filename, false); }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.caldedex.lagumakassar.extra.FILENAME", filename);
                i.putExtra("com.caldedex.lagumakassar.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    final void broadcastError() {
        // Broadcast that something went wrong
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagumakassar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is "" and no ERROR_MESSAGE is set, so receivers can tell a generic failure from a
        // per-item message.
        intent.putExtra("com.caldedex.lagumakassar.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        // Broadcast that something went wrong
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagumakassar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.lagumakassar.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.caldedex.lagumakassar.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent when startDownload finds the file already on disk, instead of starting a download.
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagumakassar.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.lagumakassar.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.lagumakassar.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastDownloaded(String fromUri, String toPath) {
        // Broadcast that download finished
        Intent intent = new Intent();
        // Sent both for downloads into the current map and for downloads the updater recorded in
        // another cache file.
        intent.setAction("com.caldedex.lagumakassar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.lagumakassar.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.lagumakassar.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastDeleted(String fromUri, String toPath) {
        // Broadcast that the file was deleted
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagumakassar.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.lagumakassar.extra.FROM_URI", fromUri);
        intent.putExtra("com.caldedex.lagumakassar.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastLoaded(String filename) {
        // Broadcast that loading finished
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagumakassar.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.lagumakassar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastCancelled(String filename) {
        // Broadcast that loading or saving was cancelled
        Intent intent = new Intent();
        intent.setAction("com.caldedex.lagumakassar.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caldedex.lagumakassar.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Set in onCreate and used by every receiver registration and broadcast in this class.
     */
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Turns FileDownloader broadcasts into map status changes, AudioCache broadcasts, notification
     * progress and foreground bookkeeping. Each action is checked by its own if, so exactly one
     * block runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.AUDIO_CACHE_FILENAME");
            // True when the download was tagged with the file that is current now. Even when
            // false, a result still updates the current map if that map holds the URI.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.caldedex.lagumakassar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Change the item's download state
                final String fromUri = intent.getStringExtra("com.caldedex.lagumakassar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.caldedex.lagumakassar.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Adding the URI here also counts downloads not started by startDownload in
                    // this instance as pending. A repeat for a URI already in the set changes
                    // nothing.
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.caldedex.lagumakassar.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.caldedex.lagumakassar.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.caldedex.lagumakassar.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.caldedex.lagumakassar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Process downloaded item registration
                final String fromUri = intent.getStringExtra("com.caldedex.lagumakassar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.caldedex.lagumakassar.extra.TO_PATH");
                        // The item is marked as cached with status DOWNLOADED in the current map
                        // before any autoplay or broadcast.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay?
                        if (intent.getBooleanExtra("com.caldedex.lagumakassar.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.caldedex.lagumakassar.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so the download still
                                    // completes normally.
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed, because isPending would be false
                        // afterwards.
                        boolean isForeground = (isCurrent || isPending(fromUri));
                        if (pendingFilenames != null) {
                            pendingFilenames.remove(fromUri);
                            if (pendingFilenames.isEmpty()) pendingFilenames = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Update notification
                        if (isForeground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // When the last counted download ends, unsaved changes are saved
                                // before foreground mode is left.
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file is also sent to AudioCacheUpdater,
                    // which receives KEY and PATH to record the download in that file. This covers
                    // a switch of file while the download was running.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.caldedex.lagumakassar.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Let the updater record the download in the other cache file
                            Intent otherIntent = new Intent("com.caldedex.lagumakassar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras, the autoplay ones included, are
                            // copied into the updater request before the updater's own keys are
                            // set.
                            if (intent != null) otherIntent.putExtras(intent.getExtras());
                            otherIntent.putExtra("com.caldedex.lagumakassar.extra.AUDIO_CACHE_FILENAME", filename);
                            otherIntent.putExtra("com.caldedex.lagumakassar.extra.KEY", fromUri);
                            otherIntent.putExtra("com.caldedex.lagumakassar.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, otherIntent);
                        }
                    }
                }
            }

            if ("com.caldedex.lagumakassar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Change the download progress
                final String fromUri = intent.getStringExtra("com.caldedex.lagumakassar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    // Both values are cast to int for the progress bar. A missing TOTAL_BYTES
                    // gives 0, so a total of 0 with progress 0 shows an empty bar, while 1500000
                    // of 3000000 shows it half full.
                    long soFar = intent.getLongExtra("com.caldedex.lagumakassar.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.caldedex.lagumakassar.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("com.caldedex.lagumakassar.extra.TO_PATH");
                    String displayName = ((toPath != null) ? fileNameOf(toPath) : "");
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)soFar, false)
                            .build();
                    // Uses the same id as the foreground notification, so that notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.caldedex.lagumakassar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancel downloaded item registration
                final String fromUri = intent.getStringExtra("com.caldedex.lagumakassar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    // The status is changed even when the URI is not pending. The count is lowered
                    // only for downloads that are current or pending.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean isForeground = (isCurrent || isPending(fromUri));
                    if (isForeground) {
                        if (pendingFilenames != null) {
                            pendingFilenames.remove(fromUri);
                            if (pendingFilenames.isEmpty()) pendingFilenames = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.caldedex.lagumakassar.FileDownloader.broadcast.ERROR".equals(action)) {
                // Mark the item as failed
                final String fromUri = intent.getStringExtra("com.caldedex.lagumakassar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // Downloader failures with a message are rebroadcast with the URI as FILE.
                    // Those without one fall back to broadcastError.
                    String message = intent.getStringExtra("com.caldedex.lagumakassar.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.caldedex.lagumakassar.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.caldedex.lagumakassar.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.caldedex.lagumakassar.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else broadcastError();
                    boolean isForeground = (isCurrent || isPending(fromUri));
                    if (isForeground) {
                        if (pendingFilenames != null) {
                            pendingFilenames.remove(fromUri);
                            if (pendingFilenames.isEmpty()) pendingFilenames = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFilename, so results from other saves are ignored. Every
     * outcome clears savingFilename and then starts the queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.caldedex.lagumakassar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Broadcast that saving finished
                String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save counts from when it started, so hasUnsavedChanges() stays true for
                    // status changes made while it ran.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.caldedex.lagumakassar.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.caldedex.lagumakassar.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    // Start queued load, if any
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.caldedex.lagumakassar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Start queued load, if any
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.caldedex.lagumakassar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Notify errors to the caller
                String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // Start queued load, if any
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. Merge-and-delete folds another file into the current
     * map, and a plain load completes the switch to the current file started by switchCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.caldedex.lagumakassar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.caldedex.lagumakassar.extra.MERGE_AND_DELETE", false)) {
                        // Merge loaded cache map into current map and delete file
                        boolean ok = false;
                        // Merging the current file into itself is skipped. The loaded map must be
                        // in the registry under its file name for the merge to go ahead.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = cacheStatusListener;
                                // Merge cache map
                                if (cacheMap != currentCache && currentCache != null) cacheMap.merge(currentCache);
                                currentCache = cacheMap;
                                AudioCacheService.registerCache(currentFilename, currentCache);

                                // Now delete the file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onComplete(boolean succeeded) {
                                            }
                                        }
                                    );
                                    deleteTask.execute(path);
                                }

                                // Mark file as "not found"
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && AudioCacheService.cacheRegistry != null)
                                    AudioCacheService.cacheRegistry.remove(filename);
                                ok = true;
                            }
                        }
                        if (ok) {
                            // The change time is stamped so the merged contents count as unsaved
                            // and are written by the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // Loads of files that are no longer current are ignored. For the current
                        // file, switchCache finds the registered map and merges the in-memory
                        // entries into it unless it is already current.
                        if (filename.equals(currentFilename)) {
                            // Merge or set the cached contents after the cache loader has read them
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            // After the merge the map differs from the file on disk, so the change
                            // time is stamped to mark it as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Only the load in progress is reported as cancelled and cleared.
            if ("com.caldedex.lagumakassar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.caldedex.lagumakassar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FILENAME");
                // In merge mode a missing file is only flagged, so mergeAndDelete skips it later.
                // In a normal load it is reported as an error.
                if (intent.getBooleanExtra("com.caldedex.lagumakassar.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.caldedex.lagumakassar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Notify errors to the caller
                String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FILENAME");
                // Errors from merge-and-delete loads are not reported, and loadingFilename is left
                // unchanged.
                if (!intent.getBooleanExtra("com.caldedex.lagumakassar.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file, completing
     * the autoplay and foreground bookkeeping that FileDownloaderReceiver left to the updater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.caldedex.lagumakassar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Process downloaded item registration
                final String fromUri = intent.getStringExtra("com.caldedex.lagumakassar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.caldedex.lagumakassar.extra.PATH");
                    // Autoplay?
                    if (intent.getBooleanExtra("com.caldedex.lagumakassar.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.caldedex.lagumakassar.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // There is no cache file to compare here, so only pending URIs lower
                    // foregroundCount.
                    boolean isForeground = isPending(fromUri);
                    if (pendingFilenames != null) {
                        pendingFilenames.remove(fromUri);
                        if (pendingFilenames.isEmpty()) pendingFilenames = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Update notification
                    if (isForeground) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.caldedex.lagumakassar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.caldedex.lagumakassar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancelled or failed updates only balance the foreground count for pending
                    // URIs. No item status is changed and nothing is broadcast.
                    boolean isForeground = isPending(fromUri);
                    if (isForeground) {
                        if (pendingFilenames != null) {
                            pendingFilenames.remove(fromUri);
                            if (pendingFilenames.isEmpty()) pendingFilenames = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.caldedex.lagumakassar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.caldedex.lagumakassar.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isForeground = isPending(fromUri);
                    if (isForeground) {
                        if (pendingFilenames != null) {
                            pendingFilenames.remove(fromUri);
                            if (pendingFilenames.isEmpty()) pendingFilenames = null;
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service makes current. Each status change stamps lastChangeTime,
     * so hasUnsavedChanges becomes true, then broadcasts STATUS_CHANGE with the status enum's name
     * and finally calls statusListener if one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status state) {
            // Update timestamps
            lastChangeTime = System.currentTimeMillis();
            // Dispatch to listener
            Intent intent = new Intent();
            intent.setAction("com.caldedex.lagumakassar.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.caldedex.lagumakassar.extra.STATUS", state.name());
            intent.putExtra("com.caldedex.lagumakassar.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(fromUri, state);
        }
    };


    /**
     * Passed to every AudioCacheMap created here and attached to maps taken from the registry. It
     * turns the map's own delete results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean succeeded) {
            // If deletion succeeds, broadcast it, otherwise report an error
            if (succeeded) broadcastDeleted(key, path);
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Java runs field initializers in textual order, so this declaration must stay below
     * mapListener. Placed above it, the map would receive a null listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), mapListener);
}
