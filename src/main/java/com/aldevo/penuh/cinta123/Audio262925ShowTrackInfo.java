/*
 * Runnable that replaces Audio262925's progress dialog with the metadata dialog. The track info
 * gets the item's title and description, with artist, album, year and shoutcast empty.
 */
package com.aldevo.penuh.cinta123;

final class Audio262925ShowTrackInfo implements Runnable
{
	final Audio262925 outer;
	final AudioItem item;
	Audio262925ShowTrackInfo(Audio262925 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Show information about the track
		outer.removeDialog(Audio262925.PROGRESS_DIALOG);
		outer.clearTagInfo();
		outer.enableTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateStreamingMedia();
		// The flag is set before showDialog, so it is already true when the dialog opens.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio262925.METADATA_DIALOG);
	}
}
