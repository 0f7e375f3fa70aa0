/*
 * Runs one set of tests against each of five playlist manager service classes, driving them only
 * through intents started on a Robolectric application and the local broadcasts they send back.
 * Each parameter row gives the class and the method-name pieces that call() resolves by
 * reflection, so one test body fits managers whose static accessors have different names. A
 * receiver registered in setUp collects every broadcast into a list, and send and await wait on
 * the AndroidSystem until a matching action arrives, then remove it. Playlists are written to the
 * app's private files, and FIFOs hold a LOAD or SAVE blocked partway so that status and
 * cancellation can be observed.
 */
package com.vellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The five PlaylistManagers' jobs, run from their intents on files and the app's arrays. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is this fixed prefix plus a name such as FILENAME or STATUS; unlike actions
     * and broadcasts, it does not come from getActionPrefix.
     */
    private static final String EXTRA = "com.vellalix.PlaylistManager.extra.";

    /**
     * The name pattern "{0}" uses each row's short label as the test name; the last element is
     * split on spaces in the expand test.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The manager, its current playlist's setter and getter (set/get + this), its status
        // reader, and the metadata fields its EXPAND copies.
        return List.of(
                new Object[] {"e511", Audioplayer_1604256598_e511aaf8b7_PlaylistManager.class,
                        "CurrentPlaylist", "readStatus", "title description version iconUrl language"},
                new Object[] {"37a25", Audioplayer_1604257519_37a25631e4_PlaylistManager.class,
                        "LoadedPlaylist", "readStatus", "title author description artwork"},
                new Object[] {"b44b", Audioplayer_1604257916_b44b094a1f_PlaylistManager.class,
                        "CurrentPlaylist", "getStatus",
                        "baseURL manualResultsPageURL resultsPageURL trackInfoURL"},
                new Object[] {"fda82", Audioplayer_1604259958_fda822cc5c_PlaylistManager.class,
                        "CurrentPlaylist", "readStatus", "author image description info"},
                new Object[] {"39c18", Audioplayer_1604260252_39c18995f6_PlaylistManager.class,
                        "CurrentPlaylist", "readStatus",
                        "baseDirectory audioDirectory iconDirectory coverDirectory thumbnailDirectory"});
    }

    /**
     * The manager whose declared static methods call() searches; intent() also aims its intents at
     * it.
     */
    private final Class<?> type;
    /**
     * Joined with "set" or "get" to form the current-playlist setter and getter, for example
     * getLoadedPlaylist for the 37a25 row.
     */
    private final String accessor;
    private final String statusReader;
    /**
     * Space-separated PlaylistMetadata field names that the expand test expects to survive EXPAND.
     */
    private final String copied;
    /**
     * Broadcasts in arrival order; take removes the first match, so a second await for the same
     * action needs a second broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AndroidSystem system;
    private Application app;
    private String prefix;

    public PlaylistManagerTest(String name, Class<?> type, String accessor, String statusReader,
                               String copied) {
        this.type = type;
        this.accessor = accessor;
        this.statusReader = statusReader;
        this.copied = copied;
    }

    @Before
    public void setUp() {
        system = new AndroidSystem();
        app = system.app;
        // Actions are this prefix plus "action." and a name, and broadcasts are the prefix plus
        // "broadcast." and a name.
        prefix = (String) call("getActionPrefix");
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Added so that broadcasts carrying the default category still match, because a filter
        // rejects any intent with a category it does not list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is held behind a static setter, so it is cleared before every test.
        setCurrent(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = playlist();
        setCurrent(playlist);
        Intent saved = send("PLAYLIST_SAVED", intent("SAVE", "list"));
        assertEquals("list", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, status());
        // Compared through contents() after reading the file back with PlaylistLoader, not by
        // object identity.
        assertEquals(contents(playlist), contents(read("list")));
    }

    @Test
    public void saveWithoutPlaylistOrNameFails() throws Exception {
        setCurrent(playlist());
        // An empty name with a playlist and a name with no playlist both fail, each reported as
        // ERROR_SAVING on the ERROR broadcast.
        assertEquals("ERROR_SAVING", status(send("ERROR", intent("SAVE", ""))));
        setCurrent(null);
        assertEquals("ERROR_SAVING", status(send("ERROR", intent("SAVE", "list"))));
        // The failed save must not even create the file.
        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        Playlist playlist = playlist();
        // Written directly with PlaylistLoader, so the manager reads the same format the test
        // writes.
        new Playlist.PlaylistLoader(playlist).save(app, "list");
        Intent loaded = send("PLAYLIST_LOADED", load("list"));
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, status());
        assertEquals(contents(playlist), contents(current()));
        // The loaded playlist must also be the very object that AudioService holds.
        assertSame(current(), played());
    }

    @Test
    public void loadOfMissingStaleUnreadableOrUnnamedFileLoadsNothing() throws Exception {
        Playlist current = playlist();
        setCurrent(current);
        // A missing file reports NOT_FOUND on PLAYLIST_NOT_LOADED instead of ERROR.
        assertEquals("NOT_FOUND", status(send("PLAYLIST_NOT_LOADED", load("missing"))));
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(current);
        saver.save(app, "old");
        // For example, with timestamp 1000 the loop runs while the clock reads 1001 or less and
        // exits at 1002, so the file is at least 2 ms old against the 1 ms limit.
        while (System.currentTimeMillis() <= saver.timestamp + 1) {
            Thread.onSpinWait(); // until the file is older than 1 ms
        }
        assertEquals("STALE", status(send("PLAYLIST_NOT_LOADED",
                load("old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L))));
        // Bytes that are not an object stream at all.
        try (OutputStream out = app.openFileOutput("garbage", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        assertEquals("ERROR_LOADING", status(send("PLAYLIST_NOT_LOADED", load("garbage"))));
        // A readable object stream holding a fresh timestamp and then a String where a playlist
        // would be.
        try (ObjectOutputStream out = new ObjectOutputStream(
                app.openFileOutput("other", Context.MODE_PRIVATE))) {
            out.writeLong(System.currentTimeMillis());
            out.writeObject("no playlist");
        }
        assertEquals("ERROR_LOADING", status(send("PLAYLIST_NOT_LOADED", load("other"))));
        // The stored status is left at ERROR_LOADING after these failures.
        assertEquals(LoadStatus.ERROR_LOADING, status());
        // An empty name goes to ERROR instead of PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", status(send("ERROR", load(""))));
        // None of the failed loads replaced the current playlist.
        assertSame(current, current());
    }

    @Test
    public void expandBuildsFromTheArraysKeepingIdNameAndMetadata() throws Exception {
        // With no current playlist, EXPAND fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(send("ERROR", expand(""))));
        Playlist old = playlist();
        setCurrent(old);
        // Handed to AudioService first, so the identity check below shows that the expanded
        // playlist replaced it.
        AudioService.onPlaylistLoaded(old);
        Intent expanded = send("PLAYLIST_EXPANDED", expand(""));
        assertEquals(old.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.EXPANDED, status());
        assertSame(current(), played());
        // Only the listed fields get their own names, as playlist() gave them; every other
        // metadata field keeps its default, so EXPAND must drop those.
        Playlist expected = new Playlist(old.id, old.name);
        for (String field : copied.split(" ")) {
            PlaylistMetadata.class.getField(field).set(expected, field);
        }
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.track_files);
        String[] titles = res.getStringArray(R.array.track_titles);
        String[] descriptions = res.getStringArray(R.array.track_descriptions);
        String[] types = res.getStringArray(R.array.track_types);
        // Track i takes entry i from each of the four arrays, in array order.
        for (int i = 0; i < files.length; i++) {
            expected.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
        }
        assertEquals(contents(expected), contents(current()));
        // Expanding the expanded playlist gives the same again, now saved too.
        send("PLAYLIST_EXPANDED", expand("expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The save broadcast follows the expanded one and confirms the written file.
        await("PLAYLIST_SAVED");
        assertEquals(LoadStatus.SAVED, status());
        assertEquals(contents(expected), contents(read("expanded")));
    }

    @Test
    public void cancelStopsTheRunningLoadAndTheExpandQueuedBehindIt() throws Exception {
        Playlist current = playlist();
        setCurrent(current);
        // Opening a FIFO blocks until its other end is opened, which holds the manager inside the
        // LOAD.
        File pipe = fifo("pipe");
        app.startService(load("pipe")); // held in open: nobody writes the pipe
        app.startService(expand(""));
        app.startService(intent("CANCEL", null));
        // CANCEL leaves SAVE alone: its broadcast comes after all those of the LOAD and EXPAND.
        app.startService(intent("SAVE", "after"));
        // All four intents are queued before the system runs them.
        system.run();
        // Opening the write end and writing nothing releases the blocked open so the cancelled
        // load can end.
        otherEnd(pipe, new byte[0]);
        await("PLAYLIST_SAVED");
        List<String> errors = new ArrayList<>();
        // Drains every ERROR broadcast in the order received.
        for (Intent error; (error = take("ERROR")) != null; ) {
            errors.add(status(error));
        }
        // Exactly the load and then the expand were cancelled; the save still succeeded.
        assertEquals(List.of("CANCELLED_LOADING", "CANCELLED_EXPANDING"), errors);
        assertSame(current, current());
    }

    @Test
    public void statusReadersReportTheStoredStatus() throws Exception {
        setCurrent(playlist());
        File pipe = fifo("pipe");
        // Opening the FIFO for writing blocks until a reader appears, holding the manager at
        // SAVING.
        app.startService(intent("SAVE", "pipe"));
        system.await(() -> status() == LoadStatus.SAVING); // held: nobody reads the pipe
        assertReaders(false, false, true);
        // The reader collects the saved bytes, which are later fed back through the same FIFO to
        // the load.
        CompletableFuture<byte[]> saved = otherEnd(pipe, null);
        await("PLAYLIST_SAVED");
        app.startService(load("pipe"));
        system.await(() -> status() == LoadStatus.LOADING); // held: nobody writes it
        assertReaders(false, true, false);
        otherEnd(pipe, saved.get());
        await("PLAYLIST_LOADED");
        assertEquals(LoadStatus.FRESH, status());
        assertReaders(false, false, false);
    }

    private void assertReaders(boolean expanding, boolean loading, boolean saving) {
        // The expected triple follows the readers' names, so assertReaders(false, true, false)
        // expects [false, true, false] and any expanding flag turns all three true.
        assertEquals(List.of(expanding, loading || expanding, saving || expanding),
                List.of(call("isExpanding", app), call("isLoadingOrExpanding", app),
                        call("isSavingOrExpanding", app)));
    }

    /** Calls the manager's static method of that name. */
    private Object call(String name, Object... args) {
        try {
            // Matches by name only, taking the first declared method with that name whatever its
            // parameters; invoking with a null target requires the method to be static.
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name)) return method.invoke(null, args);
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            // Reflection failures surface as test failures rather than checked exceptions.
            throw new AssertionError(e);
        }
    }

    private LoadStatus status() {
        return (LoadStatus) call(statusReader, app);
    }

    private Playlist current() {
        return (Playlist) call("get" + accessor);
    }

    private void setCurrent(Playlist current) {
        call("set" + accessor, current);
    }

    private Intent load(String fileName) {
        // Built by the manager itself, unlike intent(), which assembles the action and extras
        // here.
        return (Intent) call("createLoadIntent", app, fileName);
    }

    private Intent intent(String action, String fileName) {
        // An explicit intent aimed at the manager class, with no data URI.
        return new Intent(prefix + "action." + action, null, app, type)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expand(String fileName) {
        // The four array resource ids from which EXPAND builds the tracks.
        return intent("EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    /** Starts the intent, runs until the manager sends that broadcast and returns it. */
    private Intent send(String broadcast, Intent intent) {
        app.startService(intent);
        return await(broadcast);
    }

    private Intent await(String broadcast) {
        system.await(() -> received.stream()
                .anyMatch(i -> i.getAction().equals(prefix + "broadcast." + broadcast)));
        return take(broadcast);
    }

    /** Removes and returns the first such broadcast received, or null. */
    private Intent take(String broadcast) {
        for (Intent intent : received) {
            if (intent.getAction().equals(prefix + "broadcast." + broadcast)) {
                // Removing during the loop is followed at once by return, so the iterator is never
                // advanced after the change.
                received.remove(intent);
                return intent;
            }
        }
        return null;
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Playlist read(String fileName) throws IOException {
        // A new loader reads the file independently of the manager under test.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, fileName);
        return loader.getPlaylist(app);
    }

    /** A playlist whose metadata fields each hold their own name, with one track. */
    private static Playlist playlist() throws IllegalAccessException {
        Playlist playlist = new Playlist("list-7", "Seven");
        // Each declared metadata field holds its own name, so any field lost or swapped shows in
        // contents().
        for (Field field : PlaylistMetadata.class.getDeclaredFields()) {
            field.set(playlist, field.getName());
        }
        playlist.tracks.add(new AudioItem("file:///a.mp3", "A", "About A", "audio/mpeg"));
        return playlist;
    }

    /** All that a playlist holds, to compare two. */
    private static String contents(Playlist playlist) throws IllegalAccessException {
        // Id and name come first, then every metadata field in declared order, then each track's
        // four fields.
        StringBuilder s = new StringBuilder(playlist.id + "|" + playlist.name);
        for (Field field : PlaylistMetadata.class.getDeclaredFields()) {
            s.append('|').append(field.get(playlist));
        }
        for (AudioItem t : playlist.tracks) {
            s.append('|').append(String.join(",", t.filename, t.title, t.description, t.trackType));
        }
        return s.toString();
    }

    /** The playlist AudioService plays from: it has no reader of its own. */
    private static Object played() throws ReflectiveOperationException {
        Field field = AudioService.class.getDeclaredField("playlist");
        // The field is private and static, hence setAccessible and the null target.
        field.setAccessible(true);
        return field.get(null);
    }

    private File fifo(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // mkfifo must exit with status 0, or the test fails here.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    /** Opens the FIFO's other end on a thread, to meet the manager's: writes, or reads (null). */
    private static CompletableFuture<byte[]> otherEnd(File fifo, byte[] bytes) {
        // Runs on a pool thread so that the blocking open does not stall the test thread, which
        // stays free to wait for broadcasts.
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (bytes == null) {
                    // FileInputStream's own readAllBytes seeks, which a FIFO refuses.
                    try (InputStream in = new BufferedInputStream(new FileInputStream(fifo))) {
                        return in.readAllBytes();
                    }
                }
                try (FileOutputStream out = new FileOutputStream(fifo)) {
                    out.write(bytes);
                }
                // The write path returns the bytes it wrote, matching the read path's return.
                return bytes;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
