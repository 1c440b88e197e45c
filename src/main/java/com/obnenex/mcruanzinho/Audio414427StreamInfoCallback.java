package com.obnenex.mcruanzinho;

final class Audio414427StreamInfoCallback implements StreamInfoTask.Callback {
	final Audio414427 activity;
	final AudioItem item;
	
	Audio414427StreamInfoCallback(Audio414427 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStats(ListenerStats si) {
		Audio414427.access$3300(activity, item, si);
	}

	@Override
	public final void onFailure(String badHtml, int responseCode) {
		if (responseCode == -3 || responseCode == -1) {
			activity.lastBadHtml = badHtml;
		}
	}

}
