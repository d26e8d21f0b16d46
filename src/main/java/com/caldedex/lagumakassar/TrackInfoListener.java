package com.caldedex.lagumakassar;

public interface TrackInfoListener {
    /** info is null when nothing is known of the track. */
    void onTrackInfo(TrackInfo info);
}
