/*
 * Receives the outcome of a RemoteTrackInfoTask for one AudioItem and passes it to the Audio262818
 * activity: stats go to showTrackInfo, and some error codes store the returned HTML.
 */
package com.aldevo.penuh.cinta123;

final class Audio262930ListenerStatsCallback implements
													RemoteTrackInfoTask.TrackCallback
{
	/**
	 * The item the request was made for, so onStats reports that item rather than whatever the
	 * activity holds later.
	 */
	final AudioItem item;
	final Audio262818 outer;
	
	Audio262930ListenerStatsCallback(Audio262818 audio,AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	/**
	 * Only codes -3 and -1 keep the HTML in the outer activity; every other code is ignored.
	 */
	@Override
	public final void onError(String html,int code) {
		switch( code ) {
			// -3 falls through to -1, so both store the HTML; any other code leaves lastErrorHtml
			// as it was.
			case -3:
			case -1:
			{
				outer.lastErrorHtml = html;
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Passes the item and its stats back to the outer activity.
	 */
	@Override
	public final void onStats(ListenerStats stats) {
		outer.showTrackInfo( item, stats );
	}
}
