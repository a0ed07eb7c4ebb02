/*
 * Metadata callback that removes dialog 3, fills Audio262818's track info fields from the fetched
 * tags and the stored item, and then shows dialog 2.
 */
package com.aldevo.penuh.cinta123;

final class Audio262818TrackMetadataCallback implements MetadataCallback
{
	final Audio262818 outer;
	final AudioItem item;
	Audio262818TrackMetadataCallback(Audio262818 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Save the artist, album, and year data
		outer.removeDialog(3);
		outer.clearTagInfo();
		outer.trackInfoTitle = item.title;
		// Null metadata sets artist, album and year to empty strings.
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
		// Shoutcast text is always empty on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateStreamingMedia();
		outer.showingTrackInfo = true;
		outer.enableTrackInfo();
		outer.showDialog(2);
	}
}
