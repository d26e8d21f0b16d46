package com.caldedex.lagumakassar;

final class Audioplayer_PlayerActivity$17 implements TrackInfoListener {
   final Audioplayer_PlayerActivity this$0;
   final AudioItem val$item;

   Audioplayer_PlayerActivity$17(Audioplayer_PlayerActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   /**
    * Every info field is assigned before trackInfoReady is set and before showDialog(2), so the
    * dialog reads a complete set. A null info gives empty strings, never nulls.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audioplayer_PlayerActivity.access$5300(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      if (info != null) {
         this.this$0.infoArtist = info.artist;
         this.this$0.infoAlbum = info.album;
         this.this$0.infoGenre = info.genre;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoGenre = "";
      }

      this.this$0.infoComment = "";
      this.this$0.infoLocation = this.val$item.location;
      Audioplayer_PlayerActivity.access$5100(this.this$0);
      this.this$0.trackInfoReady = true;
      Audioplayer_PlayerActivity.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
