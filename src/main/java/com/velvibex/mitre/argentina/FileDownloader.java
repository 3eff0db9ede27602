/*
 * Handles queued intents one at a time on a worker thread; a download request names a source URL,
 * a target path and options. A download that gets past the existing-file check broadcasts
 * DOWNLOADING, any PROGRESS, then one of DOWNLOADED, CANCELLED or ERROR. Cancel requests are
 * recorded on the main thread in a shared set that the worker checks before connecting and between
 * blocks.
 */
package com.velvibex.mitre.argentina;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URL into a file over HTTP, one request at a time. The file is written under a
 * ".part" name and renamed when complete, so a file at TO_PATH is always whole. A CANCEL action
 * for a URL stops its download at the next block, or before it starts when still queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.velvibex.mitre.argentina.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.velvibex.mitre.argentina.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.velvibex.mitre.argentina.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.velvibex.mitre.argentina.extra.AUTOPLAY";
    /**
     * Bytes between PROGRESS broadcasts; with 8192-byte reads that is one broadcast about every
     * eight full blocks.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Synchronized because onStartCommand adds to it on the main thread while onHandleIntent reads
     * and removes on the worker thread; entries are source URLs.
     */
    private final Set<String> cancelRequests = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel request is noted at once: the intent itself queues behind the download it
        // cancels.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequests.add(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By now the download this cancel targeted has been handled, so the mark is dropped
            // and a later request for the same URL downloads normally.
            cancelRequests.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        boolean overwrite = intent.getBooleanExtra("com.velvibex.mitre.argentina.extra.OVERWRITE", false);
        String acceptHeader = intent.getStringExtra("com.velvibex.mitre.argentina.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velvibex.mitre.argentina.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(toPath);

        // An existing file is reported as DOWNLOADED with no request made, unless OVERWRITE was
        // set.
        if (!overwrite && file.exists()) {
            broadcastDownloaded(fromUri, toPath, autoPlay);
            return;
        }

        // Sent before the cancel check, so a download cancelled while queued still broadcasts
        // DOWNLOADING and then CANCELLED.
        Intent downloading = newBroadcast("com.velvibex.mitre.argentina.FileDownloader.broadcast.DOWNLOADING", fromUri);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(downloading);

        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        // A download cancelled while still queued skips the connection and falls through to the
        // cancelled branch below.
        boolean cancelled = cancelRequests.contains(fromUri);

        try {
            if (!cancelled) {
                // A URL that is not HTTP or HTTPS fails this cast with a RuntimeException, which
                // the catch below reports as ERROR just like an IOException.
                connection = (HttpURLConnection) new URL(fromUri).openConnection();

                if (acceptHeader != null) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }

                int code = connection.getResponseCode();

                // Any status other than 200, such as 206 or 404, fails the download.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage()));
                }

                String contentType = connection.getContentType();

                // Only the media type before any parameters is compared: "audio/mpeg; charset=x"
                // is matched as "audio/mpeg", and the match is case-sensitive.
                if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                    throw new IOException(getString(R.string.download_unacceptable_type, contentType));
                }

                // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                long reported = 0;
                byte[] buffer = new byte[8192];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);

                try {
                    int count;

                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before writing, so the block read when the
                        // cancel is seen is dropped.
                        if (cancelRequests.contains(fromUri)) {
                            cancelled = true;
                            break;
                        }

                        out.write(buffer, 0, count);
                        done += count;

                        // E.g. after eight full 8192-byte reads done is 65536, a PROGRESS goes
                        // out, and the next waits until done reaches 131072.
                        if (done - reported >= PROGRESS_STEP) {
                            broadcastProgress(fromUri, done, total);
                            reported = done;
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }

                if (!cancelled) {
                    // A last PROGRESS with the final count, since the step rule skips a tail under
                    // 64 KiB.
                    broadcastProgress(fromUri, done, total);

                    // A failed rename goes to the catch as an error, which deletes the part file.
                    if (!part.renameTo(file)) {
                        throw new IOException(getString(R.string.download_write_error, toPath));
                    }
                }
            }

            if (cancelled) {
                // The partial file of a cancelled download is discarded; nothing is written to the
                // target path.
                part.delete();
                sendBroadcast(newBroadcast("com.velvibex.mitre.argentina.FileDownloader.broadcast.CANCELLED", fromUri));
            } else {
                broadcastDownloaded(fromUri, toPath, autoPlay);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            Intent error = newBroadcast("com.velvibex.mitre.argentina.FileDownloader.broadcast.ERROR", fromUri);
            // Exceptions without a message fall back to toString, so the extra is never null.
            error.putExtra("com.velvibex.mitre.argentina.extra.ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
            sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(String action, String fromUri) {
        Intent intent = new Intent(action);
        // setPackage keeps these broadcasts within this app; each carries FROM_URI so a receiver
        // can match it to its item.
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }

    private void broadcastProgress(String fromUri, long done, long total) {
        Intent intent = newBroadcast("com.velvibex.mitre.argentina.FileDownloader.broadcast.PROGRESS", fromUri);
        intent.putExtra("com.velvibex.mitre.argentina.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.velvibex.mitre.argentina.extra.TOTAL_BYTES", total);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = newBroadcast("com.velvibex.mitre.argentina.FileDownloader.broadcast.DOWNLOADED", fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }
}
