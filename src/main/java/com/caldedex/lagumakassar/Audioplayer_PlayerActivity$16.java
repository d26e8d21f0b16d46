package com.caldedex.lagumakassar;

/**
 * Each listener is bound to one item. Lookup errors with other codes are ignored.
 */
final class Audioplayer_PlayerActivity$16 implements ItemLookup.LookupListener {
   final Audioplayer_PlayerActivity this$0;
   final AudioItem val$item;

   Audioplayer_PlayerActivity$16(Audioplayer_PlayerActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onResult(LookupResult result) {
      // The result is forwarded together with the item captured when the listener was created.
      Audioplayer_PlayerActivity.access$3300(this.this$0, this.val$item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message.
      if (code == -3 || code == -1) {
         this.this$0.lookupErrorMessage = message;
      }

   }
}
