/*
 * Unit tests for Playlist, run under Robolectric so storage and resources have an Android context.
 * They cover three areas: shuffle and navigation under each repeat mode, a save/load round trip
 * through PlaylistStorage, and building with track types that need a download. The playlist helper
 * builds small in-memory lists of asset tracks. The serve helper starts a loopback HttpServer
 * whose URL the M3U tests pass in as a "playlist" track. The server is kept in a field so the
 * After method can stop it once the test that started it has finished.
 */
package com.calvilin.masterketawaayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Context context;
    private HttpServer server;

    @Before
    public void setUp() {
        // The application context is needed only by the storage and resource tests; the others
        // build playlists without it.
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // Only the tests that call serve create a server, so the field is null for the others.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Track i is named track{i}.wav with type "asset". The key "folder" comes back as
     * loaded.folder in the storage test, which shows the builder keeps the key as the folder.
     */
    private static Playlist playlist(int tracks, Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
        builder.key = "folder";
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        // The title and description arrays are empty while files has an entry per track, so these
        // playlists rely on the builder accepting shorter title and description arrays.
        return builder.addTracks(files, new String[0], new String[0], types).build();
    }

    /** Serves body with this HTTP code at /list.m3u and returns its URL. */
    private String serve(final int code, final String body) throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; calling serve again
        // replaces the field.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" answers every path alike, so the handler ignores the "/list.m3u" part of
        // the returned URL.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // The declared length is the byte count of the UTF-8 body, not its character
                // count.
                exchange.sendResponseHeaders(code, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // getAddress() reports the port actually bound, which the URL needs because port 0 was
        // requested.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
    }

    @Test
    public void shuffleKeepsEveryTrackOnceAndTheCurrentFirst() {
        Playlist p = playlist(20, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // Starting at 7 checks that shuffle keeps the current track: it is recorded before any
        // advance and must still be among the 20 played.
        p.setCurrentIndex(7);
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.currentIndex());
        // Under RepeatMode.OFF, advance returns false past the last item, which ends the loop. A
        // repeated index fails the HashSet add, so 20 distinct entries mean each track played
        // exactly once.
        while (p.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue("played twice: " + p.currentIndex(), played.add(p.currentIndex()));
        }
        assertEquals(20, played.size());
        assertTrue(played.contains(7));
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(0, off.currentIndex());
        // Under OFF, previous at the first track returns false and the index stays at 0.
        assertFalse(off.previous());
        assertEquals(0, off.currentIndex());
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.currentIndex());
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.currentIndex());

        // Under repeat one, a track that ended plays again; the user's next and previous move on
        Playlist one = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // An advance for TRACK_ENDED under ONE_TRACK returns true but leaves the index at 1, so
        // the same track plays again.
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.currentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.currentIndex());
        // A MANUAL advance under ONE_TRACK stops at the end like OFF: from index 2 it returns
        // false.
        assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(one.previous());
        assertTrue(one.previous());
        assertEquals(0, one.currentIndex());
        assertFalse(one.previous());

        Playlist all = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps in both directions: previous from 0 goes to 2, and advance from 2 goes
        // back to 0.
        assertTrue(all.previous());
        assertEquals(2, all.currentIndex());
        assertTrue(all.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.currentIndex());
    }

    @Test
    public void storageSavesAndLoadsThePlaylist() throws IOException {
        Playlist p = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // Only item 1 gets an artist, so the load must keep it there and leave item 0's artist
        // null.
        p.itemAt(1).artist = "Artist";
        p.setCurrentIndex(2);
        Playlist.PlaylistStorage saver = new Playlist.PlaylistStorage(p);
        saver.save(context, "test_playlist.json");
        assertEquals(Playlist.PlaylistStorage.StorageState.SAVED, saver.state);

        Playlist.PlaylistStorage loader = new Playlist.PlaylistStorage();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        assertEquals(Playlist.PlaylistStorage.StorageState.LOADED, loader.state);
        // The save timestamp is stored in the file and read back unchanged.
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(loaded.isSameAs(p));
        assertTrue(loaded.contentEquals(p));
        assertEquals("folder", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.currentIndex());
        assertEquals("Artist", loaded.itemAt(1).artist);
        assertNull(loaded.itemAt(0).artist);
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws IOException {
        // No test ever saves under this name, so load finds no file and must throw
        // FileNotFoundException instead of returning an empty list.
        new Playlist.PlaylistStorage().load(context, "no_such_playlist.json");
    }

    @Test
    public void addTracksExpandsARemoteM3uList() throws IOException {
        // The middle track has type "playlist" and is replaced in place by the two URLs in the
        // downloaded list; the blank line adds nothing, so three inputs give four items. The entry
        // with an EXTINF line takes its title "First" and becomes FILE. The bare URL takes the
        // list track's own title and description and becomes STREAM.
        String url = serve(200, "#EXTM3U\n#EXTINF:123,First\nhttp://host/one.mp3\n\nhttp://host/radio\n");
        Playlist p = new Playlist.PlaylistBuilder("id", "Title").addTracks(
                new String[]{"a.wav", url, "b.wav"}, new String[]{"A", "List", "B"},
                new String[]{"", "from the list", ""}, new String[]{"asset", "playlist", "asset"}).build();

        assertEquals(4, p.size());
        assertEquals("a.wav", p.uriAt(0));
        assertEquals("http://host/one.mp3", p.uriAt(1));
        assertEquals("First", p.itemAt(1).title);
        assertEquals(AudioItem.Source.FILE, p.itemAt(1).source);
        assertEquals("http://host/radio", p.uriAt(2));
        assertEquals("List", p.itemAt(2).title);
        assertEquals("from the list", p.itemAt(2).description);
        assertEquals(AudioItem.Source.STREAM, p.itemAt(2).source);
        assertEquals("b.wav", p.uriAt(3));
    }

    @Test
    public void aFailedDownloadFailsTheBuild() throws IOException {
        // The server answers status 500 to the download.
        String url = serve(500, "broken");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
        // A failed download makes build() return null; it does not throw.
        assertNull(builder.addTracks(new String[]{url}, new String[0], new String[0], new String[]{"playlist"})
                .build());
    }

    @Test
    public void shippedAssetListsAreNotExpandableAndBuildAtOnce() {
        // The shipped Audio194153 arrays are reported as not expandable, and they build straight
        // from resources into three items, the first an asset.
        assertFalse(Playlist.isExpandable(context, R.array.Audio194153_track_types, R.array.Audio194153_track_files));
        Playlist p = new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio194153_track_files,
                R.array.Audio194153_track_titles, R.array.Audio194153_track_descriptions,
                R.array.Audio194153_track_types).build();
        assertEquals(3, p.size());
        assertTrue(p.itemAt(0).isAsset());
    }
}
