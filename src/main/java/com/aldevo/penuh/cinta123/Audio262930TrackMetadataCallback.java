/*
 * Turns the metadata read for one AudioItem into the Audio262818 activity's track info fields and
 * opens dialog 2. Title and description always come from the item, and only artist, album and year
 * come from the metadata.
 */
package com.aldevo.penuh.cinta123;

final class Audio262930TrackMetadataCallback implements
													MetadataCallback
{
	final AudioItem item;
	final Audio262818 outer;
	
	Audio262930TrackMetadataCallback(Audio262818 audio,AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 is shown. Null metadata clears artist, album and year so
	 * that values from an earlier track do not show.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.removeDialog( 3 );
		outer.clearTagInfo();
		outer.trackInfoTitle = item.title;
		// Values from a non-null TrackMetadata are copied as they are, so a null field in it is
		// stored as null rather than "".
		if( metadata != null ) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// There is never a Shoutcast value here, so it is always cleared.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.updateStreamingMedia();
		outer.showingTrackInfo = true;
		outer.enableTrackInfo();
		outer.showDialog( 2 );
	}
}
