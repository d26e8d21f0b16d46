package com.caldedex.lagumakassar;

final class Audioplayer_PlayerActivity$18 implements Runnable {
   final Audioplayer_PlayerActivity this$0;
   final AudioItem val$item;

   Audioplayer_PlayerActivity$18(Audioplayer_PlayerActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   /**
    * This gives the same fields as a null lookup result: only title and location filled.
    * access$5500 runs here before the fields are set, not after.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_PlayerActivity.access$5300(this.this$0);
      Audioplayer_PlayerActivity.access$5500(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoComment = "";
      this.this$0.infoLocation = this.val$item.location;
      Audioplayer_PlayerActivity.access$5100(this.this$0);
      this.this$0.trackInfoReady = true;
      this.this$0.showDialog(2);
   }
}
