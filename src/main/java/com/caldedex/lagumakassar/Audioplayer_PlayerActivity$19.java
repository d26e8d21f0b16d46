package com.caldedex.lagumakassar;

import android.widget.Toast;

final class Audioplayer_PlayerActivity$19 implements Runnable {
   final Audioplayer_PlayerActivity this$0;

   Audioplayer_PlayerActivity$19(Audioplayer_PlayerActivity activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
