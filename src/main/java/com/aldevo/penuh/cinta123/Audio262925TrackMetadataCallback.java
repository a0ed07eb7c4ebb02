package com.aldevo.penuh.cinta123;

/**
 * Fills the track info from fetched metadata and shows the track info dialog after removing the
 * progress dialog. Null metadata leaves artist, album and year empty.
 */
final class Audio262925TrackMetadataCallback implements MetadataCallback
{
	final Audio262925 outer;
	final AudioItem item;
	Audio262925TrackMetadataCallback(Audio262925 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Save the artist, album, and year data
		outer.removeDialog(Audio262925.PROGRESS_DIALOG);
		outer.clearTagInfo();
		outer.trackInfoTitle = item.title;
		if (metadata != null)
		{
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateStreamingMedia();
		outer.showingTrackInfo = true;
		outer.enableTrackInfo();
		outer.showDialog(Audio262925.METADATA_DIALOG);
	}
}
