/*
 * Declares the operations a bound client uses on the audio cache. Each item is keyed by its source
 * URI: the client reads and sets its size, state, flag and cached path, starts, cancels or deletes
 * its download, and chooses the current cache file.
 */
package com.caldedex.lagumakassar;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheManager {
    String getCacheDirectory();

    void setCurrentFilename(String filename);

    void setItemSize(String fromUri, int mibSize);

    void setItemSizeAndState(String fromUri, int mibSize, CacheItem.Status state);

    void setItemState(String fromUri, CacheItem.Status state);

    void setItemFlag(String fromUri, boolean flag);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getCachedPath(String fromUri);

    String getFileName(String fromUri);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String fromUri);
}
