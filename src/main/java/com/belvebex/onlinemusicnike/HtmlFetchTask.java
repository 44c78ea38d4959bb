/*
 * Fetches and parses a SHOUTcast v1 status page in the background through TrackInfoTask.
 * doInBackground derives the status URL from the stream URL and reads the whole body. parse then
 * turns its seven comma-separated fields into a LoadResult. Any network, HTTP or format problem
 * gives null.
 */
package com.belvebex.onlinemusicnike;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's SHOUTcast v1 status page (&lt;scheme&gt;://&lt;host&gt;:&lt;port&gt;/7.html); null on failure. */
public class HtmlFetchTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 5000;

    public HtmlFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), port, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 serves the status page only to browsers, the stream to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The whole body is buffered in memory and decoded as UTF-8.
            return parse(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a 7.html page: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE inside the tags; the title may hold commas. Null if malformed.
     */
    static LoadResult parse(String html) {
        // Strips every tag, trims, then splits at most at the first six commas so a title
        // containing commas stays whole. For example, "<body>5,1,9,100,7,128,A, B</body>" gives
        // six numbers and the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            // STREAMSTATUS goes into online, where non-zero means the stream is up.
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
