package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded tags (title, album, artist, year) of a track packed in the app's assets,
 * from its opened file descriptor, which it closes when done, and hands them to a
 * {@link MetadataTask.Callback}; missing tags come as null, as with {@link MetadataTask}.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataTask.Callback callback;

    public AssetMetadataTask(MetadataTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Four nulls, so a failed read still hands four nulls to the callback.
        String[] tags = new String[4];
        try {
            // The offset and length limit reading to this one asset inside the package file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            tags = MetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // The asset cannot be read: every tag stays null.
        } finally {
            // The retriever is released and the file closed whether or not reading succeeded.
            MetadataTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
        // A cancelled task calls nothing. Otherwise the callback runs on this background thread,
        // with tags in the order title, album, artist, year.
        if (!isCancelled()) {
            callback.onLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
        return null;
    }
}
