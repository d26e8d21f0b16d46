package com.caldedex.lagumakassar;

/**
 * The launcher player screen for one track.
 */
public class Audioplayer_PlayerActivity extends PlayerScreen {
    String infoGenre = "";
    boolean trackInfoReady;

    /** Hands the lookup's result to the track-info listener of this screen. */
    static void access$3300(Audioplayer_PlayerActivity player, AudioItem item, LookupResult result) {
        new Audioplayer_PlayerActivity$17(player, item).onTrackInfo((result != null) ? result.trackInfo : null);
    }

    @Override
    ItemLookup.LookupListener createLookupListener(AudioItem item) {
        return new Audioplayer_PlayerActivity$16(this, item);
    }

    @Override
    Runnable createTimeout(AudioItem item) {
        return new Audioplayer_PlayerActivity$18(this, item);
    }

    @Override
    Runnable createNoTrackInfo() {
        return new Audioplayer_PlayerActivity$19(this);
    }

    @Override
    int getExtraInfoLabel() {
        return R.string.info_genre;
    }

    @Override
    String getExtraInfo() {
        return infoGenre;
    }
}
