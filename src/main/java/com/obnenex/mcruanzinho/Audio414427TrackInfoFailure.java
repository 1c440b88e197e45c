/*
 * Removes dialog 3 on the Audio414427 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.obnenex.mcruanzinho;

import android.widget.Toast;

final class Audio414427TrackInfoFailure implements Runnable {
	final Audio414427 activity;

	Audio414427TrackInfoFailure(Audio414427 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
