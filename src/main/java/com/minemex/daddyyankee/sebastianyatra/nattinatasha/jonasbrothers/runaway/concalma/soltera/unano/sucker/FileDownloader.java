package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time on its own thread, sending the
 * ACCEPT_HEADER, keeping an existing file unless OVERWRITE, and refusing the MIME types in
 * UNACCEPTABLE_MIME_TYPES. The CANCEL action stops the download of FROM_URI that was asked for
 * before its TIMESTAMP. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each
 * with the extras of the request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...).
 */
public class FileDownloader extends Service {

    private static final String PREFIX =
            "com.exampleapps.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker";
    private static final String ACTION_CANCEL = PREFIX + ".FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + ".FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + ".extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = PREFIX + ".extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = PREFIX + ".extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + ".extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + ".extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    /** The time of the latest cancel of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private ExecutorService executor;
    private Handler handler;
    private int activeDownloads;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            if (activeDownloads == 0) {
                stopSelf();
            }
        } else {
            activeDownloads++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--activeDownloads == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(String name, Intent request, Intent extras) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        broadcast("ERROR", request, new Intent().putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void download(Intent request) {
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        if (isCancelled(request)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast("DOWNLOADED", request, null);
            return;
        }
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI))
                    .openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                broadcastError(request, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(request, getString(R.string.unacceptable_mime_type, mimeType));
                return;
            }
            long total = connection.getContentLength();
            broadcast("DOWNLOADING", request, null);

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        broadcast("PROGRESS", request, new Intent()
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled || isCancelled(request)) {
                part.delete();
                broadcast("CANCELLED", request, null);
                return;
            }
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
            broadcast("DOWNLOADED", request, null);
        } catch (IOException e) {
            part.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
