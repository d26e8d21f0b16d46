/*
 * For each intent, looks up the map registered in AudioCacheService under FILENAME, writes it with
 * AudioCacheMap.save, and broadcasts the outcome locally. While the service exists it runs in the
 * foreground under an ongoing notification; onDestroy removes the notification and sets the flag.
 * Subclasses reuse save and answer to handle other requests with the same cancel check and
 * broadcast format.
 */
package com.caldedex.lagumakassar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app-private file of that name, and answers
 * SAVED, CANCELLED or ERROR with FILENAME. It runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set on the main thread and read on the worker thread inside save.
     */
    protected volatile boolean destroyed;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    protected AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }

    /** Saves the map, or answers CANCELLED when the service is going away. */
    protected final String save(AudioCacheMap map, String filename) {
        // Checked only before writing; a destroy that comes during the write does not stop it.
        if (destroyed) return "CANCELLED";
        try {
            map.save(this, filename);
            return "SAVED";
        }
        catch (IOException e) {
            return "ERROR";
        }
    }

    protected final void answer(String broadcast, Intent extras) {
        Intent answer = new Intent(broadcast);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the given intent, so a subclass can echo a whole request back.
        answer.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // If no map is registered under the name, the file is left untouched and the answer is
        // ERROR.
        String result = (map != null) ? save(map, filename) : "ERROR";
        answer("com.caldedex.lagumakassar.AudioCacheSaver.broadcast." + result,
                new Intent().putExtra("com.caldedex.lagumakassar.extra.FILENAME", filename));
    }
}
