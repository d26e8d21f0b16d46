package com.caldedex.lagumakassar;

/**
 * One entry of the audio cache: where its file is, its size in MiB, its status and whether the
 * file is cached.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public Status status = Status.READY;
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
