package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags (title, album, artist, year) of a track from its URL or file path with
 * MediaMetadataRetriever and hands them to its {@link Callback}. A tag the track lacks, or every
 * tag when the source cannot be read, comes as null; the screens then fall back to the item's own
 * name and leave the other rows out.
 */
public class MetadataTask extends TrackInfoTask<String> {

    /** Receives the tags of a metadata task, on its background thread. */
    public interface Callback {
        void onLoaded(String title, String album, String artist, String year);
    }

    private final Callback callback;

    public MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String[] tags = new String[4];
        try {
            retriever.setDataSource(urls[0]);
            tags = readTags(retriever);
        } catch (RuntimeException e) {
            // The source cannot be read: every tag stays null.
        } finally {
            release(retriever);
        }
        if (!isCancelled()) {
            callback.onLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
        return null;
    }

    /** Title, album, artist and year of the retriever's source, each null when missing. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
