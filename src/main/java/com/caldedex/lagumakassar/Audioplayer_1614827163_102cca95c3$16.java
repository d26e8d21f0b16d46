package com.caldedex.lagumakassar;

final class
Audioplayer_1614827163_102cca95c3$16 implements ItemLookup.LookupListener
{
    final Audioplayer_1614827163_102cca95c3 player;
    final AudioItem item;

    Audioplayer_1614827163_102cca95c3$16(Audioplayer_1614827163_102cca95c3 player, AudioItem item)
    {
	this.player = player;
	this.item = item;
    }


    @Override
    public final void onResult(LookupResult result)
    {
	// Passes the result on together with the item this lookup was made for.
	Audioplayer_1614827163_102cca95c3.access$3300(player, item, result);
    }


    @Override
    public final void onError(String message, int errorCode)
    {
	// Only these error codes keep the message
	if (errorCode == -3
		|| errorCode == -1)
	{
	    player.lookupErrorMessage = message;
	}
    }
}
