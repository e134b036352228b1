/*
 * Holds audio tracks in display order, with a current index and a separate play order used for
 * shuffling, and steps through them according to the shuffle and repeat modes. PlaylistBuilder
 * gathers tracks in one of two ways: from four parallel resource arrays, or by fetching podcast
 * feeds and m3u or pls files from assets or the web and expanding them; build() copies everything
 * it collected into a new Playlist. PlaylistLoader saves a Playlist as a JSON object in the app's
 * files folder and restores it, writing the timestamp first so readHeader can stop right after it.
 * Methods that touch the track list, play order or current index lock on the Playlist instance,
 * and the loader takes its snapshot under that same lock.
 */
package com.mivorio.dev842139.app984112;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks a screen plays, in display order, with a play order of its own for shuffling, the
 * current track, and the modes that decide what plays next. One instance may be shared by a
 * screen, AudioService and a playlist manager's worker thread, so its list is guarded by its lock.
 */
public class Playlist {
    /**
     * Read by advance(): OFF stops after the last track, ONE_TRACK keeps the current track on a
     * non-manual advance, and ALL_TRACKS wraps to the first step.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Picks the step order: SEQUENTIAL walks display indices 0..n-1, while SHUFFLE walks the order
     * list.
     */
    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Only MANUAL moves past ONE_TRACK and wraps at the end whatever repeatMode is; COMPLETED and
     * ERROR are treated alike.
     */
    public enum AdvanceReason { MANUAL, COMPLETED, ERROR }

    /**
     * Shared by all instances for shuffle().
     */
    private static final Random RANDOM = new Random();

    /**
     * Identity for isSamePlaylist and isEqualTo; it also becomes the initial audioFolder.
     */
    public String id;
    public String title;
    /** The folder under assets/ that the playlist's asset tracks are in. */
    public String audioFolder;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistAdapter reads this to bold the current row; PlaylistLoader does not save it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String picture;
    public String podcastUrl;
    public String playlistUrl;
    public String description;
    /** When the content was built, in ms; saved unchanged, so a re-save does not make it fresh. */
    long timestamp;

    /**
     * Display order, copied into a new list by the constructor and guarded by this instance's
     * monitor.
     */
    private final List<AudioItem> items;
    /** Play order with SHUFFLE: each entry is a display index. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Set by the first shuffle(), so stepOrder() under SHUFFLE shuffles only once and later steps
     * keep the same order.
     */
    private boolean shuffled;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, so getCurrentItem
     * returns null for an out-of-range index.
     */
    private int currentIndex = -1;

    /**
     * The timestamp records the moment of construction as the build time, until PlaylistLoader
     * replaces it with the saved value.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.audioFolder = id;
        this.items = new ArrayList<>(items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        timestamp = System.currentTimeMillis();
    }

    /** Kept for callers that check the model; there is nothing to check. */
    static void validate() {
    }

    /** True when the types array names a track that expands into others (a feed or playlist file). */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Each type is paired with the file at the same position, or with null past the end of the
        // files array, and the scan stops at the first parsed SourceType that reports
        // isExpandable().
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.SourceType.parse(types[i], i < files.length ? files[i] : null).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matches with AudioItem.isSame rather than equals and returns the first display index, or -1.
     */
    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first display index whose uri equals the argument, or -1; a null argument gives
     * -1 because String.equals(null) is false.
     */
    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The key the cache knows the track by: its URI. */
    public synchronized String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Two playlists with a null id are never the same, not even the same instance compared with
     * itself through this method.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True for the same id and the same uris in the same display order; titles, modes and the
     * current index are not compared. Each side is copied under its own lock in turn, so both
     * locks are never held at once.
     */
    public boolean isEqualTo(Playlist other) {
        if (this == other) {
            return true;
        }
        if (!isSamePlaylist(other)) {
            return false;
        }
        List<AudioItem> theirs = other.snapshot();
        List<AudioItem> ours = snapshot();
        if (theirs.size() != ours.size()) {
            return false;
        }
        for (int i = 0; i < ours.size(); i++) {
            if (!ours.get(i).uri.equals(theirs.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares play orders: the other order is copied under its lock first, and the comparison
     * then runs under this lock, so two playlists comparing each other cannot deadlock.
     */
    public boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        List<Integer> theirs;
        synchronized (other) {
            theirs = new ArrayList<>(other.order);
        }
        synchronized (this) {
            return order.equals(theirs);
        }
    }

    /**
     * Copied under the lock so callers can iterate it without holding the lock.
     */
    synchronized List<AudioItem> snapshot() {
        return new ArrayList<>(items);
    }

    /** A new random play order that starts at the current track; the display order stays. */
    public synchronized void shuffle() {
        // Moving the current index to the front makes it step position 0, so advance() visits
        // every other track before reaching the end. Example: current 2 with shuffled order
        // [4,2,0,1,3] becomes [2,4,0,1,3].
        Collections.shuffle(order, RANDOM);
        if (currentIndex >= 0 && order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
        // Marks the order as chosen so stepOrder() does not reshuffle on every step.
        shuffled = true;
    }

    /** Display order with SEQUENTIAL; with SHUFFLE the play order, shuffled on first use. */
    private List<Integer> stepOrder() {
        if (shuffleMode == PlaylistShuffleMode.SHUFFLE) {
            if (!shuffled) {
                shuffle();
            }
            return order;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Steps back along the step order, from the first track to the last. */
    public synchronized void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> steps = stepOrder();
        // With no current track, indexOf gives -1, which wraps to the last entry just as position
        // 0 does. Example: for steps [3,0,1,2] with current 3, the position is 0 and the current
        // index becomes 2.
        int position = steps.indexOf(currentIndex);
        currentIndex = steps.get(position > 0 ? position - 1 : steps.size() - 1);
    }

    /**
     * Steps along the step order. A manual step always moves, wrapping at the end; a track that
     * ended stays with ONE_TRACK, and at the end of the list wraps with ALL_TRACKS. False when
     * nothing is left to play.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> steps = stepOrder();
        int position = steps.indexOf(currentIndex);
        // A current index that is not in the steps, such as -1, goes to the first step whatever
        // the reason or repeat mode.
        if (position < 0) {
            currentIndex = steps.get(0);
            return true;
        }
        // A completed or failed track under ONE_TRACK keeps currentIndex and returns true, so the
        // same track plays again.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (position + 1 < steps.size()) {
            currentIndex = steps.get(position + 1);
            return true;
        }
        // At the last step a manual advance always wraps; otherwise only ALL_TRACKS wraps.
        // Example: with steps [0,1,2] and current 2, COMPLETED under OFF returns false and leaves
        // current at 2.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = steps.get(0);
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist. A screen names it and fills it from its resource arrays with setItems; a
     * playlist manager expands tracks into the tracks they stand for with addTracks, on its worker
     * thread, where cancel() from the main thread stops it.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks first runs, RUNNING during it, then FINISHED; cancel() from
         * another thread sets CANCELLED, and the volatile field lets the worker see the change.
         */
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Passed to Downloader.openStream for web feeds and web playlist files.
         */
        private static final int TIMEOUT_MS = 10000;

        /**
         * Becomes the Playlist id, and read() uses it as the asset folder that relative locations
         * are resolved against.
         */
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String picture;
        public String podcastUrl;
        public String playlistUrl;
        public String description;

        private final Context context;
        private String title;
        /**
         * No lock guards this list; build() passes it to the Playlist constructor, which copies it
         * into a new list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistBuilder(Context context) {
            // The application context is kept rather than the caller's; name and title stay null
            // until they are set.
            this.context = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String title) {
            // title is assigned only by this constructor.
            this.context = MivorioApplication.getAppContext();
            this.name = id;
            this.title = title;
        }

        /** One track for each entry of the four parallel arrays, as they stand. */
        public PlaylistBuilder setItems(Context context, int files, int titles, int descriptions, int types) {
            // The count follows the files array; a shorter titles, descriptions or types array
            // yields "" through entry(). No entry is expanded and the state is not changed, so
            // build() never returns null after setItems alone.
            Resources res = context.getResources();
            String[] fileArray = res.getStringArray(files);
            String[] titleArray = res.getStringArray(titles);
            String[] descriptionArray = res.getStringArray(descriptions);
            String[] typeArray = res.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(fileArray[i], entry(titleArray, i), entry(descriptionArray, i),
                        AudioItem.SourceType.parse(entry(typeArray, i), fileArray[i])));
            }
            return this;
        }

        /**
         * Adds one track for each entry, expanding a podcast feed into its episodes and a
         * playlist file into its entries. A feed or file that cannot be read is skipped.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a pending builder starts running; a cancelled one stays CANCELLED and a
            // finished one stays FINISHED, so in both cases the loop below adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The state test stops the loop between tracks after cancel(); inside a feed or file
            // read, checkCancelled() throws InterruptedIOException, the catch below swallows it,
            // and this test then ends the loop.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.SourceType type = AudioItem.SourceType.parse(entry(types, i), files[i]);
                try {
                    if (type == AudioItem.SourceType.PODCAST) {
                        addFeed(files[i]);
                    } else if (type == AudioItem.SourceType.PLAYLIST) {
                        addPlaylistFile(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                } catch (IOException | XmlPullParserException e) {
                    // A feed or file that cannot be read adds nothing.
                }
            }
            // A cancelled run stays CANCELLED, so build() still returns a playlist holding
            // whatever was added before the cancellation.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /** The playlist; null when an expansion ran and found nothing at all. */
        public Playlist build() {
            // Example: one podcast feed whose download fails leaves items empty and the state
            // FINISHED, so the result is null.
            if (state == State.FINISHED && items.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist(name, items);
            playlist.title = title;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.picture = picture;
            playlist.podcastUrl = podcastUrl;
            playlist.playlistUrl = playlistUrl;
            playlist.description = description;
            return playlist;
        }

        /**
         * Null or short arrays give "" instead of throwing.
         */
        private static String entry(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        /**
         * InterruptedIOException is an IOException, so cancellation takes the same path as a read
         * error.
         */
        private void checkCancelled() throws InterruptedIOException {
            if (state == State.CANCELLED) {
                throw new InterruptedIOException("cancelled");
            }
        }

        /** A file named by URL, or by its path in the playlist's asset folder. */
        private String read(String location) throws IOException {
            checkCancelled();
            // Web locations open through Downloader with the timeout, and anything else opens as
            // an asset under name/location. Cancellation is checked before opening and after each
            // 8 KB chunk, and the whole body is decoded as UTF-8 at the end.
            InputStream in = AudioItem.isWebUri(location) ? Downloader.openStream(location, TIMEOUT_MS)
                    : context.getAssets().open(name + "/" + location);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    checkCancelled();
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, a prefixed tag such as itunes:image arrives with its prefix in
            // getName(), which the checks below rely on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(read(url)));
            String itemTitle = "";
            String itemDescription = "";
            String enclosure = null;
            String text = "";
            // inItem separates episode fields from channel fields; inImage stops the channel
            // image's description from being taken as the channel description.
            boolean inItem = false;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                checkCancelled();
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Text is reset at each start tag and built up across TEXT events, so an end
                    // tag sees only the text since the latest start tag.
                    text = "";
                    if ("item".equals(tag)) {
                        inItem = true;
                        itemTitle = "";
                        itemDescription = "";
                        enclosure = null;
                    } else if ("image".equals(tag)) {
                        inImage = true;
                    } else if ("enclosure".equals(tag) && inItem) {
                        // An episode becomes a track only if it has an enclosure url; its title
                        // and description are taken when their end tags close inside the item.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(tag) && !inItem) {
                        // Channel artwork; whichever of this href and a url inside image comes
                        // last sets picture.
                        picture = parser.getAttributeValue(null, "href");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text += parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(tag)) {
                        inItem = false;
                        if (enclosure != null) {
                            // Episodes are added as REMOTE tracks in feed order.
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.SourceType.REMOTE));
                        }
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    } else if ("title".equals(tag) && inItem) {
                        itemTitle = text.trim();
                    } else if ("description".equals(tag)) {
                        if (inItem) {
                            itemDescription = text.trim();
                        } else if (!inImage) {
                            // The channel description goes to the builder's description, which
                            // build() copies to the playlist.
                            description = text.trim();
                        }
                    } else if ("url".equals(tag) && inImage) {
                        picture = text.trim();
                    }
                }
            }
            // Set only when parsing reaches the end of the document; an exception leaves
            // podcastUrl unchanged.
            podcastUrl = url;
        }

        /**
         * An m3u or pls file. A web entry is a live stream unless it names an audio file; a
         * relative entry lies beside the file, as an asset or on the web as the file does.
         */
        private void addPlaylistFile(String location) throws IOException {
            // The folder keeps its trailing slash: "radio/list.m3u" gives "radio/", and a bare
            // "list.m3u" gives "".
            String folder = location.contains("/") ? location.substring(0, location.lastIndexOf('/') + 1) : "";
            List<String> entries = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            Map<String, Integer> plsEntries = new HashMap<>();
            Map<String, String> plsTitles = new HashMap<>();
            String pendingTitle = "";
            BufferedReader reader = new BufferedReader(new StringReader(read(location)));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The text after the first comma titles only the next plain entry;
                    // "#EXTINF:-1,News" gives "News".
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : "";
                } else if (line.matches("(?i)File\\d+=.*")) {
                    // The key is the text between "File" and "=", so "File2=x" maps "2" to this
                    // entry's position and a Title2 line can be matched later in any order.
                    plsEntries.put(line.substring(4, line.indexOf('=')), entries.size());
                    entries.add(line.substring(line.indexOf('=') + 1).trim());
                    titles.add("");
                } else if (line.matches("(?i)Title\\d+=.*")) {
                    // Title lines are held until all lines are read, because they may come before
                    // or after their File line.
                    plsTitles.put(line.substring(5, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
                } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                    entries.add(line);
                    titles.add(pendingTitle);
                    pendingTitle = "";
                }
            }
            // A Title whose number matches no File line is ignored.
            for (Map.Entry<String, String> title : plsTitles.entrySet()) {
                if (plsEntries.containsKey(title.getKey())) {
                    titles.set(plsEntries.get(title.getKey()), title.getValue());
                }
            }
            for (int i = 0; i < entries.size(); i++) {
                String entry = AudioItem.isWebUri(entries.get(i)) ? entries.get(i) : folder + entries.get(i);
                AudioItem.SourceType type = AudioItem.SourceType.ASSET;
                if (AudioItem.isWebUri(entry)) {
                    type = entry.matches("(?i).*\\.(mp3|ogg|oga|opus|m4a|aac|wav|flac)(\\?.*)?")
                            ? AudioItem.SourceType.REMOTE : AudioItem.SourceType.STREAM;
                }
                // An untitled entry uses its location as its title.
                String entryTitle = titles.get(i).isEmpty() ? entry : titles.get(i);
                items.add(new AudioItem(entry, entryTitle, "", type));
            }
            playlistUrl = location;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder: JSON, with the time the content
     * was built first, so that its age can be read without the rest.
     */
    public static class PlaylistLoader {
        /**
         * fail() sets FAILED unless the loader was cancelled; begin() puts any state other than
         * CANCELLED back to RUNNING, so one loader can run several reads and writes.
         */
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED; readBody checks it before each
         * item.
         */
        public volatile State state = State.PENDING;
        long timestamp;
        /**
         * Null with the no-argument constructor; write() reads playlist.timestamp, so writing
         * needs a non-null playlist.
         */
        private final Playlist playlist;
        /**
         * Set only by readHeader, and readPlaylist opens the name it stored, so readHeader must
         * run first.
         */
        private String fileName;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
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

        private void begin() throws InterruptedIOException {
            if (state == State.CANCELLED) {
                throw new InterruptedIOException("cancelled");
            }
            state = State.RUNNING;
        }

        /** Reads only the timestamp; FileNotFoundException when there is no such file. */
        public void readHeader(Context context, String fileName) throws IOException {
            begin();
            this.fileName = fileName;
            JsonReader reader = open(context);
            try {
                reader.beginObject();
                // The check relies on timestamp being the first name, which write() ensures; the
                // rest of the file is never parsed.
                if (!"timestamp".equals(reader.nextName())) {
                    throw new IOException("no timestamp in " + fileName);
                }
                timestamp = reader.nextLong();
            } catch (RuntimeException e) {
                throw fail(e);
            } finally {
                reader.close();
            }
            state = State.FINISHED;
        }

        /** The whole playlist; a malformed file throws, so it never returns null. */
        public Playlist readPlaylist(Context context) throws IOException {
            begin();
            JsonReader reader = open(context);
            try {
                Playlist result = null;
                reader.beginObject();
                // Keys may come in any order and unknown ones are skipped; the timestamp is
                // applied after the loop, so its position does not matter.
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if ("timestamp".equals(key)) {
                        timestamp = reader.nextLong();
                    } else if ("playlist".equals(key)) {
                        result = readBody(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                if (result == null) {
                    throw new IOException("no playlist in " + fileName);
                }
                // The saved build time replaces the time of construction, so a reloaded playlist
                // keeps its content's age.
                result.timestamp = timestamp;
                state = State.FINISHED;
                return result;
            } catch (RuntimeException e) {
                throw fail(e);
            } finally {
                reader.close();
            }
        }

        /** Writes the playlist atomically under fileName. */
        public void write(Context context, String fileName) throws IOException {
            begin();
            // AtomicFile keeps the previous file until finishWrite, and failWrite puts it back, so
            // a failed write leaves the old playlist readable.
            AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
            FileOutputStream out = file.startWrite();
            try {
                JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.beginObject();
                // Written first so readHeader can stop after reading it.
                writer.name("timestamp").value(playlist.timestamp);
                writer.name("playlist");
                writeBody(writer);
                writer.endObject();
                // The stream is flushed but not closed here, because finishWrite syncs and closes
                // it.
                writer.flush();
                file.finishWrite(out);
                state = State.FINISHED;
            } catch (IOException | RuntimeException e) {
                file.failWrite(out);
                throw fail(e);
            }
        }

        /**
         * Reading goes through AtomicFile so a backup left by an interrupted write is used; a
         * missing file makes openRead throw FileNotFoundException.
         */
        private JsonReader open(Context context) throws IOException {
            return new JsonReader(new InputStreamReader(
                    new AtomicFile(context.getFileStreamPath(fileName)).openRead(), "UTF-8"));
        }

        /**
         * Leaves CANCELLED as it is instead of turning it into FAILED, and returns an IOException
         * for the caller to throw.
         */
        private IOException fail(Exception e) {
            if (state != State.CANCELLED) {
                state = State.FAILED;
            }
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        private void writeBody(JsonWriter writer) throws IOException {
            List<AudioItem> items;
            int current;
            // Items and the current index are taken together under the playlist's lock so they
            // match; JSON writing then runs outside the lock.
            synchronized (playlist) {
                items = playlist.snapshot();
                current = playlist.getCurrentIndex();
            }
            writer.beginObject();
            writer.name("id").value(playlist.id);
            writer.name("title").value(playlist.title);
            writer.name("audioFolder").value(playlist.audioFolder);
            writer.name("ownerClassName").value(playlist.ownerClassName);
            // Enum names are written here, and readBody reads them back with valueOf.
            writer.name("expandMode").value(playlist.expandMode.name());
            writer.name("currentIndex").value(current);
            writer.name("picture").value(playlist.picture);
            writer.name("podcastUrl").value(playlist.podcastUrl);
            writer.name("playlistUrl").value(playlist.playlistUrl);
            writer.name("description").value(playlist.description);
            writer.name("items").beginArray();
            for (AudioItem item : items) {
                writer.beginObject();
                writer.name("uri").value(item.uri);
                writer.name("title").value(item.title);
                writer.name("description").value(item.description);
                writer.name("album").value(item.album);
                writer.name("artist").value(item.artist);
                writer.name("year").value(item.year);
                writer.name("type").value(item.sourceType.name());
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
        }

        private Playlist readBody(JsonReader reader) throws IOException {
            // Starts from the constructor's defaults; fields not stored in the file, such as
            // shuffleMode and repeatMode, keep those defaults.
            Playlist result = new Playlist(null, new ArrayList<AudioItem>());
            int current = -1;
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if ("items".equals(key)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // The InterruptedIOException is not a RuntimeException, so it leaves
                        // readPlaylist unwrapped and the state stays CANCELLED.
                        if (state == State.CANCELLED) {
                            throw new InterruptedIOException("cancelled");
                        }
                        result.items.add(readItem(reader));
                        result.order.add(result.order.size());
                    }
                    reader.endArray();
                } else if ("currentIndex".equals(key)) {
                    current = reader.nextInt();
                } else {
                    // Every other key is read as a string or null, and keys not named below are
                    // read and then dropped.
                    String value = nextString(reader);
                    if ("id".equals(key)) {
                        result.id = value;
                    } else if ("title".equals(key)) {
                        result.title = value;
                    } else if ("audioFolder".equals(key)) {
                        result.audioFolder = value;
                    } else if ("ownerClassName".equals(key)) {
                        result.ownerClassName = value;
                    } else if ("expandMode".equals(key) && value != null) {
                        // A null expandMode keeps AUTOMATIC; an unknown name makes valueOf throw
                        // IllegalArgumentException, which readPlaylist reports as an IOException.
                        result.expandMode = ExpandMode.valueOf(value);
                    } else if ("picture".equals(key)) {
                        result.picture = value;
                    } else if ("podcastUrl".equals(key)) {
                        result.podcastUrl = value;
                    } else if ("playlistUrl".equals(key)) {
                        result.playlistUrl = value;
                    } else if ("description".equals(key)) {
                        result.description = value;
                    }
                }
            }
            reader.endObject();
            // A saved index that falls outside the loaded items, say 5 with 3 items, becomes -1.
            result.currentIndex = result.isValidIndex(current) ? current : -1;
            return result;
        }

        private static AudioItem readItem(JsonReader reader) throws IOException {
            String uri = "";
            String title = "";
            String description = "";
            String album = "";
            String artist = "";
            String year = "";
            String type = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // Every item value is read as a string; absent keys keep "", while a JSON null
                // stores null.
                String value = nextString(reader);
                if ("uri".equals(key)) {
                    uri = value;
                } else if ("title".equals(key)) {
                    title = value;
                } else if ("description".equals(key)) {
                    description = value;
                } else if ("album".equals(key)) {
                    album = value;
                } else if ("artist".equals(key)) {
                    artist = value;
                } else if ("year".equals(key)) {
                    year = value;
                } else if ("type".equals(key)) {
                    type = value;
                }
            }
            reader.endObject();
            // type is null when the key is absent; it is passed to SourceType.parse together with
            // the uri.
            AudioItem item = new AudioItem(uri, title, description, AudioItem.SourceType.parse(type, uri));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        private static String nextString(JsonReader reader) throws IOException {
            // Turns a JSON null into a Java null, where nextString would throw.
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return null;
            }
            return reader.nextString();
        }
    }
}
