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
		Audio414427.access$5300(activity);
		Audio414427.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio414427.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
