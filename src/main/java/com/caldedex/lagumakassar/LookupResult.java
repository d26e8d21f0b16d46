package com.caldedex.lagumakassar;

/**
 * What an ItemLookup found for its item.
 */
public class LookupResult {
    public final TrackInfo trackInfo;

    public LookupResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
