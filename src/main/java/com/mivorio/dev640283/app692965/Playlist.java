/*
 * Holds a podcast's track list with its current index, play position, and repeat and shuffle
 * modes. PlaylistBuilder fills the items from resource arrays, expanding each "podcast" entry by
 * fetching and parsing its RSS feed, and build() copies its fields into a Playlist. PlaylistStore
 * writes a Playlist as JSON to a private file and reads it back through a fresh builder. Builder
 * and store each keep a volatile state that another thread may set to CANCELLED, and their loops
 * check it to stop early.
 */
package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks built from a podcast's resource arrays, with the current track, the
 * repeat and shuffle modes and the last known player state. Entries of track type "podcast" name
 * an RSS feed; PlaylistBuilder replaces each with the feed's episodes.
 */
public class Playlist {

    /** The track type of an entry whose file is an RSS 2.0 feed URL. */
    private static final String TYPE_PODCAST = "podcast";
    /**
     * Elements in this namespace supply each episode's duration and the channel author.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    /**
     * Shared by all lists for shuffle picks.
     */
    private static final Random random = new Random();

    public enum ShuffleMode { SHUFFLE, SEQUENTIAL }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistKind { MANUAL }

    public enum AdvanceMode { MANUAL }

    /** The source list: the builder's path, e.g. "Podcast27179/podcast_playlist_692965_640283_27179". */
    public String id;
    public String title;
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    /** The directory part of the id; assets open as folder + "/" + uri. */
    public String folder;
    /** The full class name of the episode screen. */
    public String className;
    /** Never null: the simple name of className, or the folder when there is no class name. */
    public String classNameFragment;
    public PlaylistKind kind;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /** The player's last known state for this list, copied from the service. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** -1 when no track is current. */
    public int currentIndex;
    public int position;

    private final List<AudioItem> items;

    private Playlist(PlaylistBuilder builder) {
        id = builder.path;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        link = builder.link;
        imageUrl = builder.imageUrl;
        folder = "";
        // lastIndexOf above 0 means a slash after the first character:
        // "Podcast27179/podcast_playlist_692965_640283_27179" gives folder "Podcast27179", while
        // an id without a slash keeps folder "".
        if (id != null && id.lastIndexOf('/') > 0) {
            folder = id.substring(0, id.lastIndexOf('/'));
        }
        className = builder.itemClassName;
        // For "a.b.EpisodeActivity" this gives "EpisodeActivity"; a name with no dot stays whole,
        // because lastIndexOf returns -1 and substring(0) follows.
        classNameFragment = className != null ? className.substring(className.lastIndexOf('.') + 1) : folder;
        kind = builder.kind;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        currentIndex = builder.currentIndex;
        position = builder.position;
        // Copied, so later changes to the builder's list do not reach this playlist.
        items = new ArrayList<>(builder.items);
    }

    /** True when any entry of the track types array names a feed to expand. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            if (isFeed(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFeed(String type) {
        // Compared after trimming and lower-casing, so " Podcast " also counts as a feed.
        return type != null && TYPE_PODCAST.equals(type.trim().toLowerCase(Locale.US));
    }

    /** Called before a screen syncs its list with the service's; nothing to do. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        // Null while no track is current, since -1 is not a valid index.
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first index whose item isSameAs the given one, or -1.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so indexOf((String) null) is always -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Built from the same source list. */
    public boolean matches(Playlist other) {
        // Two lists from the same source match even when their items or current index differ; a
        // null id matches nothing.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same list object. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    public void previous() {
        // At the first track it wraps to the last only under ALL_TRACKS; otherwise, and from -1,
        // the index stays. Shuffle is not consulted here.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    public void advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Any index may come up, the current one included, and the repeat mode is ignored.
            currentIndex = random.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /**
     * Builds a list from the four resource arrays. Feed entries are fetched over HTTP in addTracks,
     * so a list with feeds is built on a worker thread; cancel() may be called from another thread.
     * build() returns null when a feed could not be read.
     */
    public static class PlaylistBuilder {
        public String path;
        public PlaylistKind kind = PlaylistKind.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String itemClassName;
        public String description;
        public String author;
        public String link;
        public String imageUrl;
        public int currentIndex = -1;
        public int position;

        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Goes from PENDING to RUNNING in addTracks, then to DONE or FAILED; cancel() may set
         * CANCELLED at any moment, and volatile lets the building thread see it.
         */
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;

        /**
         * The context is not kept; path and title stay null, and title can then be filled only
         * from a feed's channel.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /** One item per entry; a feed entry adds one item per episode of the feed instead. */
        public PlaylistBuilder addTracks(String[] uris, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING; after DONE or FAILED the loop below
            // does not run, so a second call adds nothing.
            if (state == PlaylistStore.State.PENDING) {
                state = PlaylistStore.State.RUNNING;
            }
            // The four arrays are read in parallel by index, so titles, descriptions and types
            // need at least as many entries as uris. The loop stops as soon as a feed fails or a
            // cancel arrives.
            for (int i = 0; i < uris.length && state == PlaylistStore.State.RUNNING; i++) {
                if (!isFeed(types[i])) {
                    items.add(new AudioItem(uris[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
                    continue;
                }
                try {
                    addFeed(uris[i]);
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    state = PlaylistStore.State.FAILED;
                }
            }
            // Synchronized with cancel(), so a cancel arriving here is not overwritten by DONE.
            synchronized (this) {
                if (state == PlaylistStore.State.RUNNING) {
                    state = PlaylistStore.State.DONE;
                }
            }
            return this;
        }

        /** Adds the feed's episodes, and takes its channel's fields for those not yet set. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any status but 200 becomes an IOException, which addTracks turns into FAILED.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getNamespace tells plain RSS elements (empty namespace) from
                // itunes: ones.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser detect it from the document itself.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                // item is non-null only between an <item> start tag and its end tag; elements
                // there fill the episode, and elements outside fill the channel fields.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Checked on every event, so a cancel stops parsing mid-feed; items added so
                    // far remain, but build() will return null.
                    if (state == PlaylistStore.State.CANCELLED) {
                        return;
                    }
                    String name = parser.getName();
                    boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
                    boolean plain = "".equals(parser.getNamespace());
                    if (event == XmlPullParser.END_TAG && plain && "item".equals(name) && item != null) {
                        // An episode without an enclosure url is dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if (plain && "item".equals(name)) {
                        // Feed episodes are always REMOTE; the uri comes later from the
                        // enclosure's url attribute.
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if (item != null) {
                        // Inside an item only itunes:duration and the plain title, description,
                        // pubDate and enclosure are read; other namespaced elements are skipped.
                        if (itunes && "duration".equals(name)) {
                            item.duration = parseDuration(parser.nextText());
                        } else if (!plain) {
                            continue;
                        } else if ("title".equals(name)) {
                            item.title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if ("pubDate".equals(name)) {
                            item.pubDate = parser.nextText().trim();
                        } else if ("enclosure".equals(name)) {
                            // Read without a namespace; a second enclosure in the same item
                            // replaces the first.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (itunes && "author".equals(name) && author == null) {
                        // Taken only while still null, so a value already on the builder or from
                        // an earlier feed wins.
                        author = parser.nextText().trim();
                    } else if (!plain) {
                        continue;
                    } else if (parser.getDepth() == 4 && "url".equals(name) && imageUrl == null) {
                        // <rss><channel><image><url>
                        imageUrl = parser.nextText().trim();
                    } else if (parser.getDepth() != 3) {
                        // Depth 3 is a direct child of <channel> in <rss><channel>, so the title,
                        // description and link of nested elements such as <image> are skipped
                        // here.
                        continue;
                    } else if ("title".equals(name) && title == null) {
                        // Each channel field is taken only while still null, so with several feed
                        // entries the first feed's values stay.
                        title = parser.nextText().trim();
                    } else if ("description".equals(name) && description == null) {
                        description = parser.nextText().trim();
                    } else if ("link".equals(name) && link == null) {
                        link = parser.nextText().trim();
                    }
                }
            } finally {
                // Runs on every exit, including a cancel's early return and parse errors.
                connection.disconnect();
            }
        }

        /** itunes:duration as seconds: "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // Each part shifts the total by 60: "1:02:03" gives (1*60+2)*60+3 = 3723
                    // seconds, and "45" gives 45.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // A non-numeric part or an empty text gives 0, not a partial sum.
                return 0;
            }
            return seconds;
        }

        /** The list, or null when a feed could not be read or the build was cancelled. */
        public Playlist build() {
            // A PENDING or RUNNING builder still builds, so load can add items directly and build
            // without ever calling addTracks.
            if (state == PlaylistStore.State.FAILED || state == PlaylistStore.State.CANCELLED) {
                return null;
            }
            return new Playlist(this);
        }

        /**
         * Also stops addTracks and addFeed at their next state check.
         */
        public synchronized void cancel() {
            state = PlaylistStore.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.State.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistStore.State.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistStore.State.PENDING;
        }
    }

    /**
     * Saves a list with its save time to a file in the app's files folder, or reads one back. A
     * manager cancels a load or save by setting state to CANCELLED from another thread.
     */
    public static class PlaylistStore {

        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * save and load set RUNNING and finish it as DONE; a CANCELLED set by another thread
         * survives, because finish moves only RUNNING to DONE.
         */
        public volatile State state = State.PENDING;
        /** The save time (ms) of the loaded file. */
        public long timestamp;

        /**
         * Given by the constructor for save; with the no-arg constructor it stays null until load
         * succeeds.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // Restored into timestamp by load.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("link", playlist.link);
                json.put("imageUrl", playlist.imageUrl);
                json.put("className", playlist.className);
                // Enums are stored by name and read back with valueOf, so renaming a constant
                // makes older files fail to load.
                json.put("kind", playlist.kind.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("position", playlist.position);
                JSONArray items = new JSONArray();
                // folder and classNameFragment are not stored, since the constructor derives them
                // again from id and className; state is not stored, so a loaded list starts as
                // Stopped.
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("pubDate", item.pubDate);
                    entry.put("duration", item.duration);
                    entry.put("type", item.type.name());
                    items.put(entry);
                }
                json.put("items", items);
                // A private file in the app's files folder, replaced on each save;
                // try-with-resources closes it even when the write fails.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                // State is already FAILED, and callers only ever see an IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /** Throws FileNotFoundException when there is no such file; that is not a failure. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is read into memory before parsing.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (FileNotFoundException e) {
                // A missing file ends the run as DONE rather than FAILED, and the exception still
                // reaches the caller, who can treat it as nothing saved.
                finish();
                throw e;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // put leaves out null fields, so optString's null fallback restores them as null.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null),
                        json.optString("title", null));
                builder.description = json.optString("description", null);
                builder.author = json.optString("author", null);
                builder.link = json.optString("link", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.itemClassName = json.optString("className", null);
                // These keys are required: a missing one throws JSONException and an unknown enum
                // name throws IllegalArgumentException, and either makes the load FAILED.
                builder.kind = PlaylistKind.valueOf(json.getString("kind"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.currentIndex = json.getInt("currentIndex");
                builder.position = json.getInt("position");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.pubDate = entry.optString("pubDate", null);
                    item.duration = entry.getInt("duration");
                    builder.items.add(item);
                }
                // The builder is still PENDING because addTracks was never called, so build()
                // returns a list; the items went straight into the builder's list, without feed
                // expansion.
                playlist = builder.build();
                // Read after build, so a missing timestamp fails the load even though playlist is
                // already set.
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
            finish();
        }

        private void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /** The list read by load. */
        public Playlist getPlaylist(Context context) {
            // The context is not read; this returns the list given to the constructor or built by
            // load.
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }
}
