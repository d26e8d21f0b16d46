package com.caldedex.lagumakassar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

/**
 * What the two player screens share: the track that the starting intent names (its data as the
 * location, the TITLE extra or else the file's name as the title, shown in the action bar), and
 * the Track info menu item with its dialogs: 3 while the tags are looked up, 2 with the tags.
 */
public abstract class PlayerScreen extends Activity {
    public static final String EXTRA_TITLE = "com.caldedex.lagumakassar.extra.TITLE";
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    private static final int MENU_TRACK_INFO = 1;

    AudioItem item;
    String lookupErrorMessage;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoComment = "";
    String infoLocation = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable trackInfoTimeout;
    private ItemLookup lookup;

    /** The lookup listener of the screen for this item. */
    abstract ItemLookup.LookupListener createLookupListener(AudioItem item);

    /** The fallback, run when the lookup takes too long. */
    abstract Runnable createTimeout(AudioItem item);

    /** Run when no lookup can be made. */
    abstract Runnable createNoTrackInfo();

    /** The label and value of the fourth line of dialog 2. */
    abstract int getExtraInfoLabel();

    abstract String getExtraInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri data = intent.getData();
        String title = intent.getStringExtra(EXTRA_TITLE);
        if ((title == null || title.length() == 0) && data != null) title = data.getLastPathSegment();
        item = new AudioItem(title, (data != null) ? data.toString() : null, null, intent.getType());
        if (title != null) setTitle(title);
    }

    @Override
    protected void onDestroy() {
        cancelTrackInfoTimeout(this);
        stopLookup(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != MENU_TRACK_INFO) return super.onOptionsItemSelected(menuItem);
        showTrackInfo();
        return true;
    }

    void showTrackInfo() {
        cancelTrackInfoTimeout(this);
        stopLookup(this);
        showDialog(3);
        if (item.location == null || item.location.length() == 0) {
            handler.post(createNoTrackInfo());
            return;
        }
        lookup = new ItemLookup(this, item, createLookupListener(item));
        trackInfoTimeout = createTimeout(item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        lookup.start();
    }

    /** Cancels the pending timeout. */
    static void cancelTrackInfoTimeout(PlayerScreen screen) {
        if (screen.trackInfoTimeout != null) screen.handler.removeCallbacks(screen.trackInfoTimeout);
        screen.trackInfoTimeout = null;
    }

    /** Removes the old dialog 2, so that showDialog(2) builds it from the new fields. */
    static void removeTrackInfoDialog(PlayerScreen screen) {
        screen.removeDialog(2);
    }

    /** Stops the lookup; its late answer is dropped. */
    static void stopLookup(PlayerScreen screen) {
        if (screen.lookup != null) screen.lookup.stop();
        screen.lookup = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            String message = getString(R.string.info_title) + ": " + infoTitle
                    + "\n" + getString(R.string.info_artist) + ": " + infoArtist
                    + "\n" + getString(R.string.info_album) + ": " + infoAlbum
                    + "\n" + getString(getExtraInfoLabel()) + ": " + getExtraInfo()
                    + "\n" + getString(R.string.info_comment) + ": " + infoComment
                    + "\n" + getString(R.string.info_location) + ": " + infoLocation;
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
