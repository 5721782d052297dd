/*
 * Holds one screen's fixed list of AudioItems and a mutable cursor over it. currentIndex picks the
 * item, and when shuffling, the order array maps play positions to item indexes. next and previous
 * turn the current index into a position with positionOf, step it, and map it back with playOrder,
 * so the same stepping code serves both modes. The order array is locked for every read and for
 * shuffle. PlaylistExpander builds a Playlist from resource arrays and RSS feeds, and PlaylistFile
 * saves and restores one as JSON; both are Jobs whose stage another thread can watch.
 */
package com.velvibex.elvispresley;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one list screen with the current index, the play order and the modes. The items
 * never change after the playlist is built, so they may be read from any thread.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: a user's step, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Work that waits, runs on a manager's worker thread, then is done. */
    private abstract static class Job {
        /**
         * A job moves from WAITING to RUNNING to DONE; expand, read and write set RUNNING on entry
         * and DONE when they finish.
         */
        enum Stage { WAITING, RUNNING, DONE }

        /**
         * Volatile so a thread polling isRunning or isWaiting sees the worker's change.
         */
        volatile Stage stage = Stage.WAITING;

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isWaiting() {
            return stage == Stage.WAITING;
        }
    }

    public final String id;
    public final String name;
    /** The asset folder: the part of the id before its last slash. */
    public final String folder;
    /**
     * These fields are set after construction, by build or by read.
     */
    public String description;
    public String artwork;
    public String genre;
    public String author;
    public String link;
    public String sortOrder;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    /** Kept in step with the service that plays this list. */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The shuffled play order: order[position] is an index into items. */
    private final int[] order;
    /**
     * -1 means no current track; getCurrentItem then returns null.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // For "a/b/c" the folder is "a/b"; an id with no slash, or whose only slash is the first
        // character, gives null.
        this.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : null;
        // Copied into an unmodifiable list, so later changes to the caller's list do not reach the
        // playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // Starts as the identity order 0, 1, 2, and so on, which is also what SEQUENTIAL follows.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True when an entry of the list is a feed whose tracks are fetched over the network. */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        // Enum.valueOf throws IllegalArgumentException for any type name that is not an
        // AudioItem.Type.
        for (String type : context.getResources().getStringArray(trackTypesId)) {
            if (AudioItem.Type.valueOf(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range-checked; an invalid index makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity is whatever isSameTrack decides, so the first matching item wins when
            // tracks repeat.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it always gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Sizes are compared first so the position loop stays within both lists.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < items.size(); position++) {
            // Each list maps positions through its own order and shuffle mode, so a shuffled list
            // and a sequential list still match when the resulting sequences agree.
            if (!items.get(playOrder(position)).isSameTrack(other.items.get(other.playOrder(position)))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order, followed while the shuffle mode is SHUFFLE. */
    public void shuffle() {
        Random random = new Random();
        // A Fisher-Yates shuffle under the order lock, so playOrder and positionOf never see a
        // half-swapped array.
        synchronized (order) {
            for (int i = order.length - 1; i > 0; i--) {
                // j is drawn from 0 to i inclusive: with three items, i=2 picks j from 0 to 2,
                // then i=1 picks j from 0 to 1.
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it and OFF
     * stops after the last one (false); otherwise the list wraps around.
     */
    public boolean next(AdvanceReason reason) {
        // With no items there is nothing to move to, in any mode.
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only on completion; a user's step still moves on, and without a valid
        // current track the normal step applies.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionOf gives -1, so the step lands on position 0, the first in
        // play order.
        int position = positionOf(currentIndex) + 1;
        // Example: three tracks, sequential, current index 2: position becomes 3. On completion
        // with OFF the call returns false and the index stays 2; otherwise it wraps to 0.
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From position 0, or with no current track (-1), the step goes negative and wraps to
            // the last position in play order.
            int position = positionOf(currentIndex) - 1;
            currentIndex = playOrder(position < 0 ? items.size() - 1 : position);
        }
    }

    private int playOrder(int position) {
        synchronized (order) {
            // In SEQUENTIAL a position is its own index; only SHUFFLE consults the array.
            return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
        }
    }

    private int positionOf(int index) {
        synchronized (order) {
            // The reverse of playOrder: in SHUFFLE a linear search that returns -1 when the index
            // is not in the order, as for -1 itself.
            if (shuffleMode != ShuffleMode.SHUFFLE) {
                return index;
            }
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
            return -1;
        }
    }

    /**
     * Builds a playlist from the four track arrays of a screen. A feed entry is replaced by the
     * feed's episodes, fetched over HTTP; a feed that cannot be read makes build() return null.
     */
    public static class PlaylistExpander extends Job {
        public String id;
        public String name;
        public String className;
        public String description;
        public String artwork;
        public String genre;
        public String author;
        public String link;
        public String sortOrder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by expand across calls, so several sets of tracks are appended in call order.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so a cancel from another thread is seen by the expand and addFeed loops.
         */
        private volatile boolean cancelled;
        /**
         * Set by any unreadable feed; build then returns null even though other entries were
         * added.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * The four arrays are read in parallel by index, so each must be at least as long as
         * files.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            stage = Stage.RUNNING;
            // A cancel stops before the next entry; the items already added remain.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                if (type != AudioItem.Type.PODCAST) {
                    // Plain entries carry no artist, album, year or date.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, null, type));
                } else {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            }
            stage = Stage.DONE;
            return this;
        }

        /** Adds one item per episode of an RSS feed: title, description, enclosure, date, author. */
        private void addFeed(String uri) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                Map<String, String> episode = null;
                // Stops at the end of the document or on cancel, keeping the episodes already
                // added.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // Tags outside an item, such as the channel's own title, are ignored
                        // because episode is null there.
                        if ("item".equals(parser.getName())) {
                            episode = new HashMap<>();
                        } else if (episode != null && "enclosure".equals(parser.getName())) {
                            // The enclosure's url attribute becomes the episode's audio URI.
                            episode.put("enclosure", parser.getAttributeValue(null, "url"));
                        } else if (episode != null) {
                            // Any other child is stored under its tag name with its text; a
                            // repeated tag overwrites the earlier value.
                            episode.put(parser.getName(), parser.nextText());
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // The RSS author becomes the item's artist and pubDate its date, which
                        // DateParser reads later; a missing enclosure gives a null uri.
                        items.add(new AudioItem(episode.get("enclosure"), episode.get("title"), episode.get("description"),
                                episode.get("author"), null, null, episode.get("pubDate"), AudioItem.Type.URL));
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            // A cancelled expansion is not a failure here: it builds from the items gathered so
            // far.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.author = author;
            playlist.link = link;
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** A playlist saved as JSON in app-private storage, with the time it was written. */
    public static class PlaylistFile extends Job {

        public enum CancelReason { CANCELLED }

        /**
         * Volatile so a cancel set from another thread is seen by the read loop; any non-null
         * value counts as cancelled.
         */
        public volatile CancelReason cancelReason;
        /**
         * The time of the last write, read back by read.
         */
        public long timestampMillis;

        private final Playlist playlist;
        /**
         * Filled by read; stays null when the read is cancelled before parsing or fails before the
         * list is built.
         */
        private Playlist loaded;
        private boolean interrupted;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; a file that is not a playlist interrupts the read. */
        public void read(Context context, String filename) throws IOException {
            stage = Stage.RUNNING;
            try {
                // readFully returns the last committed version, using the backup if a write was
                // left unfinished.
                byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
                // A cancel before parsing skips the JSON work entirely, leaving loaded null.
                if (cancelReason == null) {
                    JSONObject json = new JSONObject(new String(data, "UTF-8"));
                    // getLong, getJSONArray and getString throw JSONException for a missing key,
                    // so timestampMillis, items, each item's type and both modes are required,
                    // while the optString fields fall back to null.
                    timestampMillis = json.getLong("timestampMillis");
                    List<AudioItem> items = new ArrayList<>();
                    JSONArray array = json.getJSONArray("items");
                    for (int i = 0; i < array.length() && cancelReason == null; i++) {
                        JSONObject item = array.getJSONObject(i);
                        items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                                item.optString("description", null), item.optString("artist", null),
                                item.optString("album", null), item.optString("year", null),
                                item.optString("date", null), AudioItem.Type.valueOf(item.getString("type"))));
                    }
                    loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                    loaded.description = json.optString("description", null);
                    loaded.artwork = json.optString("artwork", null);
                    loaded.genre = json.optString("genre", null);
                    loaded.author = json.optString("author", null);
                    loaded.link = json.optString("link", null);
                    loaded.sortOrder = json.optString("sortOrder", null);
                    loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                }
            } catch (JSONException | IllegalArgumentException e) {
                interrupted = true;
            } finally {
                stage = Stage.DONE;
            }
        }

        public Playlist createPlaylist(Context context) {
            // Null unless read got as far as building the playlist.
            return loaded;
        }

        /** Writes the whole file or leaves the old one in place. */
        public void write(Context context, String filename) throws IOException {
            stage = Stage.RUNNING;
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            // AtomicFile writes to a new file and replaces the old one only in finishWrite;
            // failWrite discards the new data.
            FileOutputStream out = file.startWrite();
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value stores no key, so null fields are omitted
                    // and read's optString turns them back into null.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("date", item.date)
                            .put("type", item.type.name()));
                }
                // The timestamp is taken at write time, so it marks when this copy was saved.
                JSONObject json = new JSONObject().put("timestampMillis", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("genre", playlist.genre).put("author", playlist.author)
                        .put("link", playlist.link).put("sortOrder", playlist.sortOrder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", items);
                out.write(json.toString().getBytes("UTF-8"));
                file.finishWrite(out);
            } catch (JSONException | IOException e) {
                file.failWrite(out);
                // Both JSON and I/O failures reach the caller as an IOException, after the old
                // file has been kept.
                throw new IOException(e);
            } finally {
                // DONE is set even on failure, so the stage alone does not tell success.
                stage = Stage.DONE;
            }
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean isInterrupted() {
            return interrupted;
        }
    }
}
