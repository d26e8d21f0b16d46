/*
 * Supplies the genre-based track-info behaviour to PlayerScreen, the screen that the launcher
 * intent opens. Asking for track info shows a progress dialog, starts an ItemLookup whose answers
 * go to a TrackLookupListener, and posts a TrackInfoTimeout on the main-thread handler. The first
 * of a result or the timeout fills the shared info fields, tears down the lookup and shows dialog
 * 2, with the genre on its fourth line. An item without a location goes straight to NoTrackInfo,
 * which only closes the progress dialog and shows a toast.
 */
package com.caldedex.lagumakassar;

import android.widget.Toast;

/**
 * The launcher player screen for one track.
 */
public class Audioplayer_PlayerActivity extends PlayerScreen {
    /**
     * Read by getExtraInfo when dialog 2 is built; stays empty until a lookup answer or the
     * timeout sets it.
     */
    String infoGenre = "";
    /**
     * Becomes true once dialog 2 has been filled by a result or by the timeout, and is never reset
     * to false here.
     */
    boolean trackInfoReady;

    /** Hands the lookup's result to the track-info listener of this screen. */
    static void onLookupResult(Audioplayer_PlayerActivity player, AudioItem item, LookupResult result) {
        // Both a null result and one whose trackInfo is null go to onTrackInfo as null.
        new TrackInfoPresenter(player, item).onTrackInfo((result != null) ? result.trackInfo : null);
    }

    @Override
    ItemLookup.LookupListener createLookupListener(AudioItem item) {
        return new TrackLookupListener(this, item);
    }

    @Override
    Runnable createTimeout(AudioItem item) {
        return new TrackInfoTimeout(this, item);
    }

    @Override
    Runnable createNoTrackInfo() {
        return new NoTrackInfo(this);
    }

    @Override
    int getExtraInfoLabel() {
        return R.string.info_genre;
    }

    @Override
    String getExtraInfo() {
        return infoGenre;
    }

    static final class TrackLookupListener implements ItemLookup.LookupListener {
        final Audioplayer_PlayerActivity activity;
        final AudioItem item;

        TrackLookupListener(Audioplayer_PlayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(LookupResult result) {
            Audioplayer_PlayerActivity.onLookupResult(activity, item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only ERROR_READ and ERROR_SOURCE keep the message.
            if (code == ItemLookup.ERROR_READ || code == ItemLookup.ERROR_SOURCE) {
                // Other codes drop the message; in every case the progress dialog stays open until
                // the pending timeout runs, since nothing here cancels it.
                activity.lookupErrorMessage = message;
            }

        }
    }

    static final class TrackInfoPresenter implements TrackInfoListener {
        final Audioplayer_PlayerActivity activity;
        final AudioItem item;

        TrackInfoPresenter(Audioplayer_PlayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);
            // Cancelling first keeps the timeout from running later and overwriting these fields
            // with blanks.
            Audioplayer_PlayerActivity.cancelTrackInfoTimeout(activity);
            activity.infoTitle = item.title;
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                // A TrackInfo with genre "Pop" makes the fourth line of dialog 2 the info_genre
                // label followed by ": Pop".
                activity.infoGenre = info.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }

            activity.infoComment = "";
            activity.infoLocation = item.location;
            // Dialog 2 keeps the text it was built with, so it is dropped here to be rebuilt from
            // the new fields by showDialog(2).
            Audioplayer_PlayerActivity.removeTrackInfoDialog(activity);
            activity.trackInfoReady = true;
            Audioplayer_PlayerActivity.stopLookup(activity);
            activity.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_PlayerActivity activity;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_PlayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * This gives the same fields as a null lookup result: only title and location filled.
         * stopLookup runs here before the fields are set, not after.
         */
        @Override
        public final void run() {
            // removeDialog, not dismiss, so the next request builds a fresh progress dialog.
            activity.removeDialog(3);
            Audioplayer_PlayerActivity.cancelTrackInfoTimeout(activity);
            Audioplayer_PlayerActivity.stopLookup(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoLocation = item.location;
            Audioplayer_PlayerActivity.removeTrackInfoDialog(activity);
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }

    static final class NoTrackInfo implements Runnable {
        final Audioplayer_PlayerActivity activity;

        NoTrackInfo(Audioplayer_PlayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Posted by showTrackInfo when the item has no location, so no timeout is pending and
            // no fields change.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
