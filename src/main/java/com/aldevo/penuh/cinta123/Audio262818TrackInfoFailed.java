/*
 * Runnable that removes dialog 3 of Audio262818 and shows a long toast saying track info could not
 * be obtained.
 */
package com.aldevo.penuh.cinta123;

import android.widget.Toast;

final class Audio262818TrackInfoFailed implements Runnable
{
	final Audio262818 outer;

	Audio262818TrackInfoFailed(Audio262818 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
