/*
 * Posted when track info cannot be fetched: it closes dialog 3 on the Audio262818 activity and
 * tells the user with a long toast.
 */
package com.aldevo.penuh.cinta123;

import android.widget.Toast;

final class Audio262930TrackInfoFailed implements
													Runnable
{
	final Audio262818 outer;
	
	Audio262930TrackInfoFailed(Audio262818 audio) {
		this.outer = audio;
	}
	
	/**
	 * Track info could not be shown, so dialog 3 is removed and a long toast is shown in place of
	 * dialog 2.
	 */
	@Override
	public final void run() {
		outer.removeDialog( 3 );
		Toast.makeText( outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG ).show();
	}
}
