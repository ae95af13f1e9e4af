/*
 * Runs as an IntentService: onStartCommand sees each request on the main thread first and records
 * its URI, then onHandleIntent takes the requests one by one on the worker thread, and fetch does
 * the HTTP transfer. The queued and cancelled sets are the only state the two threads share. A
 * CANCEL only marks a URI, and the worker checks that mark before fetching and between reads.
 * Every outcome is a local broadcast that carries the request's extras, so a receiver can tell
 * which request it belongs to.
 */
package id.pritafen.lagudiananicoffline;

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
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. The file is written under TO_PATH + ".part" and renamed when complete, so no
 * partial file is kept. CANCEL is handled on the main thread as it arrives, so it stops a download
 * that is running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "id.pritafen.lagudiananicoffline.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus the outcome name, for example BROADCAST + "PROGRESS";
     * extra keys are built the same way from EXTRA.
     */
    private static final String BROADCAST = "id.pritafen.lagudiananicoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "id.pritafen.lagudiananicoffline.extra.";
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * URIs queued or being downloaded, and those of them asked to cancel.
     */
    private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Both sets are concurrent because the main thread adds to them in onStartCommand while the
     * worker reads and removes in onHandleIntent and fetch; they hold URIs, not requests.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is set here, before any command arrives, and every broadcast goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A URI that is neither queued nor downloading is reported cancelled at once.
                if (uri != null && queued.contains(uri)) {
                    // Only a URI already known as queued is marked; the worker clears the mark in
                    // its finally block once that request is done.
                    cancelled.add(uri);
                } else {
                    broadcast("CANCELLED", intent);
                }
            } else if (uri != null) {
                // The URI is recorded before super.onStartCommand queues the request, so a CANCEL
                // sent right after it finds the URI.
                queued.add(uri);
            }
        }
        // CANCEL is still queued, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL requests also reach the worker queue, and this line drops them there.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request that lacks either extra ends here with no broadcast.
        if (uri == null || toPath == null) {
            return;
        }
        final File file = new File(toPath);
        final File part = new File(toPath + ".part");
        try {
            // Tells a real transfer apart from an existing file that was kept, so the rename is
            // tried only after a transfer.
            boolean fetched = false;
            // A request cancelled while still queued skips DOWNLOADING and the transfer, and goes
            // straight to CANCELLED below.
            if (!cancelled.contains(uri)) {
                broadcast("DOWNLOADING", intent);
                // An existing file is kept unless OVERWRITE is set: only complete files get there.
                if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists()) {
                    fetch(intent, uri, part);
                    fetched = true;
                }
            }
            // Checked again because a cancel can arrive during the transfer, and fetch then
            // returns normally with a partial .part file.
            if (cancelled.contains(uri)) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if (fetched && !part.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Timeouts, HTTP errors, rejected types and write failures all arrive here; the
            // message falls back to toString() when the exception carries none.
            part.delete();
            final Intent error = new Intent(BROADCAST + "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcaster.sendBroadcast(error.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        } finally {
            // Both marks are cleared on every path, so a later request for the same URI starts
            // fresh.
            queued.remove(uri);
            cancelled.remove(uri);
        }
    }

    /**
     * Copies the response body to the file until done or cancelled. An HTTP error or a Content-Type
     * in UNACCEPTABLE_MIME_TYPES fails with an IOException.
     */
    private void fetch(Intent intent, String uri, File part) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // A connect or a read that stalls for 15 s throws SocketTimeoutException, which is an
            // IOException, so it ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Only 200 is accepted, so any other code,
            // including other 2xx codes, fails.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.replaceFirst(";.*$", "").trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            }
            // An unknown length (-1) becomes 0, and receivers get TOTAL_BYTES 0.
            final long total = Math.max(connection.getContentLength(), 0);
            // Creates the target folder if needed, since FileOutputStream does not create missing
            // parents.
            part.getParentFile().mkdirs();
            final byte[] buffer = new byte[16384];
            long done = 0;
            long lastReport = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                // The cancel mark is tested before each read, so a cancel stops the copy within
                // one buffer of 16384 bytes.
                for (int n; !cancelled.contains(uri) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk is always reported; after that,
                    // at most one report every 250 ms, plus the chunk that reaches total. E.g.
                    // with total 1000, the final read that brings done to 1000 is reported even 50
                    // ms after the last one. With total 0, done never equals it.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS || done == total) {
                        lastReport = now;
                        final Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progress.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
                    }
                }
            } finally {
                // Closing out first flushes the file before the input is released; both close even
                // when a write throws.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(String name, Intent request) {
        final Intent intent = new Intent(BROADCAST + name);
        // CATEGORY_DEFAULT is added, so a receiver's IntentFilter must list that category for the
        // broadcast to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent.putExtras(request));
    }
}
