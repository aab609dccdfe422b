/*
 * Holds an ordered list of audio items with a current index, repeat and shuffle modes and
 * descriptive fields, and moves through the list by those modes. PlaylistBuilder makes playlists
 * from a screen's string arrays: it fetches each feed entry over HTTP, parses its RSS into
 * episodes, then copies its settings into a new Playlist in build(). PlaylistLoader writes a
 * playlist to a private JSON file and rebuilds one from it. Shuffle uses a separate index
 * permutation, redrawn lazily whenever its size stops matching the items. Builder and loader keep
 * volatile states so another thread can cancel them.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks a screen plays, with the current index, the repeat and shuffle modes and the player
 * state while the audio service holds it. The id has the form {@code "<screen>/<name>"}; it is
 * also the asset folder of the bundled tracks.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: the screen builds the playlist itself; MANUAL: it is expanded on request. */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track; COMPLETED: the previous one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String description, link, author, imageUrl, category;
    /** Asset folder of the bundled tracks: the id, so it survives a save and load. */
    public String audioFolder;
    /** The screen that shows the items, and the part of a class name that marks its screens. */
    public String activityClassName;
    public String classNameSuffix;
    /**
     * Only given a default here; it is neither saved by PlaylistLoader nor set by the builder.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * These flags and override fields are copied by build() but not written by PlaylistLoader, so
     * a loaded playlist has them at their defaults.
     */
    public boolean doOverride, hasDeletedTracks;
    public String overrideFolder, overrideType;

    /**
     * Filled only by the builder and the loader below; every index method reads from it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A permutation of item indices, used only in SHUFFLE mode: position p plays item
     * order.get(p). It is not saved, and shuffled() redraws it whenever its size differs from the
     * item count.
     */
    private List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track. setCurrentIndex does no range check, and an out-of-range value
     * makes getCurrentItem() null.
     */
    private int currentIndex = -1;

    /**
     * For the id "Podcast_1/main" the screen is "Podcast_1". An id without "/", or one starting
     * with it, keeps the whole id as the screen.
     */
    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.audioFolder = id;
        // A playlist built without a screen class belongs to the screen its id names.
        String screen = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : id;
        // Never "", which every class name contains; no class name contains "/".
        this.classNameSuffix = screen != null ? screen : "/";
        this.activityClassName = screen != null ? Playlist.class.getPackage().getName() + "." + screen : null;
    }

    /** Called before a sync with the audio service; a playlist keeps no cache to clear. */
    public static void clearCache() {
    }

    /** True when an entry of the track-types array must be fetched (a feed) to give tracks. */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        // Types and files are parallel arrays; a type without a matching file entry is parsed with
        // a null file.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArray);
        String[] files = resources.getStringArray(filesArray);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i], i < files.length ? files[i] : null).needsFetching()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item's uri, the download cache's key; null for an index out of range. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isPlayingIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Returns the first item for which AudioItem.isSameAs holds, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri skips the loop and gives -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same id, or for playlists without one the same items; false for null. */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        // Two playlists with the same non-null id are the same regardless of their items.
        if (other == this || (id != null && id.equals(other.id))) {
            return true;
        }
        // When one id is null and the other is not, they never match. Two id-less playlists match
        // only item by item, in the same order.
        if (id != null || other.id != null || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same object. */
    public boolean isIdentical(Playlist other) {
        return other == this;
    }

    /** Draws a new play order for the shuffle mode, starting with the current track. */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        // Example: four items, current index 2 and a draw of [3, 2, 0, 1]. This becomes [2, 3, 0,
        // 1], so the current track sits at position 0 and advance() goes on to item 3.
        Collections.shuffle(newOrder);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value, not the element at that position.
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    /**
     * Moves to the next track by the shuffle and repeat modes. A completed track is repeated in
     * ONE_TRACK mode; past the last one the list wraps, except after a completed track in OFF
     * mode, which returns false and keeps the index.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats in ONE_TRACK mode; a MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Works in play positions, not item indices. With no valid current index positionOf gives
        // -1, so the first position is chosen.
        int next = positionOf(currentIndex) + 1;
        if (next >= items.size()) {
            // Example: three items in SEQUENTIAL order with current index 2. COMPLETED with OFF
            // returns false and keeps 2, while MANUAL, or COMPLETED with ALL_TRACKS, wraps to item
            // 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // With no valid current index this is -2, which wraps to the last position, just as a move
        // back from position 0 does.
        int previous = positionOf(currentIndex) - 1;
        currentIndex = indexAt(previous < 0 ? items.size() - 1 : previous);
    }

    private boolean shuffled() {
        // Redraws the order as a side effect. The first use after a load, or after the item count
        // changed, in SHUFFLE mode therefore picks a new order starting with the current track.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // Once the order matches the item count it holds every valid index exactly once, so
        // indexOf finds it.
        return shuffled() ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // position must lie in 0..size()-1; advance and moveToPrevious only pass values in that
        // range.
        return shuffled() ? order.get(position) : position;
    }

    /**
     * Makes a playlist from a screen's track arrays ({@link #fromResources}), or from the arrays
     * with each feed fetched and parsed into its episodes ({@link #addTracks}). It runs on a
     * playlist manager's worker thread and can be cancelled from another thread.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until addTracks starts, RUNNING while it loops, DONE when it ends uncancelled.
         * CANCELLED is final, because the other moves only start from PENDING or RUNNING.
         */
        enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String title;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, link, author, imageUrl, category;
        public boolean doOverride, hasDeletedTracks;
        public String overrideFolder, overrideType;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() runs on another thread than addTracks.
         */
        private volatile BuildState state = BuildState.PENDING;
        /**
         * The connection fetch() is currently reading, kept so cancel() can disconnect it and end
         * a blocked read.
         */
        private volatile HttpURLConnection connection;
        /**
         * Set only by a feed that failed without a cancel; build() then returns null.
         */
        private boolean failed;

        /**
         * Leaves id and title null. A playlist built from it has no id and is compared by its
         * items.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public void cancel() {
            // The state is set before the disconnect, so the IOException the disconnect causes in
            // fetch() is seen as a cancel, not a failure.
            state = BuildState.CANCELLED;
            // Read once into a local, because fetch() can clear the field at any moment.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /** The tracks as listed in the four parallel arrays; nothing is fetched. */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            // The files array sets the track count, and shorter parallel arrays pass null for the
            // remaining tracks. The build state is not touched, since nothing is fetched.
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(fileArray[i], at(titleArray, i), at(descriptionArray, i),
                        AudioItem.TrackType.parse(at(typeArray, i), fileArray[i])));
            }
            return this;
        }

        /**
         * The tracks of the arrays, each feed fetched and replaced by its episodes. A feed that
         * cannot be fetched or read makes {@link #build()} return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            // Feed entries are expanded in place, so their episodes stand where the feed stood
            // among the other tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i), files[i]);
                if (!type.needsFetching()) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                // A failed feed does not stop the loop; later entries are still read, though
                // build() will return null.
                try {
                    readFeed(fetch(files[i]));
                } catch (IOException | XmlPullParserException e) {
                    // After cancel() an exception is the expected result of the disconnect, so it
                    // is not counted as a failure.
                    if (!isCancelled()) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            }
            // A cancel during the loop leaves the state CANCELLED.
            if (state == BuildState.RUNNING) {
                state = BuildState.DONE;
            }
            return this;
        }

        /** Null when a fetch failed or the builder was cancelled. */
        public Playlist build() {
            if (failed || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            // Otherwise the value the Playlist constructor derived from the id stays.
            if (activityClassName != null) {
                playlist.activityClassName = activityClassName;
            }
            // The asset folder is replaced only when the override is on and names a folder.
            if (doOverride && overrideFolder != null) {
                playlist.audioFolder = overrideFolder;
            }
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.doOverride = doOverride;
            playlist.hasDeletedTracks = hasDeletedTracks;
            playlist.overrideFolder = overrideFolder;
            playlist.overrideType = overrideType;
            // The builder's items are added to the playlist's own list; the AudioItem objects
            // themselves are shared with the builder.
            playlist.items.addAll(items);
            return playlist;
        }

        private static String at(String[] array, int i) {
            // Tolerates a null array and one shorter than the files array.
            return array != null && i < array.length ? array[i] : null;
        }

        private byte[] fetch(String address) throws IOException {
            HttpURLConnection open = (HttpURLConnection) new URL(address).openConnection();
            // Published before connecting, so a cancel during the connect or the reads can
            // disconnect it.
            connection = open;
            try {
                // 15 s to connect and 30 s per read, so a stalled server ends in a
                // SocketTimeoutException, which is an IOException.
                open.setConnectTimeout(15000);
                open.setReadTimeout(30000);
                // Only 200 counts; any other code, including other 2xx codes, fails the feed.
                if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + open.getResponseCode() + " for " + address);
                }
                InputStream in = open.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops reading and returns the bytes so far. readFeed then stops on its
                // own cancel check, or fails on the truncated XML, which is ignored once
                // cancelled.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return out.toByteArray();
            } finally {
                open.disconnect();
                // Cleared so a later cancel() does not disconnect a finished connection.
                connection = null;
            }
        }

        /**
         * An RSS 2.0 feed: each item with an enclosure becomes a remote track; the channel's
         * title, description, link, author and image fill what the builder lacks.
         */
        private void readFeed(byte[] feed) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Prefixed names ("itunes:duration") are matched as written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new java.io.ByteArrayInputStream(feed), null);
            AudioItem item = null;
            String channelTitle = null, channelDescription = null, channelLink = null, channelAuthor = null, image = null;
            boolean inImage = false;
            // item is non-null only between an item start tag and its end tag, and inImage is true
            // only inside an image element. Together these two decide where each value goes.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name) && item != null) {
                        // An item without an enclosure url, or with an empty one, is dropped.
                        if (item.uri != null && item.uri.length() > 0) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(name)) {
                    item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                } else if ("enclosure".equals(name) && item != null) {
                    // A later enclosure in the same item replaces the earlier url.
                    item.uri = parser.getAttributeValue(null, "url");
                } else if ("itunes:image".equals(name) && item == null) {
                    // Outside an item only. Both itunes:image and the image/url form write image,
                    // so the later one in the document wins.
                    image = parser.getAttributeValue(null, "href");
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if ("url".equals(name) && inImage && item == null) {
                    // nextText() leaves the parser on the end tag, which the loop's next() passes
                    // without the END_TAG branch seeing it. It throws on an element that has child
                    // elements, which fails the whole feed.
                    image = parser.nextText().trim();
                } else if ("title".equals(name) && !inImage) {
                    // Only reached outside the image block, so the image's own title cannot
                    // replace the channel title.
                    String text = parser.nextText().trim();
                    if (item != null) {
                        item.title = text;
                    } else {
                        channelTitle = text;
                    }
                } else if ("description".equals(name) || "itunes:summary".equals(name)) {
                    String text = parser.nextText().trim();
                    if (item != null) {
                        // A plain description always wins, and itunes:summary only fills an empty
                        // one. Example: summary A then description B gives B, and description B
                        // then summary A also gives B.
                        if (item.description == null || "description".equals(name)) {
                            item.description = text;
                        }
                    } else if (channelDescription == null || "description".equals(name)) {
                        channelDescription = text;
                    }
                } else if ("link".equals(name) && item == null && !inImage) {
                    // Only the channel link is kept; links inside items or the image block are
                    // ignored.
                    channelLink = parser.nextText().trim();
                } else if ("author".equals(name) || "itunes:author".equals(name)) {
                    String text = parser.nextText().trim();
                    if (item != null) {
                        item.author = text;
                    } else {
                        channelAuthor = text;
                    }
                } else if ("pubDate".equals(name) && item != null) {
                    item.pubDate = parser.nextText().trim();
                } else if ("itunes:duration".equals(name) && item != null) {
                    item.durationSeconds = parseDuration(parser.nextText().trim());
                }
            }
            // Channel values only fill fields that are still null. Values set on the builder
            // before addTracks, or taken from an earlier feed, therefore take precedence.
            if (title == null) title = channelTitle;
            if (description == null) description = channelDescription;
            if (link == null) link = channelLink;
            if (author == null) author = channelAuthor;
            if (imageUrl == null) imageUrl = image;
        }

        /** "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            // Each part shifts the total by 60: "1:02:03" gives ((1×60)+2)×60+3 = 3723 and "12:30"
            // gives 750. Any non-numeric part makes the result 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage, with the time it
     * was saved.
     */
    public static class PlaylistLoader {

        public enum PlaylistLoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Save time, in ms since the epoch. */
        public long timestamp;
        /**
         * Public and volatile so another thread can set CANCELLED; begin() and finish() never move
         * the state out of CANCELLED or FAILED.
         */
        public volatile PlaylistLoadState state = PlaylistLoadState.PENDING;
        /**
         * Set from a playlist by the one-argument constructor, or by load(); save() needs it
         * non-null.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            json = toJson(playlist);
        }

        public boolean isCancelled() {
            return state == PlaylistLoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistLoadState.FAILED;
        }

        public boolean isRunning() {
            return state == PlaylistLoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoadState.PENDING;
        }

        /** Throws FileNotFoundException when no such file was saved. */
        public void load(Context context, String fileName) throws IOException {
            begin();
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                }
                // A cancel mid-read returns without touching json, timestamp or the state.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(out.toString("UTF-8"));
                // A file without a timestamp key throws JSONException here and is treated like an
                // unreadable file.
                timestamp = json.getLong("timestamp");
                finish();
            } catch (JSONException e) {
                state = PlaylistLoadState.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String fileName) throws IOException {
            begin();
            try {
                // The save time is written into the JSON itself, so load() can read it back.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                state = PlaylistLoadState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
                finish();
            } finally {
                out.close();
            }
        }

        /**
         * Moves only from PENDING to RUNNING, so a cancel made before the call stays in force.
         */
        private void begin() {
            if (state == PlaylistLoadState.PENDING) {
                state = PlaylistLoadState.RUNNING;
            }
        }

        private void finish() {
            if (state == PlaylistLoadState.RUNNING) {
                state = PlaylistLoadState.DONE;
            }
        }

        /** The playlist read by {@link #load}, or null before a successful load. */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            // The constructor derives activityClassName and classNameSuffix from the id; these
            // serve as defaults when the file lacks those keys.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            playlist.description = json.optString("description", null);
            playlist.link = json.optString("link", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.category = json.optString("category", null);
            playlist.activityClassName = json.optString("activityClassName", playlist.activityClassName);
            playlist.classNameSuffix = json.optString("classNameSuffix", playlist.classNameSuffix);
            // An unknown mode name makes valueOf throw IllegalArgumentException.
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
            // Restored without a range check. The shuffle order is not stored and is redrawn on
            // first use in SHUFFLE mode.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.TrackType.valueOf(o.optString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.author = o.optString("author", null);
                item.pubDate = o.optString("pubDate", null);
                // optInt gives 0 when the key is missing.
                item.durationSeconds = o.optInt("durationSeconds");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist) {
            JSONObject json = new JSONObject();
            try {
                // org.json's put removes a key when its value is null. Null fields are therefore
                // absent from the file and come back as null through optString(key, null).
                json.put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("link", playlist.link)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("category", playlist.category)
                        .put("activityClassName", playlist.activityClassName)
                        .put("classNameSuffix", playlist.classNameSuffix)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("expandMode", playlist.expandMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("author", item.author)
                            .put("pubDate", item.pubDate).put("durationSeconds", item.durationSeconds)
                            .put("type", item.type.name()));
                }
                json.put("items", array);
            } catch (JSONException e) {
                // The keys are constants and the values are strings and ints, so a JSONException
                // is not expected and is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return json;
        }
    }
}
