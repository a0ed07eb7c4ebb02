package com.aldevo.penuh.cinta123;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user track info could not be obtained.
 */
final class Audio262925TrackInfoFailed implements Runnable
{
	final Audio262925 outer;

	Audio262925TrackInfoFailed(Audio262925 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio262925.PROGRESS_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
