/*
 * Loads the app-private cache file named in FILENAME through AudioCacheMap.load, using the
 * capacity from AudioCacheService.getCacheSize, and registers the map with AudioCacheService. The
 * result goes out as a local broadcast whose action suffix names the outcome. IntentService
 * handles intents one at a time on its worker thread. onDestroy runs on the main thread, so the
 * flag it sets must be volatile to be seen here.
 */
package com.caldedex.lagumakassar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a map registered under that name, and answers
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE as sent.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written in onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename, AudioCacheService.getCacheSize());
            // A map that finishes loading after the service began shutting down is dropped, not
            // registered.
            if (destroyed) result = "CANCELLED";
            else AudioCacheService.registerCache(filename, map);
        }
        catch (FileNotFoundException e) {
            // This catch must come before IOException because FileNotFoundException is its
            // subclass.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        // The action ends with the result, for example "...broadcast.FILE_NOT_FOUND", so receivers
        // can filter by outcome.
        Intent answer = new Intent("com.caldedex.lagumakassar.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.caldedex.lagumakassar.extra.FILENAME", filename);
        // Echoed from the request, defaulting to false; the loader itself does nothing with it.
        answer.putExtra("com.caldedex.lagumakassar.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.caldedex.lagumakassar.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
