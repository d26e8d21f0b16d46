package com.caldedex.lagumakassar;

final class
Audioplayer_1614827163_102cca95c3$17 implements TrackInfoListener
{
    final Audioplayer_1614827163_102cca95c3 player;
    final AudioItem item;

    Audioplayer_1614827163_102cca95c3$17(Audioplayer_1614827163_102cca95c3 player, AudioItem item)
    {
	this.player = player;
	this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        player.removeDialog(3);

	Audioplayer_1614827163_102cca95c3.access$5300(player);

	player.infoTitle = item.title;

	// Without track info, artist, album and year become empty strings, never null.
	if (info != null)
	{
	    player.infoArtist = info.artist;
	    player.infoAlbum = info.album;
	    player.infoYear = info.year;
	}
	else
	{
	    player.infoArtist = "";
	    player.infoAlbum = "";
	    player.infoYear = "";
	}

	// The comment is always empty here. The title and location come from the item.
	player.infoComment = "";
	player.infoLocation = item.location;


	Audioplayer_1614827163_102cca95c3.access$5100(player);

	// Set before access$5500 and before dialog 2 is shown.
	player.trackInfoLoaded = true;

	Audioplayer_1614827163_102cca95c3.access$5500(player);

	player.showDialog(2);
    }
}
