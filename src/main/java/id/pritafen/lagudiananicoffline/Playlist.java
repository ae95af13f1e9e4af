/*
 * Holds a screen's tracks with their header fields, a play order and a current index, and moves
 * through them under repeat and shuffle rules. PlaylistExpander builds a Playlist from parallel
 * string arrays; it can fetch remote .m3u entries and put their tracks in their place, and build()
 * returns null after an error or a cancel. PlaylistLoader saves a Playlist as JSON and reads it
 * back; open() must come before readPlaylist(), because open() sets the file. Both helpers keep a
 * LoadState that their methods update as they work, and they check for a cancel between steps.
 */
package id.pritafen.lagudiananicoffline;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its header, its play order and its current track. The play order
 * is the track order, or a shuffled one while shuffleMode is SHUFFLE.
 */
public class Playlist {

    /**
     * OFF stops at either end of the play order. ONE_TRACK repeats only on AUTOMATIC advances and
     * acts like OFF otherwise. ALL_TRACKS wraps round in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC is the only value; the code here copies and saves it but never branches on it.
     */
    public enum PlayMode { AUTOMATIC }

    /**
     * AUTOMATIC: the track ended by itself, so ONE_TRACK plays it again. MANUAL: the user asked
     * for another track.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * isSamePlaylist compares this field. When ownerClassName is unset, build() also takes the
     * part before the first '/' to make it.
     */
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String category;
    public String folder;
    public String ownerClassName;
    public int sortOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlayMode playMode = PlayMode.AUTOMATIC;
    /**
     * No method here reads or sets this field, and PlaylistLoader does not save it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Tracks in list order. currentIndex and the values in order are indexes into this list. Only
     * addItem appends, which keeps order the same size as items.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Track indexes in shuffled play order. */
    private final List<Integer> order = new ArrayList<>();
    /** Whether order has been shuffled; a SHUFFLE playlist shuffles it before it first moves. */
    private boolean shuffled;
    /**
     * -1 means no current track; setCurrentIndex keeps any other value inside items, while next
     * and previous take it from a play position.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for any index out of range, -1 included, so getCurrentItem returns null
        // when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list is ignored, except -1, which means no current track.
     */
    public void setCurrentIndex(int index) {
        // Example with 3 tracks: setCurrentIndex(3) leaves the index as it was, and
        // setCurrentIndex(-1) clears it.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false even while no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Finds this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity, not equals: an equal copy taken from another playlist is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when URIs repeat; a null uri never matches, not even a track
            // whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null are never the same, because the id must be
        // non-null.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same id, the same tracks in the same places and the same current track.
     */
    public boolean isEqual(Playlist other) {
        // Sizes are compared before the loop, so other.items.get(i) stays in range.
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i);
            AudioItem b = other.items.get(i);
            // Each track is compared by AudioItem.isSameAs plus title, description and trackType;
            // artist, album, year and the play order are not compared.
            if (!a.isSameAs(b) || !equal(a.title, b.title) || !equal(a.description, b.description)
                    || a.trackType != b.trackType) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // In SEQUENTIAL mode, order still holds the indexes that addItem appended, so two
        // unshuffled lists of the same size compare equal here.
        return other != null && order.equals(other.order);
    }

    /**
     * Makes a new random play order that starts with the current track, so it stays current and
     * every other track follows it once.
     */
    public void shuffle() {
        // Example with tracks 0 to 3 and current track 2: a shuffle to [3, 0, 2, 1] becomes [2, 3,
        // 0, 1].
        Collections.shuffle(order, new Random());
        if (currentIndex != -1) {
            // Integer.valueOf removes the value currentIndex; remove(int) would remove whatever
            // sits at that position instead.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        // Once this is set, shuffleIfNeeded never reshuffles, and the flag is never cleared, so
        // leaving SHUFFLE and coming back keeps the earlier order.
        shuffled = true;
    }

    /**
     * Moves to the next track in play order. AUTOMATIC under ONE_TRACK keeps the same track; after
     * the last one only ALL_TRACKS starts again. With no current track the first one is taken.
     * @return false, with the index left as it was, when there is no next track
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        // Shuffles before playPosition is read, so the first move in a SHUFFLE list already
        // follows a shuffled order.
        shuffleIfNeeded();
        // With a current track, an AUTOMATIC advance under ONE_TRACK returns true with
        // currentIndex unchanged, so the same track plays again; a MANUAL advance goes on to the
        // next one.
        if (currentIndex != -1 && advanceType == AdvanceType.AUTOMATIC
                && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With no current track, playPosition is -1, so position 0 gives the first track in play
        // order. Example, SEQUENTIAL with 3 tracks and current 2: position 3 is past the end, so
        // OFF returns false and ALL_TRACKS wraps to 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // trackAt turns the play position into a track index; in SEQUENTIAL mode the two are the
        // same.
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one only ALL_TRACKS goes round
     * to the last. With no current track the first one is taken.
     * @return false, with the index left as it was, when there is no previous track
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        shuffleIfNeeded();
        // With no current track, position 0 is taken rather than -1, which would wrap. Example: a
        // current track at play position 0 gives -1, so OFF and ONE_TRACK return false and
        // ALL_TRACKS goes to position size - 1.
        int position = currentIndex == -1 ? 0 : playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** The screens set shuffleMode directly, so a list in SHUFFLE mode gets its shuffled order here. */
    private void shuffleIfNeeded() {
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
    }

    /** The current track's place in play order, or -1. */
    private int playPosition() {
        if (currentIndex == -1) {
            return -1;
        }
        // order.indexOf searches for the value currentIndex, which shuffle() puts at position 0
        // when it runs; in SEQUENTIAL mode order is not consulted.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private void addItem(AudioItem item) {
        // The index is taken before items grows, so items.size() is the new track's index; e.g.
        // adding to a list of 2 tracks appends 2. An order that was already shuffled gets the new
        // track at its end.
        order.add(items.size());
        items.add(item);
    }

    private static boolean equal(String a, String b) {
        // Null-safe: two nulls count as equal, and a null never equals a non-null string.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A playlist is expanded by the manager when any of its entries is a remote .m3u.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Stops at the shorter of the two arrays. Only the type string is checked, through
        // TrackType.fromString, and the file entry is never read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromString(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * A check point the screens call before comparing playlists. Playlists hold no shared state,
     * so there is nothing to check.
     */
    public static void validate() {
    }

    /**
     * Builds a playlist from the four parallel track arrays. addTracks(Context, ...) keeps every
     * entry as it is; addTracks(String[]...) also fetches each "playlist" entry's .m3u and puts its
     * entries in its place.
     */
    public static class PlaylistExpander {

        public String id;
        public String title;
        public String description;
        public String artwork;
        public String category;
        public String ownerClassName;
        public String folder;
        public int sortOrder;
        public PlayMode playMode = PlayMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Both fields are volatile, so a cancel() made on another thread is seen by the loops,
         * which test isCancelled() on every step.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile boolean cancelled;

        /**
         * Sets nothing, so id and title stay null, and build() leaves ownerClassName null unless
         * it is set directly.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions,
                                          int types) {
            // Passes expand false: a PLAYLIST entry stays a single AudioItem, and nothing goes
            // over the network.
            return addTracks(context.getResources().getStringArray(files),
                    context.getResources().getStringArray(titles),
                    context.getResources().getStringArray(descriptions),
                    context.getResources().getStringArray(types), false);
        }

        /**
         * Runs on the manager's worker thread. A failed fetch makes build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            return addTracks(files, titles, descriptions, types, true);
        }

        private PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                           String[] types, boolean expand) {
            // A cancelled expander returns at once and leaves its state as it was.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            // The files array sets the count. A shorter titles, descriptions or types array gives
            // null for the missing entries; e.g. 3 files with 2 titles make the third title null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                TrackType type = TrackType.fromString(i < types.length ? types[i] : null);
                if (expand && type == TrackType.PLAYLIST) {
                    try {
                        // The fetched entries are appended where the playlist entry stands, so
                        // they keep its place in list order.
                        fetchM3u(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // ERROR stops the loop; the tracks added so far stay in the list, but
                        // build() returns null.
                        state = PlaylistLoader.LoadState.ERROR;
                        return this;
                    }
                } else {
                    tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                            i < descriptions.length ? descriptions[i] : null, type));
                }
            }
            // DONE is set even when a cancel ended the loop; build() and the is- checks test
            // cancelled first.
            state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        /**
         * Reads an extended .m3u: each #EXTINF line gives the next entry's length and title, a
         * length of -1 marks a live stream, and relative entries are taken from the .m3u's URL.
         */
        private void fetchM3u(String address) throws IOException {
            // The .m3u's own URL is kept as the base for resolving relative entries below.
            URL base = new URL(address);
            URLConnection connection = base.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Only HTTP connections have their status checked; any other scheme is read straight
            // away.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode()
                        + " for " + address);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                String entryTitle = null;
                boolean live = false;
                // A cancel is checked once per line; tracks from lines already read stay in the
                // list.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:" is 8 characters, so the length begins at index 8. Example:
                        // "#EXTINF:-1,Radio" gives length "-1", so the entry is live, with title
                        // "Radio"; "#EXTINF:123" has no comma, so it gives length "123" and no
                        // title.
                        String length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        live = length.startsWith("-");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line such as "a.mp3" resolves against the .m3u's folder; an
                        // absolute URL is kept as it is.
                        tracks.add(new AudioItem(new URL(base, line).toString(), entryTitle, null,
                                live ? TrackType.STREAM : TrackType.FILE));
                        // Reset, so an #EXTINF applies only to the entry that follows it.
                        entryTitle = null;
                        live = false;
                    }
                }
            }
        }

        /**
         * @return the playlist, or null when a fetch failed or the expander was cancelled
         */
        public Playlist build() {
            // cancelled is tested before state, so a cancelled expander returns null even when its
            // state is DONE.
            if (cancelled || state == PlaylistLoader.LoadState.ERROR) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.folder = folder;
            playlist.sortOrder = sortOrder;
            playlist.playMode = playMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Example: id "radio/jazz" with no ownerClassName gives this package's name +
            // ".radio", and so does id "radio".
            if (ownerClassName == null && id != null) {
                int slash = id.indexOf('/');
                playlist.ownerClassName = Playlist.class.getPackage().getName() + "."
                        + (slash < 0 ? id : id.substring(0, slash));
            }
            // Each call makes a new Playlist but adds the same AudioItem objects, so two builds
            // share them.
            for (AudioItem track : tracks) {
                playlist.addItem(track);
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            // The cancelled flag hides the state, so a cancelled expander is neither running nor
            // pending.
            return !cancelled && state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return !cancelled && state == PlaylistLoader.LoadState.PENDING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. The file's age is its
     * modification time.
     */
    public static class PlaylistLoader {

        /**
         * CANCEL_PENDING and CANCELLED are only ever set from outside through the public state
         * field; reading stops on CANCELLED alone.
         */
        public enum LoadState { PENDING, RUNNING, DONE, ERROR, CANCEL_PENDING, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * Set by open() to File.lastModified(), in milliseconds since the epoch; it stays 0 until
         * then.
         */
        public long lastModified;

        /**
         * Null when the no-argument constructor is used, so write() needs a loader built with a
         * playlist.
         */
        private final Playlist playlist;
        /**
         * Set only by open(), so readPlaylist() needs open() first.
         */
        private File file;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that writes the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Finds the file and takes its time; nothing is left open.
         * @throws FileNotFoundException when there is no such file
         */
        public void open(Context context, String fileName) throws IOException {
            // Only PENDING moves to RUNNING, so a state set from outside, such as CANCELLED, is
            // kept.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            file = new File(context.getFilesDir(), fileName);
            // isFile() is false for a directory too, so a directory of that name also fails as not
            // found.
            if (!file.isFile()) {
                state = LoadState.ERROR;
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
        }

        /**
         * Reads the opened file.
         * @return the playlist, or null when the loader was cancelled
         * @throws IOException when the file can't be read or isn't a playlist
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try (JsonReader reader = new JsonReader(new InputStreamReader(
                    new FileInputStream(file), "UTF-8"))) {
                Playlist result = readPlaylist(reader);
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
                return isCancelled() ? null : result;
            } catch (IOException | RuntimeException e) {
                state = LoadState.ERROR;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private Playlist readPlaylist(JsonReader reader) throws IOException {
            Playlist result = new Playlist();
            int current = -1;
            List<Integer> order = new ArrayList<>();
            reader.beginObject();
            while (reader.hasNext() && !isCancelled()) {
                String name = reader.nextName();
                // A null value is consumed and the field keeps its default; e.g. a null repeatMode
                // stays OFF.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else if ("id".equals(name)) {
                    result.id = reader.nextString();
                } else if ("title".equals(name)) {
                    result.title = reader.nextString();
                } else if ("description".equals(name)) {
                    result.description = reader.nextString();
                } else if ("artwork".equals(name)) {
                    result.artwork = reader.nextString();
                } else if ("category".equals(name)) {
                    result.category = reader.nextString();
                } else if ("folder".equals(name)) {
                    result.folder = reader.nextString();
                } else if ("ownerClassName".equals(name)) {
                    result.ownerClassName = reader.nextString();
                } else if ("sortOrder".equals(name)) {
                    result.sortOrder = reader.nextInt();
                } else if ("repeatMode".equals(name)) {
                    result.repeatMode = RepeatMode.valueOf(reader.nextString());
                } else if ("shuffleMode".equals(name)) {
                    result.shuffleMode = ShuffleMode.valueOf(reader.nextString());
                } else if ("playMode".equals(name)) {
                    result.playMode = PlayMode.valueOf(reader.nextString());
                } else if ("currentIndex".equals(name)) {
                    // Held until every track is read, so setCurrentIndex can range-check it
                    // against the full list.
                    current = reader.nextInt();
                } else if ("order".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        order.add(reader.nextInt());
                    }
                    reader.endArray();
                } else if ("tracks".equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        result.addItem(readItem(reader));
                    }
                    reader.endArray();
                } else {
                    // Unknown keys are skipped, so extra fields in the file do not fail the read.
                    reader.skipValue();
                }
            }
            if (isCancelled()) {
                // Returns before endObject, leaving the reader mid-object; the try-with-resources
                // in the caller closes it.
                return null;
            }
            reader.endObject();
            // A saved order is used only when it has one entry per track; otherwise the sequential
            // indexes appended by addItem stay.
            if (order.size() == result.size()) {
                result.order.clear();
                result.order.addAll(order);
                // Marked shuffled only for SHUFFLE, so a list saved as SEQUENTIAL reshuffles the
                // first time it moves in SHUFFLE mode.
                result.shuffled = result.shuffleMode == ShuffleMode.SHUFFLE;
            }
            result.setCurrentIndex(current);
            return result;
        }

        private static AudioItem readItem(JsonReader reader) throws IOException {
            AudioItem item = new AudioItem();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else if ("uri".equals(name)) {
                    item.uri = reader.nextString();
                } else if ("title".equals(name)) {
                    item.title = reader.nextString();
                } else if ("artist".equals(name)) {
                    item.artist = reader.nextString();
                } else if ("album".equals(name)) {
                    item.album = reader.nextString();
                } else if ("year".equals(name)) {
                    item.year = reader.nextString();
                } else if ("description".equals(name)) {
                    item.description = reader.nextString();
                } else if ("type".equals(name)) {
                    // valueOf throws on an unknown name; readPlaylist catches that and reports it
                    // as an IOException.
                    item.trackType = TrackType.valueOf(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return item;
        }

        /**
         * Writes this loader's playlist to the named file in the app's files folder.
         */
        public void write(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            File target = new File(context.getFilesDir(), fileName);
            // FileOutputStream empties an existing file of that name before the write begins.
            try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(
                    new FileOutputStream(target), "UTF-8"))) {
                writer.beginObject();
                writer.name("id").value(playlist.id);
                writer.name("title").value(playlist.title);
                writer.name("description").value(playlist.description);
                writer.name("artwork").value(playlist.artwork);
                writer.name("category").value(playlist.category);
                writer.name("folder").value(playlist.folder);
                writer.name("ownerClassName").value(playlist.ownerClassName);
                writer.name("sortOrder").value(playlist.sortOrder);
                // name() writes a missing enum as JSON null, which the readers skip, so the field
                // keeps its default.
                writer.name("repeatMode").value(name(playlist.repeatMode));
                writer.name("shuffleMode").value(name(playlist.shuffleMode));
                writer.name("playMode").value(name(playlist.playMode));
                // -1 is written as it is, and setCurrentIndex accepts it back as no current track.
                writer.name("currentIndex").value(playlist.currentIndex);
                writer.name("order").beginArray();
                // The play order is saved, so a shuffled order comes back the same on reload.
                for (Integer index : playlist.order) {
                    writer.value(index);
                }
                writer.endArray();
                writer.name("tracks").beginArray();
                for (AudioItem item : playlist.items) {
                    writer.beginObject();
                    writer.name("uri").value(item.uri);
                    writer.name("title").value(item.title);
                    writer.name("artist").value(item.artist);
                    writer.name("album").value(item.album);
                    writer.name("year").value(item.year);
                    writer.name("description").value(item.description);
                    writer.name("type").value(name(item.trackType));
                    writer.endObject();
                }
                writer.endArray();
                writer.endObject();
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
            // DONE is set only after the writer has closed without error.
            state = LoadState.DONE;
        }

        private static String name(Enum<?> value) {
            // Returns null for a null enum, so the writer emits JSON null instead of throwing.
            return value == null ? null : value.name();
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isCancelPending() {
            return state == LoadState.CANCEL_PENDING;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
