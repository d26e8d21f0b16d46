/*
 * Parameterized Robolectric tests drive three playlist-manager IntentService classes through LOAD,
 * EXPAND, SAVE and CANCEL. Each class takes the same action, extra and broadcast names under its
 * own prefix, worked out from its class name. Static members are reached by reflection through st,
 * which accepts several names, because the classes name their shared-playlist and status methods
 * differently. run handles one intent on the test thread, idles the main looper so
 * LocalBroadcastManager delivers, and renders each broadcast as a string. setUp clears the
 * manager's shared playlist and AudioService's playlist so no test starts with another's state.
 */
package com.caldedex.lagumakassar;

import static com.caldedex.lagumakassar.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** LOAD, EXPAND, SAVE and CANCEL of each playlist manager, run as Android runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra key prefix is the same for all three managers; only the action and broadcast
     * prefixes differ.
     */
    static final String X = "com.caldedex.lagumakassar.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row gives a short name for the test label, the manager class, and its subclass that
        // cancels mid-load.
        return List.of(new Object[]{"9c0c54d2e3", Audioplayer_1614827152_9c0c54d2e3_PlaylistManager.class, C1.class},
                new Object[]{"102cca95c3", Audioplayer_1614827163_102cca95c3_PlaylistManager.class, C2.class},
                new Object[]{"2c4ac0997a", Audioplayer_1614827163_2c4ac0997a_PlaylistManager.class, C3.class});
    }

    // Managers that receive a CANCEL while their file is being opened
    public static class C1 extends Audioplayer_1614827152_9c0c54d2e3_PlaylistManager {
        /**
         * A CANCEL arrives through onStartCommand just as the playlist file is opened, so the
         * cancel lands after the work has begun.
         */
        @Override public FileInputStream openFileInput(String n) throws FileNotFoundException { onStartCommand(cancel(this), 0, 9); return super.openFileInput(n); }
    }
    public static class C2 extends Audioplayer_1614827163_102cca95c3_PlaylistManager {
        @Override public FileInputStream openFileInput(String n) throws FileNotFoundException { onStartCommand(cancel(this), 0, 9); return super.openFileInput(n); }
    }
    public static class C3 extends Audioplayer_1614827163_2c4ac0997a_PlaylistManager {
        @Override public FileInputStream openFileInput(String n) throws FileNotFoundException { onStartCommand(cancel(this), 0, 9); return super.openFileInput(n); }
    }

    /**
     * For example, Audioplayer_1614827152_9c0c54d2e3_PlaylistManager becomes
     * "com.caldedex.lagumakassar.Audioplayer_1614827152_9c0c54d2e3.PlaylistManager.".
     */
    static String prefix(Class<?> c) { return "com.caldedex.lagumakassar." + c.getSimpleName().replace("_PlaylistManager", ".PlaylistManager."); }
    /**
     * The superclass is used so that C1 to C3 send their parent manager's CANCEL action.
     */
    static Intent cancel(Object s) { return new Intent(prefix(s.getClass().getSuperclass()) + "action.CANCEL"); }

    /**
     * cls is the manager under test; sub is its subclass that cancels mid-load.
     */
    final Class<? extends IntentService> cls, sub;
    final String p;
    Application ctx;
    /**
     * This collects every broadcast received; run clears it before each intent.
     */
    final List<Intent> got = new ArrayList<>();
    final BroadcastReceiver rec = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { got.add(i); }
    };

    public PlaylistManagerTest(String name, Class<? extends IntentService> cls, Class<? extends IntentService> sub) {
        this.cls = cls;
        this.sub = sub;
        p = prefix(cls);
    }

    @Before public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        share(null);
        AudioService.onPlaylistLoaded(null);
        IntentFilter f = new IntentFilter();
        // All five broadcast kinds are registered under this manager's prefix. The DEFAULT
        // category lets broadcasts that carry it still match the filter.
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) f.addAction(p + "broadcast." + b);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(rec, f);
    }

    /**
     * Unregistering stops later tests' broadcasts from landing in this instance's list.
     */
    @After public void tearDown() { LocalBroadcastManager.getInstance(ctx).unregisterReceiver(rec); }

    Object st(String names, Object... a) throws Exception {
        // Each name in the "|"-separated list is tried against the declared methods, and the first
        // match is invoked statically with a null receiver. A NoSuchMethodException is thrown if
        // none matches.
        for (Method m : cls.getDeclaredMethods()) if (Arrays.asList(names.split("\\|")).contains(m.getName())) return m.invoke(null, a);
        throw new NoSuchMethodException(names);
    }
    Playlist shared() throws Exception { return (Playlist) st("getSharedPlaylist|getCurrentPlaylist"); }
    void share(Playlist pl) throws Exception { st("setSharedPlaylist|setCurrentPlaylist", pl); }
    PlaylistStatus status() throws Exception { return (PlaylistStatus) st("getStatus|readStatus", ctx); }
    Intent createLoad(String f) throws Exception { return (Intent) st("createLoadIntent", ctx, f); }

    /**
     * The explicit component lets Robolectric build this exact service for the intent.
     */
    Intent in(String action, String file) { return new Intent(p + "action." + action, null, ctx, cls).putExtra(X + "FILENAME", file); }
    Intent load(String file, long maxAge) { return in("LOAD", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge); }
    Intent expand(String file, boolean save) {
        // EXPAND names string-array resources for the files, titles, descriptions and track types.
        return in("EXPAND", file).putExtra(X + "FILES_RES_ID", R.array.playlist_files).putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    /** Handles the intent and returns the broadcasts sent, as "KIND STATUS PLAYLIST_ID FILENAME". */
    List<String> run(Intent i) { return run(Robolectric.buildIntentService(cls, i).create()); }
    List<String> run(IntentServiceController<?> c) {
        // The list is cleared first, so only this intent's broadcasts are returned.
        got.clear();
        c.handleIntent();
        // LocalBroadcastManager delivers through the main looper, so nothing arrives in got until
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> r = new ArrayList<>();
        // The prefix is stripped and any missing extra prints as "null", giving, for example,
        // "PLAYLIST_LOADED null p1 a.json".
        for (Intent i : got) r.add(i.getAction().replace(p + "broadcast.", "") + " " + i.getStringExtra(X + "STATUS")
                + " " + i.getStringExtra(X + "PLAYLIST_ID") + " " + i.getStringExtra(X + "FILENAME"));
        return r;
    }
    List<String> cancelled(Intent work) {
        IntentServiceController<?> c = Robolectric.buildIntentService(cls, work).create();
        // The CANCEL reaches the service before handleIntent runs, so it is already pending when
        // the work starts.
        c.get().onStartCommand(new Intent(p + "action.CANCEL", null, ctx, cls), 0, 1);
        return run(c);
    }

    static Playlist sample() {
        Playlist pl = new Playlist("p1", "Lagu");
        // The second track's null description checks that nulls survive. String.join writes them
        // as "null", so dump can compare them.
        pl.description = "desc"; pl.artwork = "art.png"; pl.author = "au"; pl.genre = "folk"; pl.type = "music"; pl.version = "2";
        pl.tracks.add(new AudioItem("T1", "https://x/1.mp3", "d1", "audio/mpeg"));
        pl.tracks.add(new AudioItem("T2", "https://x/2.mp3", null, "audio/ogg"));
        return pl;
    }
    static List<String> dump(Playlist pl) {
        // The first line holds the playlist fields, followed by one line per track.
        List<String> r = new ArrayList<>(List.of(String.join("|", pl.id, pl.name, pl.description, pl.artwork, pl.author, pl.genre, pl.type, pl.version)));
        for (AudioItem t : pl.tracks) r.add(String.join("|", t.title, t.location, t.description, t.type));
        return r;
    }
    /** Writes sample() as saved at the given time. */
    void file(String name, long savedAt) throws IOException {
        // The playlist is written normally, then the first "timestamp":digits is rewritten to
        // savedAt, so the file appears saved at that time.
        new Playlist.PlaylistLoader(sample()).write(ctx, name);
        Path f = ctx.getFileStreamPath(name).toPath();
        Files.writeString(f, Files.readString(f).replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + savedAt));
    }

    @Test public void loadSetsSharedPlaylist() throws Exception {
        file("a.json", System.currentTimeMillis());
        assertEquals(List.of("PLAYLIST_LOADED null p1 a.json"), run(createLoad("a.json")));
        assertEquals(dump(sample()), dump(shared()));
        assertSame(shared(), AudioService.getPlaylist());
        assertEquals(FRESH, status());
    }

    @Test public void loadRejectsPlaylistOlderThanMaxAge() throws Exception {
        long now = System.currentTimeMillis();
        file("a.json", now - 10_000);
        // The file is 10 000 ms old against a 1 000 ms limit, so it is STALE and the shared
        // playlist stays null.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE null a.json"), run(load("a.json", 1_000)));
        assertNull(shared());
        assertEquals(STALE, status());
        // The same file is within a one-hour limit, so it loads.
        assertEquals(List.of("PLAYLIST_LOADED null p1 a.json"), run(load("a.json", 3_600_000)));
        file("future.json", now + 3_600_000);
        // A timestamp an hour in the future is rejected even under a two-hour limit.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE null future.json"), run(load("future.json", 7_200_000)));
        file("old.json", now - 2 * 86_400_000L);
        // Without a max-age extra, a file two days old is stale, yet the intent from createLoad
        // loads it.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE null old.json"), run(in("LOAD", "old.json")));
        assertEquals(List.of("PLAYLIST_LOADED null p1 old.json"), run(createLoad("old.json")));
    }

    @Test public void loadFaultsAreReported() throws Exception {
        // A missing file is reported as NOT_FOUND through PLAYLIST_NOT_LOADED, not as an ERROR
        // broadcast.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND null none.json"), run(createLoad("none.json")));
        // An empty name gives an ERROR broadcast with an empty filename and leaves the status
        // ERROR_LOADING.
        assertEquals(List.of("ERROR ERROR_LOADING null "), run(createLoad("")));
        assertEquals(ERROR_LOADING, status());
        Files.writeString(ctx.getFileStreamPath("bad.json").toPath(), "not json");
        // An unparsable file is reported through PLAYLIST_NOT_LOADED with ERROR_LOADING.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING null bad.json"), run(createLoad("bad.json")));
        assertNull(shared());
    }

    @Test public void expandGivesOneTrackPerEntryAndSavesWhenAsked() throws Exception {
        share(sample());
        // Without saving, the expand broadcast has no filename and no file is written.
        assertEquals(List.of("PLAYLIST_EXPANDED null p1 null"), run(expand("e.json", false)));
        assertFalse(ctx.getFileStreamPath("e.json").exists());
        // With saving, PLAYLIST_EXPANDED must come before PLAYLIST_SAVED.
        assertEquals(List.of("PLAYLIST_EXPANDED null p1 null", "PLAYLIST_SAVED null null e.json"), run(expand("e.json", true)));
        assertEquals(SAVED, status());
        Playlist e = shared();
        assertSame(e, AudioService.getPlaylist());
        // The header fields come from the shared playlist, while the tracks are replaced by the
        // resource entries. That gives 3 dump lines: one header and two tracks.
        assertEquals(List.of("p1", "Lagu", "desc", "art.png"), List.of(e.id, e.name, e.description, e.artwork));
        assertEquals(List.of("Sinrilik|https://example.com/audio/sinrilik.mp3|A Makassar ballad|audio/mpeg",
                "Ammac Ciang|https://example.com/audio/ammac_ciang.mp3|A Makassar folk song|audio/mpeg"), dump(e).subList(1, 3));
        assertEquals(3, dump(e).size());
        // The file written by the expand must read back equal to the expanded playlist.
        Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
        l.read(ctx, "e.json");
        assertEquals(dump(e), dump(l.toPlaylist(ctx)));
    }

    @Test public void saveWritesPlaylistThatLoadsBackEqual() throws Exception {
        share(sample());
        // SAVE writes the shared playlist. Clearing the playlist before loading proves the result
        // comes from the file.
        assertEquals(List.of("PLAYLIST_SAVED null null s.json"), run(in("SAVE", "s.json")));
        assertEquals(SAVED, status());
        share(null);
        assertEquals(List.of("PLAYLIST_LOADED null p1 s.json"), run(createLoad("s.json")));
        assertEquals(dump(sample()), dump(shared()));
    }

    @Test public void expandAndSaveFailWithoutPlaylist() throws Exception {
        // Without a shared playlist, both EXPAND and SAVE fail with their own status, and neither
        // writes a file.
        assertEquals(List.of("ERROR ERROR_EXPANDING null null"), run(expand("e.json", true)));
        assertEquals(ERROR_EXPANDING, status());
        assertEquals(List.of("ERROR ERROR_SAVING null s.json"), run(in("SAVE", "s.json")));
        assertEquals(ERROR_SAVING, status());
        assertFalse(ctx.getFileStreamPath("s.json").exists() || ctx.getFileStreamPath("e.json").exists());
    }

    @Test public void cancelBeforeWorkStopsLoadAndExpand() throws Exception {
        file("a.json", System.currentTimeMillis());
        assertEquals(List.of("ERROR CANCELLED_LOADING null a.json"), cancelled(createLoad("a.json")));
        assertNull(shared());
        Playlist pl = sample();
        share(pl);
        // Only the first broadcast is checked. The shared playlist must be the same object, and no
        // file must be written.
        assertEquals("ERROR CANCELLED_EXPANDING p1 null", cancelled(expand("e.json", true)).get(0));
        assertSame(pl, shared());
        assertFalse(ctx.getFileStreamPath("e.json").exists());
    }

    @Test public void cancelDuringLoadDiscardsPlaylist() throws Exception {
        file("a.json", System.currentTimeMillis());
        // sub cancels while the file is being opened. Nothing must be published to the manager or
        // to AudioService.
        assertEquals(List.of("ERROR CANCELLED_LOADING null a.json"), run(Robolectric.buildIntentService(sub, createLoad("a.json")).create()));
        assertEquals(CANCELLED_LOADING, status());
        assertNull(shared());
        assertNull(AudioService.getPlaylist());
    }

    @Test public void statusHelpersReflectStoredStatus() throws Exception {
        // With no status stored yet, the status reads as UNKNOWN.
        assertEquals(UNKNOWN, status());
        // The preferences file is named by the action prefix without its final dot, and the
        // "STATUS" key holds the enum constant's name.
        SharedPreferences sp = ctx.getSharedPreferences(p.substring(0, p.length() - 1), Context.MODE_PRIVATE);
        for (PlaylistStatus s : PlaylistStatus.values()) {
            sp.edit().putString("STATUS", s.name()).commit();
            assertEquals(s, status());
            // Each helper is checked against every stored status. Each name pair covers the
            // managers' different method names.
            assertEquals(s == EXPANDING, st("isExpanding", ctx));
            assertEquals(s == EXPANDING || s == LOADING, st("isLoadingOrExpanding|isLoading", ctx));
            assertEquals(s == EXPANDING || s == SAVING, st("isSavingOrExpanding|isSaving", ctx));
        }
    }
}
