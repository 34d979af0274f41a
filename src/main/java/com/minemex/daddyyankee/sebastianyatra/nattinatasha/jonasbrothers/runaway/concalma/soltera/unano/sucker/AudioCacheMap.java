package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's records, keyed by track URI, holding at most a given number of tracks: when
 * a new track goes past that number, the least recently used one is dropped and its file deleted.
 * Downloaded files live in the app's media folder under the record's partial path (its file
 * name there). The map is shared with the helper services' threads, so every access locks it.
 */
public class AudioCacheMap {

    /** Told when a dropped record's file has been deleted, or could not be. */
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /** The shared empty map, never filled. */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order (true) makes get and put move an entry to the end, so the eldest entry is
        // the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With capacity 3, the fourth new record drops the eldest. With capacity 0, every
                // new record is dropped at once.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // The record leaves the map now; its file is deleted in the background afterwards.
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(final String fromUri, CacheItem item) {
        final String path = getMediaDir() + "/" + item.filename;
        // An empty file name or a missing file means there is nothing to delete, and the listener
        // is not told.
        if (item.filename.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // Read when deletion completes, so the listener current at that time is told.
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Creates the record on first use; callers hold the lock. A new record can push out the eldest
     * one.
     */
    private CacheItem track(String fromUri) {
        // In access order, this get also counts as a use.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** The app's media folder, where downloaded tracks are kept. */
    public String getMediaDir() {
        String name = AudioCacheMap.class.getName();
        return new File(Environment.getExternalStorageDirectory(),
                "Android/media/" + name.substring(0, name.lastIndexOf('.'))).getAbsolutePath();
    }

    /** A file name for the track, unique to its URI, made from the URI's last segment. */
    public String createPartialPath(String fromUri) {
        String last = Uri.parse(fromUri).getLastPathSegment();
        String name = last == null ? "" : last.replaceAll("[^A-Za-z0-9._-]", "_");
        // For a last segment "a b.mp3" the result is the hex hash of the URI, "_", then "a_b.mp3".
        // With no segment left after cleaning, it is the hex hash alone.
        return Integer.toHexString(fromUri.hashCode()) + (name.length() > 0 ? "_" + name : "");
    }

    public synchronized void setPartialPath(String fromUri, String partialPath) {
        track(fromUri).filename = partialPath;
    }

    public synchronized String getPartialPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An untracked URI gives an empty string, never null.
        return item != null ? item.filename : "";
    }

    /**
     * The full path of a tracked URI's file; a name that is no tracked URI is taken as a file
     * name in the media folder.
     */
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return getMediaDir() + "/" + (item != null ? item.filename : fromUri);
    }

    /**
     * containsKey does not count as a use, so this check leaves the order unchanged.
     */
    public synchronized boolean isTracked(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** True when the track's file is kept in the cache. */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Kept means the pinned flag; the state alone does not count.
        return item != null && item.pinned;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setFlag(String fromUri, boolean flag) {
        track(fromUri).pinned = flag;
    }

    public synchronized void setSize(String fromUri, int size) {
        track(fromUri).size = size;
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        synchronized (this) {
            track(fromUri).state = status;
        }
        // The listener is called after the lock is released.
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    /** Sets the state together with the position it was reached at. */
    public void setStatusAt(String fromUri, int location, CacheItem.CacheState status) {
        synchronized (this) {
            track(fromUri).location = location;
        }
        setStatus(fromUri, status);
    }

    /** Takes in every record of the other map; its records win over this map's. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Entries are copied under the other map's lock, then put under this one's, so the two
        // locks are never held together.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The CacheItem objects are shared, not copied. Each put can drop this map's
                // eldest records past its capacity.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Reads records written by writeTo into this map. */
    synchronized void readFrom(DataInputStream in) throws IOException {
        // The layout is a count, then per record: URI, file name, pinned, state name, size,
        // location. It must match writeTo.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String fromUri = in.readUTF();
            CacheItem item = new CacheItem();
            item.filename = in.readUTF();
            item.pinned = in.readBoolean();
            // An unknown state name throws IllegalArgumentException, which the loader and the
            // updater answer as ERROR.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.size = in.readInt();
            item.location = in.readInt();
            // Each put can drop the eldest record, so a file holding more records than the
            // capacity keeps only the last ones read.
            items.put(fromUri, item);
        }
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        // writeUTF rejects a string longer than 65535 encoded bytes with an exception, which
        // leaves the file incomplete.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeBoolean(item.pinned);
            out.writeUTF(item.state.name());
            out.writeInt(item.size);
            out.writeInt(item.location);
        }
    }
}
