/*
 * Receives track details for one AudioItem and fills the Audio414427's track-info fields from the
 * item and the details, then removes dialog 3 and shows dialog 2.
 */
package com.obnenex.mcruanzinho;

final class Audio414427TrackDetailsCallback implements TrackDetailsCallback {
	final Audio414427 activity;
	final AudioItem item;
	
	Audio414427TrackDetailsCallback(Audio414427 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null details leaves artist, album and year blank, and the Shoutcast field is cleared
		// in both cases.
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else {
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Resets the scroll position so the dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.currentTask = null;
		activity.showDialog(2);
	}
}
