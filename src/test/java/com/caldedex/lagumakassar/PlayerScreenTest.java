/*
 * Parameterized Robolectric tests run the same track-info and title checks against two
 * PlayerScreen activities. Each row gives the screen, the label of its extra info line, and the
 * value that screen is expected to show from the tags. The screen is opened with a VIEW intent,
 * and "Track info" is chosen from its options menu. awaitInfoDialog then idles and polls until a
 * dialog other than the progress dialog is showing. Tags and failures come from
 * ShadowMediaMetadataRetriever, keyed by DataSource, and tearDown clears them so no test sees
 * another's.
 */
package com.caldedex.lagumakassar;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Both the year 1999 and the genre Folk are added in the tag test, so each screen is
        // checked for which of the two it shows.
        return Arrays.asList(new Object[][] {
                {Audioplayer_PlayerActivity.class, "Genre", "Folk"},
                {Audioplayer_1614827163_102cca95c3.class, "Year", "1999"}});
    }

    private final Class<? extends PlayerScreen> screen;
    private final String label;
    private final String value;
    /**
     * The file name sinrilik.mp3 is what the title and the "Title:" line are expected to show when
     * no title extra is given.
     */
    private final Uri uri = Uri.fromFile(new File("/sdcard/Music/sinrilik.mp3"));

    public PlayerScreenTest(Class<? extends PlayerScreen> screen, String label, String value) {
        this.screen = screen;
        this.label = label;
        this.value = value;
    }

    @After
    public void tearDown() {
        ShadowMediaMetadataRetriever.reset();
    }

    private PlayerScreen open(Uri data, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null argument leaves out the data or the title extra, which covers the no-location and
        // default-title cases.
        if (data != null) intent.setDataAndType(data, "audio/*");
        if (title != null) intent.putExtra(PlayerScreen.EXTRA_TITLE, title);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Up to 500 rounds of idling plus a 10 ms sleep, about 5 s in all, give work done off the main
     * thread time to post its result back. The final assert fails with "timed out" if it never
     * does.
     */
    private static void poll(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog clickTrackInfo(PlayerScreen activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The track-info entry is expected under menu item id 1.
        assertEquals("Track info", menu.findItem(1).getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(1));
        AlertDialog progress = latest();
        // Choosing the item must show a ProgressDialog at once, before any result is ready.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    // Robolectric's removeDialog forgets the dialog without dismissing it, so "gone" is checked by id.
    private static AlertDialog awaitInfoDialog(PlayerScreen activity, AlertDialog progress) throws InterruptedException {
        poll(() -> latest() != progress && latest().isShowing());
        assertFalse(latest() instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        assertSame(latest(), shadowOf(activity).getDialogById(2));
        return latest();
    }

    private String message(String artist, String album, String extra) {
        // With label "Year" and extra "1999", for example, the fourth line reads "Year: 1999".
        // Comment is expected empty, and Location is the uri's string form.
        return "Title: sinrilik.mp3\nArtist: " + artist + "\nAlbum: " + album + "\n" + label + ": " + extra
                + "\nComment: \nLocation: " + uri;
    }

    private static void addTag(DataSource source, int key, String value) {
        // Tags are keyed by DataSource, so only lookups of this same uri see them.
        ShadowMediaMetadataRetriever.addMetadata(source, key, value);
    }

    @Test
    public void titleIsTheFileNameOrTheTitleExtra() {
        assertEquals("sinrilik.mp3", open(uri, null).getActionBar().getTitle().toString());
        assertEquals("Sinrilik", open(uri, "Sinrilik").getActionBar().getTitle().toString());
    }

    @Test
    public void trackInfoShowsTagsAndIsRebuiltOnEachLookup() throws Exception {
        PlayerScreen activity = open(uri, null);
        AlertDialog info = awaitInfoDialog(activity, clickTrackInfo(activity));
        // With no tags registered, artist, album and the extra line come out empty.
        assertEquals(message("", "", ""), shadowOf(info).getMessage().toString());

        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        addTag(source, METADATA_KEY_ARTIST, "Daeng");
        addTag(source, METADATA_KEY_ALBUM, "Kelong");
        addTag(source, METADATA_KEY_YEAR, "1999");
        addTag(source, METADATA_KEY_GENRE, "Folk");
        // Dismissing and looking up again must show the newly added tags, so the dialog text comes
        // from a new lookup each time.
        info.dismiss();
        info = awaitInfoDialog(activity, clickTrackInfo(activity));
        assertEquals(message("Daeng", "Kelong", value), shadowOf(info).getMessage().toString());

        // A lookup that has already finished must not be replaced once the timeout period passes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PlayerScreen.TRACK_INFO_TIMEOUT_MILLIS));
        assertSame(info, latest());
        assertTrue(info.isShowing());
    }

    @Test
    public void failedLookupKeepsItsMessageAndTimesOutToTitleAndLocation() throws Exception {
        // Any lookup of this uri now throws, and "bad" becomes the error message.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), new IllegalArgumentException("bad"));
        PlayerScreen activity = open(uri, null);
        AlertDialog progress = clickTrackInfo(activity);
        poll(() -> activity.lookupErrorMessage != null);
        assertEquals("bad", activity.lookupErrorMessage);
        // After the failure the progress dialog stays registered as id 3 until the timeout.
        assertSame(progress, shadowOf(activity).getDialogById(3));

        // Once the timeout elapses, the info dialog appears with only the title and location
        // filled in.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(PlayerScreen.TRACK_INFO_TIMEOUT_MILLIS));
        AlertDialog info = awaitInfoDialog(activity, progress);
        assertEquals(message("", "", ""), shadowOf(info).getMessage().toString());
    }

    @Test
    public void trackInfoWithoutLocationGivesLongToast() {
        // With no data uri there is nothing to look up.
        PlayerScreen activity = open(null, "Sinrilik");
        AlertDialog progress = clickTrackInfo(activity);
        shadowOf(getMainLooper()).idle();
        // Without a location, the screen shows a long toast instead of a dialog. Neither dialog id
        // is registered, and no newer dialog replaces the progress one.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertSame(progress, latest());
    }
}
