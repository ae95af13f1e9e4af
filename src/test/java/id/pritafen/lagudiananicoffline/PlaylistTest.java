/*
 * Checks the playlist model and its loading under Robolectric. Playlists are built through
 * Playlist.PlaylistExpander, written and read back as JSON through PlaylistLoader, and stepped
 * with next and previous under each repeat mode. An .m3u entry is expanded into tracks. The load
 * helper drives Audio540011_PlaylistManager with a LOAD intent and reads back the status it
 * records. Before each run it places a file with a chosen modification time in the app's files
 * dir, or removes it. Tests share only the application context and a temporary folder that JUnit
 * recreates for each test.
 */
package id.pritafen.lagudiananicoffline;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the playlist jobs rest on: the file, the load checks, navigation, the .m3u. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * JUnit creates this folder before each test and deletes it after, so the .m3u file URIs built
     * from it are valid only inside one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * load writes into this context's files dir but passes the manager only the file name, so the
     * manager is expected to resolve names against the same dir.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The title, description and type arrays are empty, so addTracks must accept arrays shorter
     * than the URI array; tracks(3) still yields three navigable items, named song0 to song2.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost:8765/song" + i + ".wav";
        }
        return new Playlist.PlaylistExpander("Audio540011/playlist_1", "Songs")
                .addTracks(files, new String[0], new String[0], new String[0]).build();
    }

    @Test
    public void jsonRoundTripKeepsWhatTheScreensReadBack() throws IOException {
        // Every optional field gets a non-default value, so a field that write or readPlaylist
        // drops shows up as a mismatch below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio540011/playlist_1", "Songs");
        expander.description = "desc";
        expander.artwork = "art.png";
        expander.category = "music";
        expander.folder = "songs";
        expander.sortOrder = 3;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = expander.addTracks(
                new String[]{"http://localhost:8765/a.wav", "http://localhost:8765/live", "b.wav"},
                new String[]{"A", "Live", "B"}, new String[]{"about A", "", ""},
                new String[]{"file", "stream", "asset"}).build();
        // Artist, album and year are set on the built item rather than passed to addTracks, so the
        // JSON must carry per-item fields set after building as well.
        playlist.getItem(0).artist = "Artist";
        playlist.getItem(0).album = "Album";
        playlist.getItem(0).year = "2020";
        // The index is set before shuffle(), which keeps the current track (see the shuffle test),
        // so reading back 1 and passing hasSameOrder shows the shuffled order itself was saved.
        playlist.setCurrentIndex(1);
        playlist.shuffle();

        new Playlist.PlaylistLoader(playlist).write(context, "round.json");
        // A fresh loader reads the file, so nothing from the writing loader carries over; open
        // must come before readPlaylist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "round.json");
        Playlist read = loader.readPlaylist(context);

        assertTrue(read.isEqual(playlist));
        assertTrue(read.hasSameOrder(playlist));
        assertEquals("Songs", read.title);
        assertEquals("desc", read.description);
        assertEquals("art.png", read.artwork);
        assertEquals("music", read.category);
        assertEquals("songs", read.folder);
        assertEquals(3, read.sortOrder);
        // The owner is expected to be the package plus the part of the id before the slash:
        // "Audio540011/playlist_1" gives "id.pritafen.lagudiananicoffline.Audio540011".
        assertEquals("id.pritafen.lagudiananicoffline.Audio540011", read.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(1, read.getCurrentIndex());
        AudioItem first = read.getItem(0);
        // Joining five fields into one string reports them all in a single failure message; "about
        // A" and "A" come from addTracks, the rest from the fields set after build.
        assertEquals("Artist|Album|2020|about A|A", first.artist + "|" + first.album + "|"
                + first.year + "|" + first.description + "|" + first.title);
        assertTrue(read.getItem(1).trackType.isLiveStream());
        assertTrue(read.getItem(2).isAsset());
    }

    /**
     * Passing null content deletes the file to reach NOT_FOUND. Each call builds a new manager and
     * calls onHandleIntent directly, so the load runs on the test thread and the status is ready
     * when readStatus is called.
     */
    private PlaylistStatus load(String content, long modified) throws IOException {
        File file = new File(context.getFilesDir(), "Audio540011_playlist.json");
        if (content != null) {
            FileWriter writer = new FileWriter(file);
            writer.write(content);
            writer.close();
            // If setting the time failed, the file would look just written and the stale cases
            // would fail for the wrong reason.
            assertTrue(file.setLastModified(modified));
        } else {
            // The result is ignored because the file may not exist yet.
            file.delete();
        }
        Intent intent = new Intent("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.action.LOAD");
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", file.getName());
        Audio540011_PlaylistManager manager =
                Robolectric.buildService(Audio540011_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent);
        return Audio540011_PlaylistManager.readStatus(manager);
    }

    @Test
    public void loadRejectsStaleFutureAndUnreadableFiles() throws IOException {
        // An hour old is FRESH, 25 hours old is STALE, and an hour in the future is also STALE. So
        // the freshness limit lies between those ages, and a future timestamp is never treated as
        // fresh.
        long now = System.currentTimeMillis();
        // The smallest file the test treats as valid: an id and one track with a uri and an
        // upper-case type.
        String valid = "{\"id\":\"Audio540011/playlist_1\",\"tracks\":[{\"uri\":\"a.wav\",\"type\":\"FILE\"}]}";
        assertEquals(PlaylistStatus.FRESH, load(valid, now - DateUtils.HOUR_IN_MILLIS));
        assertEquals(PlaylistStatus.STALE, load(valid, now - 25 * DateUtils.HOUR_IN_MILLIS));
        assertEquals(PlaylistStatus.STALE, load(valid, now + DateUtils.HOUR_IN_MILLIS));
        assertEquals(PlaylistStatus.ERROR_LOADING, load("{\"id\": [", now));
        // The JSON is well-formed but has no id and an unknown type; the whole load fails rather
        // than skipping the track.
        assertEquals(PlaylistStatus.ERROR_LOADING, load("{\"tracks\":[{\"type\":\"VINYL\"}]}", now));
        assertEquals(PlaylistStatus.NOT_FOUND, load(null, now));
    }

    @Test
    public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
        // A new playlist sits before its first track, so the first next() lands on index 0 and
        // returns true.
        Playlist playlist = tracks(3);
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // With OFF, both ends refuse to move: previous() at 0 and an automatic next() at 2 return
        // false and keep the index.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        // With ONE_TRACK, only an automatic advance replays the same track; a manual next() at the
        // end returns false as under OFF, and previous() still moves 2 to 1 but stops at 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        // With ALL_TRACKS, both ends wrap: previous() from 0 goes to 2, and next() from 2 goes
        // back to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        // With 10 tracks and the current index at 4, shuffle() must leave index 4 current. The
        // loop then expects 9 distinct other indexes before next() returns false. That means the
        // default repeat mode must end the run, or the loop would never stop.
        Playlist playlist = tracks(10);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        playlist.shuffle();
        assertEquals(4, playlist.getCurrentIndex());

        Set<Integer> played = new HashSet<>();
        while (playlist.next(Playlist.AdvanceType.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(9, played.size());
        assertFalse(played.contains(4));
    }

    @Test
    public void expandParsesTheM3uAndFailsWhenItCannotBeFetched() throws IOException {
        File m3u = folder.newFile("list.m3u");
        FileWriter writer = new FileWriter(m3u);
        // The file has a header, a titled entry with a relative path, a blank line, a -1 entry
        // with an http URL, and a bare path with no #EXTINF line.
        writer.write("#EXTM3U\n#EXTINF:123,First Song\nsub/one.mp3\n\n"
                + "#EXTINF:-1,Live Radio\nhttp://localhost:8765/live\ntwo.mp3\n");
        writer.close();
        // File.toURI adds a trailing slash for an existing directory, so relative entries resolve
        // to base + path.
        String base = m3u.getParentFile().toURI().toString();

        // The "playlist" entry is replaced in place by its three tracks. With the asset first,
        // that gives 4 items, so the blank line yields nothing. Relative paths resolve against the
        // .m3u's folder. A path with no #EXTINF line gets a null title.
        Playlist playlist = new Playlist.PlaylistExpander("Audio540011/playlist_1", "Songs")
                .addTracks(new String[]{"x.wav", m3u.toURI().toString()}, new String[]{"X", "List"},
                        new String[]{"", ""}, new String[]{"asset", "playlist"}).build();
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("First Song", playlist.getItem(1).title);
        assertEquals(base + "sub/one.mp3", playlist.getUri(1));
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals("Live Radio", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).trackType.isLiveStream());
        assertEquals(base + "two.mp3", playlist.getUri(3));
        assertNull(playlist.getItem(3).title);
        assertTrue(playlist.getItem(3).isDownloadable());

        // When the .m3u cannot be fetched, build() returns null for the whole playlist rather than
        // dropping that one entry.
        assertNull(new Playlist.PlaylistExpander("Audio540011/playlist_1", "Songs")
                .addTracks(new String[]{"http://localhost:1/songs.m3u"}, new String[]{"S"},
                        new String[]{""}, new String[]{"playlist"}).build());
    }
}
