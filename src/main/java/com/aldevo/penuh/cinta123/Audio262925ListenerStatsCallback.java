/*
 * Track callback for Audio262925 that passes listener stats for its stored item to showTrackInfo;
 * errors only ever touch lastBadHtml.
 */
package com.aldevo.penuh.cinta123;

final class Audio262925ListenerStatsCallback implements TrackInfoTask.TrackCallback
{
	final Audio262925 outer;
	final AudioItem item;

	Audio262925ListenerStatsCallback(Audio262925 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStats(ListenerStats stats)
	{
		outer.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only these error codes keep the received text
		switch (code)
		{
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		// Other codes leave lastBadHtml unchanged, so any earlier value stays.
		default:
			break;
		}
	}
}
