package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a playlist track as the phone's ringtone, notification sound or alarm sound. On its worker
 * thread it copies the track (an asset of the playlist's folder, or a remote file) into the shared
 * folder for that kind of sound, registers the copy with the media store as that kind of sound and
 * makes it the default sound of that type. The screens hear of the outcome through the local
 * broadcasts RINGTONE_SET and ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX
            = "com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker.SetRingtoneService";

    // Extras the screens put
    private static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";

    // Broadcasts the screens listen for
    private static final String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + ".ERROR";

    private static final String TAG = "SetRingtoneService";
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR, so any caught failure below still ends in an ERROR broadcast; the
        // screens always get exactly one answer.
        String result = BROADCAST_ERROR;
        try {
            File file = copy(item, folder, type);
            Uri uri = register(file, item.title, type);
            if (uri != null) {
                // Only reached after the media store has accepted the file, because the default
                // must point to a media store uri.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            } else {
                Log.w(TAG, "The media store did not take " + file);
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not copy " + item.uri, e);
        } catch (SecurityException e) {
            // Writing the settings or the media store was not allowed.
            Log.w(TAG, "Could not set " + item.uri, e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Copies the track into the shared folder of the sound type and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String name;
        if (item.isAsset()) {
            // Asset uris are relative to the playlist's folder.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            name = new File(item.uri).getName();
            in = getAssets().open(path);
        } else {
            name = Uri.parse(item.uri).getLastPathSegment();
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            in = connection.getInputStream();
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            dir.mkdirs();
            // A file of the same name is overwritten, because FileOutputStream truncates it.
            File file = new File(dir, name);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The output is closed before the input, and both are closed even when the copy
                // throws.
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    /** Adds the copy to the media store as a sound of the given type; null when not taken. */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
        // Exactly one of the three flags is true, so the sound appears only in the picker for its
        // own type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The audio MIME type of a file name's extension; audio/mpeg when the extension is unknown. */
    private static String mimeTypeOf(String name) {
        // Without a dot, lastIndexOf gives -1 and the whole name is taken as the extension.
        // "Song.MP3" gives "mp3"; lower case is needed because the lookup matches lower-case
        // extensions.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/mpeg";
    }
}
