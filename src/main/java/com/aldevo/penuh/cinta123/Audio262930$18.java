package com.aldevo.penuh.cinta123;

final class Audio262930$18 implements
													Runnable
{
	final AudioItem item;
	final Audio262930 outer;
	
	Audio262930$18(Audio262930 audio,AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	/**
	 * This is the same as the metadata path but with no metadata, so all fields except title and
	 * description are cleared before dialog 2 is shown.
	 */
	@Override
	public final void run() {
		outer.removeDialog( 3 );
		Audio262930.access$5100( this.outer );
		Audio262930.access$5300( this.outer );
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		Audio262930.access$4900( this.outer );
		outer.showingTrackInfo = true;
		outer.showDialog( 2 );
	}
}
