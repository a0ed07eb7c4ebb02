/*
 * Runnable that removes dialog 3 of Audio262818 and clears its tags. It fills the track info from
 * the item's title and description, leaving artist, album, year and shoutcast empty, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.aldevo.penuh.cinta123;

final class Audio262818ShowTrackInfo implements Runnable
{
	final Audio262818 outer;
	final AudioItem item;
	Audio262818ShowTrackInfo(Audio262818 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Show information about the track
		outer.removeDialog(3);
		outer.clearTagInfo();
		outer.enableTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateStreamingMedia();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
