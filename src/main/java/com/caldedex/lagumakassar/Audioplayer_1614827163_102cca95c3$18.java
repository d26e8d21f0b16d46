package com.caldedex.lagumakassar;

final class
Audioplayer_1614827163_102cca95c3$18 implements Runnable
{
    final Audioplayer_1614827163_102cca95c3 player;
    final AudioItem item;

    Audioplayer_1614827163_102cca95c3$18(Audioplayer_1614827163_102cca95c3 player, AudioItem item)
    {
	this.player = player;
	this.item = item;
    }


    @Override
    public final void run()
    {
	// This fallback fills the same fields as the track-info callback, but with empty values.
	player.removeDialog(3);

	Audioplayer_1614827163_102cca95c3.access$5300(player);
	// Here access$5500 is called before the fields are filled, unlike the track-info callback.
	Audioplayer_1614827163_102cca95c3.access$5500(player);

	player.infoTitle = item.title;

	player.infoArtist = "";
	player.infoAlbum = "";
	player.infoYear = "";

	player.infoComment = "";
	player.infoLocation = item.location;

	Audioplayer_1614827163_102cca95c3.access$5100(player);

	player.trackInfoLoaded = true;

	player.showDialog(2);
    }
}
