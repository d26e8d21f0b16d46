package com.caldedex.lagumakassar;

/**
 * Told of every status change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status state);
}
