package com.caldedex.lagumakassar;

import android.widget.Toast;

final class
Audioplayer_1614827163_102cca95c3$19 implements Runnable
{
    final Audioplayer_1614827163_102cca95c3 player;

    Audioplayer_1614827163_102cca95c3$19(Audioplayer_1614827163_102cca95c3 player)
    {
	this.player = player;
    }


    @Override
    public final void run()
    {
	// Dialog 3 is closed and no info dialog follows. Only the long toast is shown.
	player.removeDialog(3);

	Toast.makeText(player, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
