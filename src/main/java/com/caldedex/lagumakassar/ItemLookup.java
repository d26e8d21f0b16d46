/*
 * Reads an item's tags once, off the main thread: start runs lookUp on a new thread, and lookUp
 * opens the item's location with MediaMetadataRetriever and reads artist, album, year and genre.
 * answer posts either the result or an error message and code to the main looper. The volatile
 * stopped flag is the only state the two threads share. It is read just before the listener is
 * called, so a stop that comes after the answer was queued still silences it.
 */
package com.caldedex.lagumakassar;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads the tags of an item's track in the background and answers on the main thread. Once
 * stopped, a late answer is dropped.
 */
public class ItemLookup {
    /**
     * Both callbacks run on the main thread, and each run of lookUp posts one answer.
     */
    public interface LookupListener {
        void onResult(LookupResult result);

        void onError(String message, int errorCode);
    }

    /** The item's location can't be opened. */
    public static final int ERROR_SOURCE = -1;
    /** The tags can't be read. */
    public static final int ERROR_READ = -3;

    private final Context context;
    private final AudioItem item;
    private final LookupListener listener;
    /**
     * Bound to the main looper, so answers reach the listener on the UI thread whichever thread
     * posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by stop and read in the posted runnable; nothing resets it, so a stopped lookup
     * stays silent.
     */
    private volatile boolean stopped;

    public ItemLookup(Context context, AudioItem item, LookupListener listener) {
        // Keeping the application context means the background thread holds no reference to the
        // calling activity.
        this.context = context.getApplicationContext();
        this.item = item;
        this.listener = listener;
    }

    public void start() {
        new Thread("ItemLookup") {
            @Override
            public void run() {
                lookUp();
            }
        }.start();
    }

    /**
     * Doesn't interrupt the thread or the retriever: the read runs to its end and only its answer
     * is dropped.
     */
    public void stop() {
        stopped = true;
    }

    private void answer(final LookupResult result, final String message, final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked at delivery rather than in lookUp, so a stop between posting and
                // delivery still suppresses the callback.
                if (stopped) return;
                if (result != null) listener.onResult(result);
                else listener.onError(message, errorCode);
            }
        });
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, which is how TrackInfo represents it.
        return (value != null) ? value : "";
    }

    private void lookUp() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The inner catch reports a location that can't be opened as ERROR_SOURCE. Failures
            // while reading tags fall to the outer catch as ERROR_READ. String.valueOf turns a
            // null message into "null".
            try {
                retriever.setDataSource(context, Uri.parse(item.location));
            }
            catch (RuntimeException e) {
                answer(null, String.valueOf(e.getMessage()), ERROR_SOURCE);
                return;
            }
            answer(new LookupResult(new TrackInfo(
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE))), null, 0);
        }
        catch (RuntimeException e) {
            answer(null, String.valueOf(e.getMessage()), ERROR_READ);
        }
        finally {
            // release may throw itself; the exception is swallowed so it cannot escape after an
            // answer has been posted.
            try {
                retriever.release();
            }
            catch (Exception e) {
            }
        }
    }
}
