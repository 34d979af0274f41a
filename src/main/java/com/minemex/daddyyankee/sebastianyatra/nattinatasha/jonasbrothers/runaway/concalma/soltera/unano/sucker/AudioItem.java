package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is called, and what kind of source it is.
 * The album, artist and year are filled in from the track's metadata when known.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source a track comes from. A remote playlist (.m3u, .pls) is not playable
     * itself; a playlist manager's expander resolves it into the tracks it lists.
     */
    public enum Source {
        /** a file bundled in the app's assets, relative to the playlist's folder */
        ASSET,
        /** a file on a server, which can also be downloaded to the cache */
        REMOTE_FILE,
        /** a live stream (radio), which has no end and cannot be downloaded */
        LIVE_STREAM,
        /** a remote playlist file, resolved into its tracks when the playlist is expanded */
        REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The source for a track type string of the resource arrays ("asset", "remote",
         * "stream" or "playlist"). A remote file whose name ends in .m3u, .m3u8 or .pls is a
         * remote playlist too.
         */
        public static Source fromType(String type, String file) {
            if ("asset".equals(type)) {
                return ASSET;
            }
            if ("stream".equals(type)) {
                return LIVE_STREAM;
            }
            // Asset and stream types win over a playlist extension; any other type with a playlist
            // extension is a remote playlist.
            if ("playlist".equals(type) || isPlaylistFile(file)) {
                return REMOTE_PLAYLIST;
            }
            return REMOTE_FILE;
        }

        static boolean isPlaylistFile(String file) {
            if (file == null) {
                return false;
            }
            String path = file.toLowerCase();
            // The query is cut off first: "list.M3U?x=1" is checked as "list.m3u".
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            return path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
        }
    }

    /**
     * Its fields are public, so a change to this shared item reaches every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The one shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both name the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // One null item and one non-null item are never the same.
        return a != null && a.isSameAs(b);
    }

    /** True when the other item is the same track: same source and same uri. */
    public boolean isSameAs(AudioItem other) {
        // The same uri under a different source is a different track.
        return other != null && source == other.source
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True when the track lives on a server, so its uri can be shared. */
    public boolean isRemote() {
        // Every non-asset source counts, live streams and remote playlists included.
        return source != Source.ASSET;
    }

    /** True when the track is a remote file that the cache can download. */
    public boolean isDownloadable() {
        return source == Source.REMOTE_FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Source must be set here; a null source throws.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Source is passed as null and set last, matching the order it was written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
