/*
 * Passes StreamInfoTask results for one AudioItem to an Audio414427: stats go to showTrackInfo,
 * and failures with code -3 or -1 keep their HTML in lastBadHtml.
 */
package com.obnenex.mcruanzinho;

final class Audio414427StreamInfoCallback implements StreamInfoTask.Callback {
	final Audio414427 activity;
	final AudioItem item;
	
	Audio414427StreamInfoCallback(Audio414427 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStats(ListenerStats stats) {
		activity.showTrackInfo(item, stats);
	}

	@Override
	public final void onFailure(String badHtml, int code) {
		// Other failure codes are dropped without any effect.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = badHtml;
		}
	}

}
