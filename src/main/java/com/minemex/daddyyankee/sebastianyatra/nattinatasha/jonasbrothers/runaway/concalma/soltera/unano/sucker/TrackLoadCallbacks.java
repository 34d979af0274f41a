package com.minemex.daddyyankee.sebastianyatra.nattinatasha.jonasbrothers.runaway.concalma.soltera.unano.sucker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The stream-info task of a live stream: it reads the SHOUTcast statistics page /7.html of the
 * stream's server, whose body is "current listeners,status,peak,max,unique listeners,bitrate,
 * song title", and hands the {@link LoadResult} to its listener. When the page cannot be fetched
 * (-1) or cannot be read (-3) the listener gets the stream URL with the code and then the empty
 * result, so the screen still shows what it knows.
 */
public class TrackLoadCallbacks extends TrackInfoTask<String> {

    /** Receives the result of a {@link TrackLoadCallbacks} task, on its background thread. */
    public interface LoadListener {
        void onLoaded(LoadResult result);

        /**
         * Called before the empty result when the statistics of the stream at {@code text} could
         * not be had: {@code code} is -1 when the page cannot be fetched, -3 when it cannot be
         * read. Listeners that do not care keep this default, which ignores it.
         */
        default void onError(String text, int code) {
        }
    }

    /**
     * The codes onError receives; StatsLoadListener switches on these constants.
     */
    static final int ERROR_FETCH = -1;
    static final int ERROR_READ = -3;

    /**
     * Applies to connecting and to each read separately, so a slow page can take longer than 15 s
     * in all.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    // SHOUTcast servers answer a browser's agent with the page; a media player's gets the stream.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final LoadListener listener;

    public TrackLoadCallbacks(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        // Only the first URL is used; calling with none throws ArrayIndexOutOfBoundsException.
        String url = urls[0];
        String page;
        try {
            page = fetch(url);
        } catch (IOException e) {
            fail(url, ERROR_FETCH);
            return null;
        }
        // A fetched page that does not parse counts as unreadable (-3), not as a failed fetch.
        LoadResult result = parse(page);
        if (result == null) {
            fail(url, ERROR_READ);
        } else if (!isCancelled()) {
            listener.onLoaded(result);
        }
        return null;
    }

    /**
     * A cancelled task reports nothing, not even the empty result. Otherwise onError always comes
     * before the empty result.
     */
    private void fail(String url, int code) {
        if (!isCancelled()) {
            listener.onError(url, code);
            listener.onLoaded(LoadResult.empty());
        }
    }

    /** Fetches /7.html from the scheme, host and port of the stream URL. */
    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statistics = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statistics.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // An error status such as 404 throws here, so it gives code -1 rather than -3.
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the seven comma-separated values of the page's text, or null when it is not the
     * statistics page. The song title is the rest of the text, commas and all.
     */
    private static LoadResult parse(String page) {
        // Tags are stripped first, so "<html><body>7,1,20,100,5,128,Some Song</body></html>" gives
        // seven values with the title "Some Song". The limit of 7 keeps commas inside the title.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means this is not the statistics page, which gives code -3.
        if (values.length < 7) {
            return null;
        }
        try {
            return new LoadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            // Any of the first six values that is not an integer also gives code -3.
            return null;
        }
    }
}
