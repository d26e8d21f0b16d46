/*
 * Queues downloads on a single worker thread, so one runs at a time and the rest wait in order.
 * active holds every URI queued or running; cancelRequests holds URIs to stop, checked before
 * connecting and after every read. Each download writes to TO_PATH plus ".part" and renames that
 * file into place only after the whole body arrives. On any other outcome the part file is
 * deleted. Every broadcast carries the request's extras, and the service stops itself when no
 * download is active.
 */
package com.caldedex.lagumakassar;

import android.app.Service;
import android.content.Intent;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and reports each step as a local
 * broadcast that carries the extras the download was started with. CANCEL stops a queued or
 * running download of FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.caldedex.lagumakassar.FileDownloader.";
    private static final String EXTRA = "com.caldedex.lagumakassar.extra.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Both sets are concurrent because onStartCommand runs on the main thread and download runs on
     * the executor thread.
     */
    private final Set<String> active = ConcurrentHashMap.newKeySet();
    private final Set<String> cancelRequests = ConcurrentHashMap.newKeySet();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // For an active URI the cancel only sets a flag; the worker sends the CANCELLED answer
        // when it sees it.
        if ((PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // A download that is not queued or running here has nothing left to stop
            if (fromUri != null && active.contains(fromUri)) cancelRequests.add(fromUri);
            else answer(intent, "CANCELLED", null);
        }
        else if (fromUri != null && active.add(fromUri)) {
            // A null URI, or one already queued or running, makes active.add fail, and the start
            // is dropped without any broadcast.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Downloads already queued still run; no new ones are accepted.
        executor.shutdown();
        super.onDestroy();
    }

    private void answer(Intent request, String broadcast, String errorMessage) {
        Intent intent = new Intent(PREFIX + "broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null) intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        String result = "DOWNLOADED";
        String errorMessage = null;
        try {
            // A cancel that arrives while the download is still queued takes effect before any
            // connection or DOWNLOADING broadcast.
            if (cancelRequests.contains(fromUri)) throw new InterruptedException();
            answer(request, "DOWNLOADING", null);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any other code, even 206, is an error, with a message such as "HTTP 404 Not Found: "
            // followed by the URI.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type, lowercased and without parameters, is compared: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". Entries in the list must be lowercase to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            // This is -1 when the server sends no length; then soFar never equals total, and the
            // last chunk is reported only if the time condition holds.
            long total = connection.getContentLengthLong();
            long soFar = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (cancelRequests.contains(fromUri)) throw new InterruptedException();
                    out.write(buffer, 0, count);
                    soFar += count;
                    // The first chunk, the last one and at most four a second in between
                    if (soFar == count || soFar == total || System.nanoTime() - lastProgress >= 250000000L) {
                        lastProgress = System.nanoTime();
                        // The request is copied so the progress extras do not leak into the final
                        // answer, which is built from request.
                        Intent progress = new Intent(request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", soFar);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        answer(progress, "PROGRESS", null);
                    }
                }
            }
            // The streams are closed by this point, so the renamed file holds every byte written.
            if (!partFile.renameTo(new File(toPath))) throw new IOException("Unable to write " + toPath);
        }
        catch (InterruptedException e) {
            result = "CANCELLED";
        }
        catch (IOException | RuntimeException e) {
            result = "ERROR";
            // Some exceptions carry no message; toString at least gives the class name.
            errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
        }
        finally {
            if (connection != null) connection.disconnect();
        }
        // Partial output from a cancelled or failed download is removed; the call is harmless when
        // no part file was created.
        if (!"DOWNLOADED".equals(result)) partFile.delete();
        // Clearing the flag lets a later start of the same URI run. Removing the URI from active
        // before answering means a receiver can restart it at once.
        cancelRequests.remove(fromUri);
        active.remove(fromUri);
        answer(request, result, errorMessage);
        // An empty set means nothing is queued or running.
        if (active.isEmpty()) stopSelf();
    }
}
