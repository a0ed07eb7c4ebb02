/*
 * Fills the Audio262818 activity's track info fields for one item from the item's own title and
 * description, refreshes its streaming media, and opens dialog 2.
 */
package com.aldevo.penuh.cinta123;

final class Audio262930ShowTrackInfo implements
													Runnable
{
	final AudioItem item;
	final Audio262818 outer;
	
	Audio262930ShowTrackInfo(Audio262818 audio,AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	/**
	 * This is the same as the metadata path but with no metadata, so all fields except title and
	 * description are cleared before dialog 2 is shown.
	 */
	@Override
	public final void run() {
		// removeDialog dismisses dialog 3 and drops it, so the activity builds it anew next time
		// it is shown.
		outer.removeDialog( 3 );
		outer.clearTagInfo();
		outer.enableTrackInfo();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		// All fields are set before showDialog(2), which is where the activity's dialog callbacks
		// run, so the dialog sees this item's values.
		outer.updateStreamingMedia();
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
