package com.caldedex.lagumakassar;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the current one, and saves that file. It answers SAVED, CANCELLED or ERROR with
 * the extras it was given.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.caldedex.lagumakassar.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.caldedex.lagumakassar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caldedex.lagumakassar.extra.KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, AudioCacheService.getCacheSize());
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
                AudioCacheService.registerCache(filename, map);
            }
            map.setPath(key, intent.getStringExtra("com.caldedex.lagumakassar.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            result = save(map, filename);
        }
        catch (IOException e) {
            result = "ERROR";
        }
        answer("com.caldedex.lagumakassar.AudioCacheUpdater.broadcast." + result, intent);
    }
}
