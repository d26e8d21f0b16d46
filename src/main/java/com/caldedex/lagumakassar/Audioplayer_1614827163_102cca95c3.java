/*
 * Supplies the year-based track-info behaviour to PlayerScreen. showTrackInfo starts an ItemLookup
 * with a TrackLookupListener and schedules a TrackInfoTimeout, and whichever reaches the screen
 * first fills the info fields and opens dialog 2. A result goes from the listener through
 * onLookupResult into a new TrackInfoPresenter, while NoTrackInfo covers an item with no location.
 * The callbacks write the screen's package-visible fields, which onCreateDialog reads when it
 * builds dialog 2.
 */
package com.caldedex.lagumakassar;

import android.widget.Toast;

/**
 * A second player screen for one track.
 */
public class Audioplayer_1614827163_102cca95c3 extends PlayerScreen {
    /**
     * The fourth line of dialog 2, empty until the presenter or the timeout sets it again.
     */
    String infoYear = "";
    /**
     * Set true only on the two paths that open dialog 2; NoTrackInfo leaves it unchanged.
     */
    boolean trackInfoLoaded;

    /** Hands the lookup's result to the track-info listener of this screen. */
    static void onLookupResult(Audioplayer_1614827163_102cca95c3 player, AudioItem item, LookupResult result) {
        // A null result and a result with no trackInfo both arrive as null, so only title and
        // location get filled.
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
        return R.string.info_year;
    }

    @Override
    String getExtraInfo() {
        return infoYear;
    }

    static final class TrackLookupListener implements ItemLookup.LookupListener
    {
        final Audioplayer_1614827163_102cca95c3 player;
        final AudioItem item;

        TrackLookupListener(Audioplayer_1614827163_102cca95c3 player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }


        @Override
        public final void onResult(LookupResult result)
        {
            Audioplayer_1614827163_102cca95c3.onLookupResult(player, item, result);
        }


        @Override
        public final void onError(String message, int errorCode)
        {
            // Only these error codes keep the message
            if (errorCode == ItemLookup.ERROR_READ
                    || errorCode == ItemLookup.ERROR_SOURCE)
            {
                // Nothing here cancels the timeout or closes dialog 3, so after any error the
                // progress dialog stays open until the timeout runs.
                player.lookupErrorMessage = message;
            }
        }
    }

    static final class TrackInfoPresenter implements TrackInfoListener
    {
        final Audioplayer_1614827163_102cca95c3 player;
        final AudioItem item;

        TrackInfoPresenter(Audioplayer_1614827163_102cca95c3 player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }


        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            player.removeDialog(3);

            // Without this the timeout would still fire ten seconds after the lookup began, blank
            // artist, album and year, and show dialog 2 a second time.
            Audioplayer_1614827163_102cca95c3.cancelTrackInfoTimeout(player);

            player.infoTitle = item.title;

            if (info != null)
            {
                player.infoArtist = info.artist;
                player.infoAlbum = info.album;
                // A TrackInfo with year "1999" makes the fourth line of dialog 2 the info_year
                // label followed by ": 1999".
                player.infoYear = info.year;
            }
            else
            {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoYear = "";
            }

            player.infoComment = "";
            player.infoLocation = item.location;


            // Otherwise showDialog(2) would reopen the dialog with the text it was first built
            // from.
            Audioplayer_1614827163_102cca95c3.removeTrackInfoDialog(player);

            // Set before stopLookup and before dialog 2 is shown.
            player.trackInfoLoaded = true;

            Audioplayer_1614827163_102cca95c3.stopLookup(player);

            player.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable
    {
        final Audioplayer_1614827163_102cca95c3 player;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_1614827163_102cca95c3 player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }


        /**
         * Runs TRACK_INFO_TIMEOUT_MILLIS after showTrackInfo unless a result cancelled it first.
         */
        @Override
        public final void run()
        {
            player.removeDialog(3);

            Audioplayer_1614827163_102cca95c3.cancelTrackInfoTimeout(player);
            // Here stopLookup is called before the fields are filled, unlike the track-info callback.
            Audioplayer_1614827163_102cca95c3.stopLookup(player);

            player.infoTitle = item.title;

            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";

            player.infoComment = "";
            player.infoLocation = item.location;

            Audioplayer_1614827163_102cca95c3.removeTrackInfoDialog(player);

            player.trackInfoLoaded = true;

            player.showDialog(2);
        }
    }

    static final class NoTrackInfo implements Runnable
    {
        final Audioplayer_1614827163_102cca95c3 player;

        NoTrackInfo(Audioplayer_1614827163_102cca95c3 player)
        {
            this.player = player;
        }


        @Override
        public final void run()
        {
            // Posted only when the item has no location, so no lookup or timeout exists to close
            // the progress dialog; this closes it.
            player.removeDialog(3);

            Toast.makeText(player, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
