/*
 * Opens dialog 2 for an item that has no fetched details. It removes dialog 3, clears the pending
 * item and task, takes the title and description from the item, blanks the other fields and resets
 * the scroll to 0.
 */
package com.obnenex.mcruanzinho;

final class Audio414427TrackInfoWithoutDetails implements Runnable {
	final Audio414427 activity;
	final AudioItem item;
	
	Audio414427TrackInfoWithoutDetails(Audio414427 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.currentTask = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
