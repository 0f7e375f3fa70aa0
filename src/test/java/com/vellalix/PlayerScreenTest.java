/*
 * Runs the same checks on each of four player activities. Before each start, a playlist is saved
 * under the screen's simple name, its tracks are served by a loopback HttpServer that counts
 * requests, and MediaPlayer shadows are collected as they are created. Clicks and long clicks go
 * to the list's first child; tap waits for a new player to start, and longTap waits for a new
 * dialog. Results are read from the players, the cache service's paths, the status view, dialogs
 * and toasts. The parameters carry what differs between screens.
 */
package com.vellalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The four player screens, started as Android starts them, their tracks served by a loopback
 * HTTP server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // In each row, "17", "A comment" and "1999" are the last tag byte, the comment and the
        // year that audio(true) writes.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1604257519_37a25631e4.class, "17", false},
                {Audioplayer_1604257916_b44b094a1f.class, "17", true},
                {Audioplayer_1604259958_fda822cc5c.class, "A comment", true},
                {Audioplayer_1604260252_39c18995f6.class, "1999", false}});
    }

    private final Class<? extends Activity> screen;
    /** The tag field, besides artist and album, that the screen's dialog 2 shows. */
    private final String tagField;
    /** Dialog 2 shows the track's description, else its file. */
    private final boolean describes;
    private AndroidSystem system;
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Activity activity;
    private RecyclerView list;

    public PlayerScreenTest(Class<? extends Activity> screen, String tagField, boolean describes) {
        this.screen = screen;
        this.tagField = tagField;
        this.describes = describes;
    }

    @Before
    public void setUp() throws Exception {
        system = new AndroidSystem();
        system.bindable(AudioCacheService.class);
        // The registry is static: no cache of an earlier test.
        AudioCacheService.registerMap(screen.getSimpleName() + ".cache", null);
        // Every data source gets default media info, so any path or URL the screens set can be
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Players are kept in creation order, and tap relies on the newest one being the one its
        // click caused.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void firstStartShowsTheArraysTracksAndSavesThem() throws Exception {
        start();
        // With no saved playlist, the screen shows its own three tracks, the first titled Track
        // One.
        assertEquals("Track One", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        // The screen writes those tracks to its playlist file; the write may come later, so it is
        // awaited.
        system.await(() -> activity.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertTrue(AudioCacheService.getMap(screen.getSimpleName() + ".cache") != null);
    }

    @Test
    public void tappedTrackIsDownloadedAndPlayedThenPlayedFromTheCache() throws Exception {
        byte[] audio = audio(true);
        String uri = serve(200, audio);
        start(uri);
        tap();
        // The player must play the file the service downloaded, not the URL.
        String path = system.service(AudioCacheService.class).getPath(uri);
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // The second tap ends the first player and starts a new one on the same cached path.
        tap();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(DataSource.toDataSource(path), players.get(1).getDataSource());
        // One request in all, so the second play came from the cache.
        assertEquals(1, requests.get());
    }

    @Test
    public void longTappedTrackShowsItsInfoStatusAndSessionStats() throws Exception {
        String uri = serve(200, audio(true));
        start(uri);
        assertEquals("Online", status());
        // With no active network, the status reads Offline once the long tap has run.
        connect(null);
        // Not cached yet: the item's own fields.
        AlertDialog first = longTap(null);
        assertEquals("Offline", status());
        assertEquals("Track 0", shadowOf(first).getTitle());
        // Before the track is cached, dialog 2 shows the item's description or URI, then the
        // session line, whose lookup count already includes this lookup.
        assertEquals((describes ? "About track 0" : uri) + "\nTracks played: 0, info lookups: 1",
                shadowOf(first).getMessage().toString());
        first.dismiss();
        connect(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Back online, the tap downloads and plays the track, so its tag can then be read.
        tap();
        // Cached: its tag, in a dialog 2 built afresh.
        String message = shadowOf(longTap(first)).getMessage().toString();
        assertEquals("Online", status());
        // Artist, album, then the screen's tag field, each on its own line.
        assertTrue(message, message.startsWith("An Artist\nAn Album\n" + tagField + "\n"));
        assertTrue(message, message.contains("Tracks played: 1"));
    }

    @Test
    public void failedDownloadsShowTheirMessage() throws Exception {
        // The server answers 404, and the toast carries the status code and reason.
        start(serve(404, "none".getBytes(StandardCharsets.UTF_8)));
        list.getChildAt(0).performClick();
        system.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download failed: 404 Not Found", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        list.getChildAt(0).performClick();
        // With storage unmounted no download starts and a different toast shows; no MediaPlayer is
        // created in either case.
        system.run();
        assertEquals("Storage is unavailable", ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
    }

    @Test
    public void untaggedFileShowsNoTagFieldsAndUnreadableOneAToast() throws Exception {
        // audio(false) has no tag, so dialog 2 has no artist or album lines, only the item's own
        // text and the session line.
        String uri = serve(200, audio(false));
        start(uri);
        tap();
        AlertDialog info = longTap(null);
        String message = shadowOf(info).getMessage().toString();
        assertTrue(message, message.startsWith((describes ? "About track 0" : uri) + "\nTracks played: 1,"));
        info.dismiss();
        File file = new File(system.service(AudioCacheService.class).getPath(uri));
        // Replacing the cached file with a directory of the same name makes reading its tag fail,
        // which the next long tap reports in a toast.
        assertTrue(file.delete() && file.mkdir());
        list.getChildAt(0).performLongClick();
        system.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get the track's info", ShadowToast.getTextOfLatestToast());
    }

    /** Saves the playlist of the given tracks, if any, and starts the screen. */
    private void start(String... uris) throws IOException {
        // With no URIs no playlist file is written, leaving the screen to its own tracks.
        if (uris.length > 0) {
            Playlist playlist = new Playlist(screen.getSimpleName(), "Test");
            for (int i = 0; i < uris.length; i++)
                playlist.tracks.add(new AudioItem(uris[i], "Track " + i, "About track " + i, "audio/mpeg"));
            // Saved under the file name the screen reads: its simple name plus .playlist.
            new Playlist.PlaylistLoader(playlist).save(system.app, screen.getSimpleName() + ".playlist");
        }
        activity = Robolectric.buildActivity(screen).setup().get();
        list = activity.findViewById(R.id.tracks);
        // The list's children may appear only after setup returns, so they are awaited.
        system.await(() -> list.getChildCount() > 0);
    }

    private void connect(NetworkInfo network) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /** Taps the first track and waits until a new player plays it. */
    private void tap() {
        // The count taken before the click is the index the new player will have.
        int played = players.size();
        list.getChildAt(0).performClick();
        system.await(() -> players.size() > played
                && players.get(played).getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** Long-taps the first track: dialog 3 shows, then a dialog 2 other than the previous one. */
    private AlertDialog longTap(Dialog previous) {
        system.run();
        list.getChildAt(0).performLongClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing at once, before any lookup finishes.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Passes only when the latest dialog is neither the progress dialog nor the previous one,
        // that is, a newly built dialog.
        system.await(() -> ShadowDialog.getLatestDialog() != progress
                && ShadowDialog.getLatestDialog() != previous);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Serves the track a.mp3. */
    private String serve(int code, byte[] body) {
        // There is only the one context, /a.mp3, so serve can be called once per test; requests
        // counts every fetch.
        server.createContext("/a.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The body's length is announced whatever the status.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
    }

    /** A track's bytes, ending, if tagged, in an ID3v1 tag. */
    private static byte[] audio(boolean tagged) {
        // 'x' filler runs up to offset 872, where the 128-byte tag starts; an untagged file is all
        // filler.
        byte[] file = new byte[1000];
        Arrays.fill(file, 0, tagged ? 872 : 1000, (byte) 'x');
        if (tagged) {
            int at = file.length - 128;
            String[] fields = {"TAG", "Tag title", "An Artist", "An Album", "1999", "A comment"};
            // ID3v1 field offsets inside the tag: the TAG marker, then title, artist, album, year
            // and comment. Bytes past a shorter text stay zero and pad its field.
            int[] offsets = {0, 3, 33, 63, 93, 97};
            for (int i = 0; i < fields.length; i++) {
                byte[] bytes = fields[i].getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(bytes, 0, file, at + offsets[i], bytes.length);
            }
            // The final tag byte is ID3v1's genre byte; the screens whose tag field is "17" show
            // it.
            file[file.length - 1] = 17;
        }
        return file;
    }
}
