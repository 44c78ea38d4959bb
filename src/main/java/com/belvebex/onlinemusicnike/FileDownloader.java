/*
 * Runs HTTP downloads as an IntentService, so requests queue on one worker thread. onHandleIntent
 * records which URI and timestamp is running, and download streams the body into a .part file,
 * then renames it to the target. Cancels skip the queue: onStartCommand stores each cancel's time
 * per URI in a concurrent map and closes the matching running connection. Every later check
 * compares a request's TIMESTAMP with that stored time. A cancel therefore covers requests for the
 * same URI stamped at or before it, but not later ones. Progress and outcome go back as local
 * broadcasts built from the request's own extras.
 */
package com.belvebex.onlinemusicnike;

import android.app.IntentService;
import android.content.Intent;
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

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports through the local
 * broadcasts "...FileDownloader.broadcast.DOWNLOADING / PROGRESS / DOWNLOADED / CANCELLED / ERROR",
 * each carrying the request's extras. The CANCEL action cancels the requests for FROM_URI made
 * before its TIMESTAMP, the running one included.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.belvebex.onlinemusicnike.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.belvebex.onlinemusicnike.FileDownloader.broadcast.";
    private static final String EXTRA = "com.belvebex.onlinemusicnike.extra.";
    /**
     * Limits PROGRESS broadcasts to one per 500 ms while data flows. One final PROGRESS is always
     * sent after a complete copy.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** The TIMESTAMP of the latest cancel, by URL. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * These three are written by the worker thread and read by onStartCommand on the main thread,
     * hence volatile.
     */
    private volatile String runningUri;
    private volatile long runningTimestamp;
    private volatile HttpURLConnection runningConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on the main thread, not queued behind the downloads. The running
     * download sees it after its next read; its connection is also closed, off the main thread, which
     * breaks off a stalled read on Android (the JVM's HttpURLConnection waits for the read instead).
     * A close that lands while the connection is still starting can fail the download with a
     * RuntimeException (the JVM's HttpURLConnection), which counts as the cancel too. The close and
     * the download's own close of its stream take turns (see download).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel without TIMESTAMP defaults to now, so it covers every request stamped up to
            // this moment.
            long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
            if (uri != null) {
                cancels.put(uri, timestamp);
                final HttpURLConnection connection = runningConnection;
                // Only the running download for this URI with a stamp at or before the cancel is
                // broken off. Queued ones just find the map entry when they check it.
                if (connection != null && uri.equals(runningUri) && runningTimestamp <= timestamp)
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Locks the same object as download's stream close and final
                            // disconnect, so those calls never overlap with this one.
                            synchronized (connection) {
                                connection.disconnect();
                            }
                        }
                    }).start();
            }
        }
        // The cancel intent is still queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        // Example: a cancel stamped 2000 cancels requests stamped 2000 or less, while one stamped
        // 2001 runs. A later cancel for the same URI overwrites the stored stamp.
        Long cancelled = cancels.get(uri);
        return cancelled != null && cancelled >= timestamp;
    }

    /**
     * Copies all of the request's extras into the broadcast, so receivers can tell which request
     * it is about. Byte counts are added only for PROGRESS, and the error text only when given.
     */
    private void broadcast(String name, Intent request, String errorMessage, long progress, long total) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        if ("PROGRESS".equals(name)) {
            intent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
            intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP gets 0, so any cancel ever recorded for its URI cancels it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        runningUri = uri;
        runningTimestamp = timestamp;
        try {
            download(intent, uri, timestamp);
        } finally {
            // runningTimestamp is left as it was. The null runningUri alone keeps onStartCommand
            // from matching a later cancel to this finished download.
            runningConnection = null;
            runningUri = null;
        }
    }

    private void download(Intent request, String uri, long timestamp) {
        // A request cancelled while it waited in the queue ends here, without opening a
        // connection.
        if (isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", request, null, 0, 0);
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE, an existing target counts as done. A target only ever appears through
        // the rename below, so it is treated as complete.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", request, null, 0, 0);
            return;
        }
        broadcast("DOWNLOADING", request, null, 0, 0);
        // the download goes to a part file, so that a file at TO_PATH is always complete
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // The connection is published only after it is configured, and the map is checked
            // again right after. A cancel that ran before this assignment found no connection to
            // close, so this check catches it.
            runningConnection = connection;
            if (isCancelled(uri, timestamp))
                throw new IOException("cancelled");
            // getResponseCode makes the connection. Any non-2xx status ends as ERROR; for example,
            // a 404 reports "HTTP 404 " followed by the server's message.
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                broadcast("ERROR", request, "HTTP " + code + " " + connection.getResponseMessage(), 0, 0);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> badTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Each entry is matched as a prefix of the lowercased type, so an entry only ever
            // matches if it is lowercase. For example, "text/" rejects "text/html; charset=UTF-8".
            if (type != null && badTypes != null)
                for (String badType : badTypes)
                    if (type.toLowerCase(Locale.US).startsWith(badType)) {
                        broadcast("ERROR", request, "Unacceptable content type " + type, 0, 0);
                        return;
                    }
            // getContentLength gives -1 when the length is unknown; that is clamped to 0, so
            // receivers then see TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 means the first chunk is always reported, since now minus 0 is far
            // past the interval.
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                // The map is checked before every read. A cancel therefore stops the copy within
                // one 16 KB buffer even if its disconnect has not taken effect.
                for (int n; !isCancelled(uri, timestamp) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
                        broadcast("PROGRESS", request, null, done, total);
                        reported = now;
                    }
                }
            } finally {
                // The output is closed first, so the part file is fully written before the rename.
                out.close();
                // not at once with the cancel's close: the JVM's HttpURLConnection could then hold
                // this close until it has drained the rest of the response
                synchronized (connection) {
                    in.close();
                }
            }
            // A cancel that ended the loop early looks the same as end of stream. It is checked
            // again here so a partial file is never renamed into place.
            if (isCancelled(uri, timestamp))
                throw new IOException("cancelled");
            broadcast("PROGRESS", request, null, done, total);
            // Any old target is removed first so the rename can take its place.
            target.delete();
            if (!part.renameTo(target))
                throw new IOException("Unable to write " + target);
            broadcast("DOWNLOADED", request, null, 0, 0);
        } catch (IOException | RuntimeException e) {
            // Every failure drops the partial data. The map then chooses between CANCELLED and
            // ERROR, so an exception caused by the cancel's disconnect reports as CANCELLED. For
            // exceptions without a message, toString supplies at least the class name.
            part.delete();
            if (isCancelled(uri, timestamp))
                broadcast("CANCELLED", request, null, 0, 0);
            else
                broadcast("ERROR", request, e.getMessage() != null ? e.getMessage() : e.toString(), 0, 0);
        } finally {
            // Runs on every path, including the early ERROR returns, under the same lock as the
            // other closes.
            if (connection != null)
                synchronized (connection) {
                    connection.disconnect();
                }
        }
    }
}
