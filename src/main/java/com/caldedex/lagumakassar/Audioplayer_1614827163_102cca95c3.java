package com.caldedex.lagumakassar;

/**
 * A second player screen for one track.
 */
public class Audioplayer_1614827163_102cca95c3 extends PlayerScreen {
    String infoYear = "";
    boolean trackInfoLoaded;

    /** Hands the lookup's result to the track-info listener of this screen. */
    static void access$3300(Audioplayer_1614827163_102cca95c3 player, AudioItem item, LookupResult result) {
        new Audioplayer_1614827163_102cca95c3$17(player, item).onTrackInfo((result != null) ? result.trackInfo : null);
    }

    @Override
    ItemLookup.LookupListener createLookupListener(AudioItem item) {
        return new Audioplayer_1614827163_102cca95c3$16(this, item);
    }

    @Override
    Runnable createTimeout(AudioItem item) {
        return new Audioplayer_1614827163_102cca95c3$18(this, item);
    }

    @Override
    Runnable createNoTrackInfo() {
        return new Audioplayer_1614827163_102cca95c3$19(this);
    }

    @Override
    int getExtraInfoLabel() {
        return R.string.info_year;
    }

    @Override
    String getExtraInfo() {
        return infoYear;
    }
}
