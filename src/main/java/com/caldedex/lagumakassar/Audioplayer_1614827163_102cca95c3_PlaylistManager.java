/*
 * An IntentService that loads, expands and saves one playlist, taking LOAD, EXPAND and SAVE
 * intents one at a time on its worker thread. Each step records its progress through setStatus,
 * which updates the status field and also writes it to SharedPreferences, so other components can
 * query it with the static readStatus helpers. Results reach listeners through
 * LocalBroadcastManager, and the playlist produced is kept in the static sharedPlaylist, which
 * later EXPAND and SAVE intents read. CANCEL is intercepted in onStartCommand on the main thread,
 * where it sets flags that the worker checks between steps.
 */
package com.caldedex.lagumakassar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614827163_102cca95c3_PlaylistManager extends IntentService {
   /**
    * Replaced when a load or expand result is broadcast, or through setSharedPlaylist. EXPAND and
    * SAVE read it as their input.
    */
   private static Playlist sharedPlaylist;
   /**
    * Last value passed to setStatus. Error and not-loaded broadcasts copy its name, and onDestroy
    * checks it.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
    * read them on the main thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Only ever set to true, in onStartCommand, so for the rest of this service instance every
    * later LOAD or EXPAND is treated as cancelled.
    */
   private volatile boolean cancelRequested;

   static Playlist getSharedPlaylist() {
      return sharedPlaylist;
   }

   /**
    * The prefix matches the action strings only; the extras use the shorter
    * "com.caldedex.lagumakassar.PlaylistManager." prefix.
    */
   public static String getActionPrefix() {
      return "com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.";
   }

   public Audioplayer_1614827163_102cca95c3_PlaylistManager() {
      super("Audioplayer_1614827163_102cca95c3_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   // A max age of 0 accepts the saved playlist whatever its age.
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.action.LOAD", null, context, Audioplayer_1614827163_102cca95c3_PlaylistManager.class);
      intent.putExtra("com.caldedex.lagumakassar.PlaylistManager.extra.FILENAME", fileName);
      // Sending 0 replaces the one-day default (86400000 ms) that onHandleIntent uses when this
      // extra is absent.
      intent.putExtra("com.caldedex.lagumakassar.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static void setSharedPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }

   /**
    * Reads the value that writeStatus stored, so callers need no running service instance. Returns
    * UNKNOWN when nothing has been stored yet.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // This file name and MODE_PRIVATE must match writeStatus.
      SharedPreferences preferences = wrapper.getSharedPreferences("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null && preferences.contains("STATUS")) {
         // Enum valueOf throws IllegalArgumentException if the stored string is not a constant
         // name.
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader that is writing during SAVING is left alone. Only a pending or running read is
      // marked cancelled.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
      // effect while an earlier intent is still being handled on the worker.
      if (intent != null && "com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelRequested = true;
         if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if (this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.caldedex.lagumakassar.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent, and 0 turns the age check off.
            long maxAgeMillis = intent.getLongExtra("com.caldedex.lagumakassar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist playlist = null;
            // A null or empty name skips the read and reports ERROR_LOADING.
            if (fileName != null && !"".equals(fileName)) {
               playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // A cancel overrides even a successful read. Status becomes CANCELLED_LOADING and
               // no loaded broadcast is sent.
               if (this.cancelRequested || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
                  return;
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            // A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and the
            // not-loaded broadcast carries that status so receivers can tell these apart.
            if (playlist != null) {
               this.broadcastPlaylistLoaded(playlist, fileName);
            } else {
               this.broadcastPlaylistNotLoaded(fileName);
            }
         } else if ("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Takes a local snapshot of the static playlist to use as the expansion source.
            Playlist source = sharedPlaylist;
            if (source != null) {
               String playlistId = source.id;
               // When an id extra is missing it falls back to 0, and Resources.getStringArray
               // throws NotFoundException for id 0.
               int filesResId = intent.getIntExtra("com.caldedex.lagumakassar.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.caldedex.lagumakassar.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.caldedex.lagumakassar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.caldedex.lagumakassar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.caldedex.lagumakassar.PlaylistManager.extra.FILENAME");
               // Only the empty name is excluded here. With a null name and the flag true,
               // savePlaylist later rejects the null and reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.caldedex.lagumakassar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expanded = null;
               if (this.cancelRequested) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
               } else if (source != null) {
                  Resources resources = this.getResources();
                  if (resources != null) {
                     this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                     if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Reads the volatile field once for the setup calls below.
                        Playlist.PlaylistExpander currentExpander = this.expander;
                        currentExpander.description = source.description;
                        currentExpander.author = source.author;
                        currentExpander.artwork = source.artwork;
                        currentExpander.genre = source.genre;
                        expanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancelled expander beats a built result, so nothing is published and the ids
               // are sent as an error.
               if (this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if (expanded != null) {
                  // Order matters: status EXPANDED, AudioService notified, then the broadcast
                  // replaces sharedPlaylist. The optional save afterwards moves status on to
                  // SAVING and then SAVED or ERROR_SAVING.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  this.broadcastPlaylistExpanded(expanded);
                  if (saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else if (!this.cancelRequested) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // There is no source playlist to expand, so no playlist id is available for the
               // error.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if ("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever sharedPlaylist holds. A null playlist or name ends in ERROR_SAVING.
            this.savePlaylist(sharedPlaylist, intent.getStringExtra("com.caldedex.lagumakassar.PlaylistManager.extra.FILENAME"));
         } else if ("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }

   }

   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            // Captured before the read, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            this.loader.read(this, fileName);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds the
               // limit, giving STALE and null. A timestamp in the future gives a negative age and
               // is also STALE. Passing 0 skips this check.
               if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.toPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            } else if (this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      boolean saved = false;
      if (playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         // The writer is kept in this.loader, and the SAVING status keeps onDestroy from marking
         // it cancelled mid-write.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null) {
            return;
         }

         try {
            this.loader.write(this, fileName);
            saved = true;
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      // Every way of failing ends here: null playlist, null or empty name, or an IOException from
      // write.
      if (!saved) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      }

   }

   /**
    * Keeps the field and the persisted copy in step so that readStatus in other components sees
    * each transition.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.writeStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // Updated before sending so that receivers calling getSharedPlaylist get the new
         // playlist.
         sharedPlaylist = playlist;
         intent.putExtra("com.caldedex.lagumakassar.PlaylistManager.extra.FILENAME", fileName);
         intent.putExtra("com.caldedex.lagumakassar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         this.broadcastManager.sendBroadcast(intent);
      }

   }

   private void broadcastPlaylistNotLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.caldedex.lagumakassar.PlaylistManager.extra.STATUS", this.status.name());
      intent.putExtra("com.caldedex.lagumakassar.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         sharedPlaylist = playlist;
         intent.putExtra("com.caldedex.lagumakassar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
         this.broadcastManager.sendBroadcast(intent);
      }

   }

   private void broadcastPlaylistSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.caldedex.lagumakassar.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Load and save errors carry the file name, while expand errors carry the playlist id. Each
    * extra is added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.caldedex.lagumakassar.PlaylistManager.extra.STATUS", this.status.name());
      if (fileName != null) {
         intent.putExtra("com.caldedex.lagumakassar.PlaylistManager.extra.FILENAME", fileName);
      }

      if (playlistId != null) {
         intent.putExtra("com.caldedex.lagumakassar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void writeStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.caldedex.lagumakassar.Audioplayer_1614827163_102cca95c3.PlaylistManager", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously before returning, so the status is persisted before the
            // following broadcast is sent.
            editor.commit();
         }
      }

   }
}
