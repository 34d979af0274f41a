package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist: its tracks in list order, the current track, and the play order that the
 * shuffle and repeat modes give. The id is the owning screen's class name; the folder is the asset
 * folder that asset tracks are relative to. PlaylistExpander builds playlists, PlaylistLoader
 * saves them to and reads them from a JSON file in the app's files.
 */
public class Playlist {

    /** Play the tracks in list order or in a shuffled order. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** What happens at the end of a track or of the list. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Whether an expandable playlist is refreshed on its own once its saved copy is stale. */
    public enum RefreshMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: the user asked for it, or the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String creator;
    public String description;
    public String image;
    public String url;
    public String rating;
    public String language;
    public String folder;
    public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    // item indexes in play order; list order until shuffle() is called
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at index (the cache's key for it), or null. */
    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The index of the current track in list order, -1 if there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The list index of the same track (same source and uri), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The list index of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order. The list order, and so the indexes, stay as they are. */
    public void shuffle() {
        Collections.shuffle(order);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /** Moves to the track before the current one in play order, wrapping at the start. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> play = playOrder();
        int pos = play.indexOf(currentIndex);
        currentIndex = play.get(pos <= 0 ? play.size() - 1 : pos - 1);
    }

    /**
     * Moves to the next track in play order. When a track ends (AUTOMATIC) with RepeatMode
     * ONE_TRACK the track stays; at the end of the list only ALL_TRACKS or a MANUAL move wraps to
     * the start. Returns false when the list ended and nothing is left to play.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> play = playOrder();
        int pos = play.indexOf(currentIndex) + 1;
        if (pos >= play.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            pos = 0;
        }
        currentIndex = play.get(pos);
        return true;
    }

    /** True when the other is the same logical playlist: the same id, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True when the other holds the same tracks in the same play order (e.g. it is this one). */
    public boolean isEquivalentTo(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size() || other.shuffleMode != shuffleMode) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)) || !order.get(i).equals(other.order.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the playlist of these resource arrays has an entry that must be resolved at run
     * time (a remote playlist), so the screen's playlist manager has to expand it.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            String file = i < files.length ? files[i] : null;
            if (AudioItem.Source.fromType(types[i], file) == AudioItem.Source.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen syncs the service's playlist with its own. Playlists keep no state
     * shared between instances, so there is nothing to check.
     */
    public static void checkState() {
    }

    /**
     * Builds a playlist. On a screen's side, from its resource arrays ({@link #PlaylistExpander(Context)},
     * withResources, assetPath, ownerClassName and the modes); on a playlist manager's side, from
     * the id and name of the playlist to expand ({@link #PlaylistExpander(String, String)}), whose
     * addTracks resolves each remote playlist entry into the tracks it lists. Expanding runs on
     * the manager's worker thread and can be cancelled from another thread.
     * <p>
     * A playlist built from resources is named after its asset folder, so the manager's expander,
     * which is handed only the id and the name, still finds the asset tracks.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;
        private static final int MAX_PLAYLIST_BYTES = 256 * 1024;

        public String assetPath;
        public String ownerClassName;
        public String name;
        public String title;
        public String creator;
        public String description;
        public String image;
        public String url;
        public String rating;
        public String language;
        public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean pending;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /** A screen's builder; its tracks come from withResources. */
        public PlaylistExpander(Context context) {
        }

        /** A manager's expander for the playlist with this id (its owner's class name) and name. */
        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
            this.pending = true;
        }

        /** Adds the tracks of the four resource arrays as they are, without resolving any. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Source.fromType(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, resolving each remote playlist entry (.m3u, .pls)
         * into the tracks it lists. Stops when cancelled; a remote playlist that cannot be read
         * makes build() return null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(at(trackTypes, i), files[i]);
                    if (source == AudioItem.Source.REMOTE_PLAYLIST) {
                        try {
                            resolve(files[i], at(titles, i), at(descriptions, i));
                        } catch (IOException e) {
                            if (!cancelled) {
                                e.printStackTrace();
                                failed = true;
                            }
                        }
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void resolve(String playlistUrl, String title, String description) throws IOException {
            URL base = new URL(playlistUrl);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            connection = conn;
            String text;
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + playlistUrl);
                }
                text = readText(conn.getInputStream());
            } finally {
                connection = null;
                conn.disconnect();
            }
            // a .pls begins with its "[playlist]" section; anything else is read as an .m3u
            List<AudioItem> tracks = text.trim().toLowerCase().startsWith("[playlist]")
                    ? parsePls(base, text, description) : parseM3u(base, text, description);
            for (AudioItem track : tracks) {
                if (track.title == null || "".equals(track.title)) {
                    track.title = title;
                }
                items.add(track);
            }
        }

        private String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (out.size() > MAX_PLAYLIST_BYTES) {
                        throw new IOException("playlist too large");
                    }
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        // An .m3u lists one uri a line; "#EXTINF:length,title" names the next one. A length of -1
        // marks a live stream.
        private static List<AudioItem> parseM3u(URL base, String text, String description)
                throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            String title = null;
            boolean live = false;
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                    live = length.trim().startsWith("-");
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(new AudioItem(new URL(base, line).toString(), title, description,
                            live ? AudioItem.Source.LIVE_STREAM : AudioItem.Source.REMOTE_FILE));
                    title = null;
                    live = false;
                }
            }
            return tracks;
        }

        // A .pls has FileN=, TitleN= and LengthN= keys; a length of -1 marks a live stream.
        private static List<AudioItem> parsePls(URL base, String text, String description)
                throws IOException {
            List<String> files = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            List<String> lengths = new ArrayList<String>();
            for (String line : text.split("\\r?\\n")) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase();
                String value = line.substring(eq + 1).trim();
                if (key.startsWith("file")) {
                    put(files, key.substring(4), value);
                } else if (key.startsWith("title")) {
                    put(titles, key.substring(5), value);
                } else if (key.startsWith("length")) {
                    put(lengths, key.substring(6), value);
                }
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i) == null) {
                    continue;
                }
                String length = at(lengths, i);
                boolean live = length != null && length.startsWith("-");
                tracks.add(new AudioItem(new URL(base, files.get(i)).toString(), at(titles, i),
                        description, live ? AudioItem.Source.LIVE_STREAM : AudioItem.Source.REMOTE_FILE));
            }
            return tracks;
        }

        private static void put(List<String> list, String number, String value) {
            int index;
            try {
                index = Integer.parseInt(number.trim()) - 1;
            } catch (NumberFormatException e) {
                return;
            }
            if (index < 0) {
                return;
            }
            while (list.size() <= index) {
                list.add(null);
            }
            list.set(index, value);
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        private static String at(List<String> list, int i) {
            return i < list.size() ? list.get(i) : null;
        }

        /** Stops an expansion under way (from any thread). */
        public void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True while the expander is made but addTracks has not begun. */
        public boolean isPending() {
            return pending && !cancelled;
        }

        /** True while addTracks runs. */
        public boolean isRunning() {
            return running;
        }

        /** The playlist; null when a remote playlist could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = ownerClassName;
            playlist.name = name != null ? name : assetPath;
            playlist.title = title != null ? title : playlist.name;
            playlist.folder = assetPath != null ? assetPath : playlist.name;
            playlist.creator = creator;
            playlist.description = description;
            playlist.image = image;
            playlist.url = url;
            playlist.rating = rating;
            playlist.language = language;
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files, or reads one back: open() reads the
     * file and its timestamp (the time it was saved), getPlaylist() then gives the playlist.
     * Setting action to CANCEL from another thread stops a read.
     */
    public static class PlaylistLoader {
        /** What the loader's owner asks of a loader at work. */
        public enum LoaderAction { CONTINUE, CANCEL }

        public volatile LoaderAction action = LoaderAction.CONTINUE;
        /** When the file read by open() was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean error;

        /** A loader that reads a file. */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; a file
         * that is not a saved playlist sets hasError().
         */
        public void open(Context context, String filename) throws IOException {
            reading = true;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.openFileInput(filename), "UTF-8"));
                StringBuilder text = new StringBuilder();
                try {
                    String line;
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                if (isCancelled()) {
                    return;
                }
                try {
                    json = new JSONObject(text.toString());
                    timestamp = json.getLong("timestamp");
                } catch (JSONException e) {
                    error = true;
                }
            } finally {
                reading = false;
            }
        }

        /** The playlist of the file read by open(), or null if it cannot be made. */
        public Playlist getPlaylist(Context context) {
            if (json == null || isCancelled()) {
                return null;
            }
            reading = true;
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), opt(t, "title"),
                            opt(t, "description"), AudioItem.Source.valueOf(t.getString("source")));
                    item.album = opt(t, "album");
                    item.artist = opt(t, "artist");
                    item.year = opt(t, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = opt(json, "id");
                p.name = opt(json, "name");
                p.title = opt(json, "title");
                p.creator = opt(json, "creator");
                p.description = opt(json, "description");
                p.image = opt(json, "image");
                p.url = opt(json, "url");
                p.rating = opt(json, "rating");
                p.language = opt(json, "language");
                p.folder = opt(json, "folder");
                p.refreshMode = RefreshMode.valueOf(json.optString("refreshMode", RefreshMode.AUTOMATIC.name()));
                playlist = p;
                return p;
            } catch (JSONException e) {
                error = true;
                return null;
            } catch (IllegalArgumentException e) {
                error = true;
                return null;
            } finally {
                reading = false;
            }
        }

        /** Writes the playlist, stamped with the current time, to the file. */
        public void save(Context context, String filename) throws IOException {
            writing = true;
            try {
                JSONObject out = new JSONObject();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.putOpt("title", item.title);
                    t.putOpt("description", item.description);
                    t.putOpt("album", item.album);
                    t.putOpt("artist", item.artist);
                    t.putOpt("year", item.year);
                    t.put("source", item.source.name());
                    tracks.put(t);
                }
                out.put("timestamp", System.currentTimeMillis());
                out.putOpt("id", playlist.id);
                out.putOpt("name", playlist.name);
                out.putOpt("title", playlist.title);
                out.putOpt("creator", playlist.creator);
                out.putOpt("description", playlist.description);
                out.putOpt("image", playlist.image);
                out.putOpt("url", playlist.url);
                out.putOpt("rating", playlist.rating);
                out.putOpt("language", playlist.language);
                out.putOpt("folder", playlist.folder);
                out.put("refreshMode", playlist.refreshMode.name());
                out.put("tracks", tracks);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            } finally {
                writing = false;
            }
        }

        private static String opt(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key, null);
        }

        public boolean isCancelled() {
            return action == LoaderAction.CANCEL;
        }

        public boolean hasError() {
            return error;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }
    }
}
