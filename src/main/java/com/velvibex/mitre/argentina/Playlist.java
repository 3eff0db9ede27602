package com.velvibex.mitre.argentina;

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
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, a repeat mode and a shuffle mode. The
 * items keep the order of the resource arrays or the feed; shuffling changes the play order only.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: the user asked for it, or the current track has ended. */
    public enum MoveReason { MANUAL, AUTOMATIC }

    /** e.g. "Audio205072/playlist_…": the part before the slash names the screen and its asset folder. */
    public String id;
    public String title;
    /** Metadata that the managers carry over from the playlist they expand (feeds fill some of it). */
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    public String category;
    public String album;
    public String trackType;
    public String layout;
    public String order;
    public String group;
    public String sourceId;
    public String baseDir;
    public String options;
    public String settings;
    public String extras;
    /** The folder under assets/ that holds the asset items. */
    public String assetFolder;
    /** The activity that shows this list, or its detail activity (podcasts). */
    public String activityClassName;
    /** A part of the class name of every activity that may take over this list. */
    public String classNameFragment;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Item indexes in shuffled play order; null until shuffled. */
    private int[] playOrder;
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        String folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : "";
        assetFolder = folder;
        classNameFragment = folder;
    }

    /**
     * True when an entry of the arrays is a podcast feed, which only the playlist manager can
     * expand into its episodes.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST_FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Debug hook the screens call before comparing their list with the service's; checks nothing in release builds. */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The source of the item at index, or null when the index is not valid. */
    public String getSourceAt(int index) {
        return isValidIndex(index) ? items.get(index).source : null;
    }

    /** -1 when no item is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfSource(String source) {
        for (int i = 0; i < items.size(); i++) {
            if (source != null && source.equals(items.get(i).source)) {
                return i;
            }
        }
        return -1;
    }

    /** True when other is the same list (same id), whatever its tracks and their order. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True when other holds the same tracks in the same play order. */
    public boolean sharesTracksWith(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i)) || playPosition(i) != other.playPosition(i)) {
                return false;
            }
        }
        return true;
    }

    /** True when other is this list: the same list with the same tracks in the same play order. */
    public boolean isIdentical(Playlist other) {
        return other == this || (isSamePlaylist(other) && sharesTracksWith(other));
    }

    /** Draws a new play order; the current item comes first. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        playOrder = new int[order.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next item in play order. A track that ended under ONE_TRACK stays current;
     * past the end the list wraps unless repeat is OFF.
     *
     * @return false when there is no next item (the current index is left as it was)
     */
    public boolean moveToNext(MoveReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == MoveReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
        return true;
    }

    /**
     * Moves to the previous item in play order; before the first it wraps unless repeat is OFF.
     *
     * @return false when there is no previous item
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = itemAt(position);
        return true;
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && playOrder != null && playOrder.length == items.size();
    }

    // position in play order of the item at index (-1 for no item)
    private int playPosition(int index) {
        if (isShuffled()) {
            for (int i = 0; i < playOrder.length; i++) {
                if (playOrder[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        return isValidIndex(index) ? index : -1;
    }

    private int itemAt(int position) {
        return isShuffled() ? playOrder[position] : position;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("author", author);
        json.put("link", link);
        json.put("imageUrl", imageUrl);
        json.put("category", category);
        json.put("album", album);
        json.put("trackType", trackType);
        json.put("layout", layout);
        json.put("order", order);
        json.put("group", group);
        json.put("sourceId", sourceId);
        json.put("baseDir", baseDir);
        json.put("options", options);
        json.put("settings", settings);
        json.put("extras", extras);
        json.put("activityClassName", activityClassName);
        json.put("source", source.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        if (playOrder != null) {
            JSONArray order = new JSONArray();
            for (int position : playOrder) {
                order.put(position);
            }
            json.put("playOrder", order);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("source", item.source);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("genre", item.genre);
            track.put("year", item.year);
            track.put("pubDate", item.pubDate);
            track.put("duration", item.duration);
            track.put("trackType", item.trackType != null ? item.trackType.name() : null);
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<>();
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = track.optString("title", null);
            item.description = track.optString("description", null);
            item.source = track.optString("source", null);
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.genre = track.optString("genre", null);
            item.year = track.optString("year", null);
            item.pubDate = track.optString("pubDate", null);
            item.duration = track.optInt("duration");
            String type = track.optString("trackType", null);
            item.trackType = type != null ? AudioItem.TrackType.valueOf(type) : null;
            items.add(item);
        }
        Playlist playlist = new Playlist(json.optString("id", null), items);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.link = json.optString("link", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.category = json.optString("category", null);
        playlist.album = json.optString("album", null);
        playlist.trackType = json.optString("trackType", null);
        playlist.layout = json.optString("layout", null);
        playlist.order = json.optString("order", null);
        playlist.group = json.optString("group", null);
        playlist.sourceId = json.optString("sourceId", null);
        playlist.baseDir = json.optString("baseDir", null);
        playlist.options = json.optString("options", null);
        playlist.settings = json.optString("settings", null);
        playlist.extras = json.optString("extras", null);
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.optJSONArray("playOrder");
        if (order != null) {
            playlist.playOrder = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                playlist.playOrder[i] = order.getInt(i);
            }
        }
        return playlist;
    }

    /**
     * Keeps a playlist in a JSON file in the app's private storage, with the time it was written.
     * Loading is two steps: openFile reads the file and its timestamp, readPlaylist makes the
     * playlist. Another thread may set state to CANCELLED to stop it.
     */
    public static class PlaylistStore {

        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.IDLE;
        /** When the file was written, in ms since the epoch. */
        public long lastModified;

        private Playlist playlist;
        private JSONObject content;

        /** A store to load a playlist with. */
        public PlaylistStore() {
        }

        /** A store to save playlist with. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        // the new state, unless the store was cancelled meanwhile
        private void setState(FileState newState) {
            if (state != FileState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file and its timestamp.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is no playlist file
         */
        public void openFile(Context context, String filename) throws IOException {
            setState(FileState.READING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                lastModified = json.getLong("timestamp");
                content = json.getJSONObject("playlist");
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
        }

        /** The playlist of the opened file, or null when cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled() || content == null) {
                return null;
            }
            try {
                playlist = fromJson(content);
                setState(FileState.DONE);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                setState(FileState.FAILED);
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void writeFile(Context context, String filename) throws IOException {
            setState(FileState.WRITING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", playlist.toJson());
                out.write(json.toString().getBytes("UTF-8"));
                lastModified = now;
                setState(FileState.DONE);
            } catch (JSONException e) {
                setState(FileState.FAILED);
                throw new IOException("Unable to write playlist " + filename, e);
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a playlist: on a screen from its resource arrays, in a playlist manager from the
     * arrays with every podcast feed entry fetched over HTTP and expanded into its episodes.
     * Another thread may cancel an expansion.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String playlistId;
        public String title;
        public String description;
        public String author;
        public String link;
        public String imageUrl;
        public String category;
        public String album;
        public String trackType;
        public String layout;
        public String order;
        public String group;
        public String sourceId;
        public String baseDir;
        public String options;
        public String settings;
        public String extras;
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        /** A builder for a screen's own list; set playlistId and the modes, then add tracks. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == State.PENDING;
        }

        /** Adding tracks or fetching a feed. */
        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isDone() {
            return state == State.DONE;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /** Adds the tracks of four parallel string-array resources. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry; a podcast feed entry adds the feed's episodes instead. A feed
         * that can't be fetched or read fails the expansion (build then returns null).
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(State.RUNNING);
            for (int i = 0; i < files.length && isRunning(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                if (type == AudioItem.TrackType.PODCAST_FEED) {
                    try {
                        addFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        setState(State.FAILED);
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (isRunning()) {
                state = State.DONE;
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.album = album;
            playlist.trackType = trackType;
            playlist.layout = layout;
            playlist.order = order;
            playlist.group = group;
            playlist.sourceId = sourceId;
            playlist.baseDir = baseDir;
            playlist.options = options;
            playlist.settings = settings;
            playlist.extras = extras;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        // Fetches an RSS feed and adds its items that have an enclosure.
        private void addFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // keep prefixes in the names ("itunes:author")
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                List<AudioItem> episodes = new ArrayList<>();
                AudioItem episode = null;
                boolean inImage = false;
                String channelTitle = null;
                StringBuilder text = new StringBuilder();
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && isRunning(); event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text.setLength(0);
                        if ("item".equals(name)) {
                            episode = new AudioItem();
                            episode.trackType = AudioItem.TrackType.REMOTE_FILE;
                        } else if ("enclosure".equals(name) && episode != null) {
                            episode.source = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(name) && episode == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if ("image".equals(name)) {
                            inImage = true;
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text.append(parser.getText());
                    } else if (event == XmlPullParser.END_TAG) {
                        String value = text.toString().trim();
                        text.setLength(0);
                        if (episode != null) {
                            if ("item".equals(name)) {
                                if (episode.source != null) {
                                    episodes.add(episode);
                                }
                                episode = null;
                            } else if ("title".equals(name)) {
                                episode.title = value;
                            } else if ("description".equals(name)) {
                                episode.description = value;
                            } else if ("pubDate".equals(name)) {
                                episode.pubDate = value;
                            } else if ("itunes:duration".equals(name)) {
                                episode.duration = parseDuration(value);
                            } else if ("itunes:author".equals(name) || "author".equals(name)) {
                                episode.artist = value;
                            }
                        } else if ("image".equals(name)) {
                            inImage = false;
                        } else if (inImage) {
                            if ("url".equals(name)) {
                                imageUrl = value;
                            }
                        } else if ("title".equals(name)) {
                            channelTitle = value;
                        } else if ("description".equals(name)) {
                            description = value;
                        } else if ("link".equals(name)) {
                            link = value;
                        } else if ("itunes:author".equals(name)) {
                            author = value;
                        } else if ("category".equals(name)) {
                            category = value;
                        }
                    }
                }
                for (AudioItem item : episodes) {
                    item.album = channelTitle;
                    if (item.artist == null) {
                        item.artist = author;
                    }
                }
                if (title == null) {
                    title = channelTitle;
                }
                items.addAll(episodes);
            } finally {
                connection.disconnect();
            }
        }

        // "1:02:03", "02:03" or "123" as seconds; 0 when unreadable
        private static int parseDuration(String value) {
            int seconds = 0;
            try {
                for (String part : value.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }
}
