package com.obnenex.mcruanzinho;

final class Audio414427TrackDetailsCallback implements TrackDetailsCallback {
	final Audio414427 activity;
	final AudioItem item;
	
	Audio414427TrackDetailsCallback(Audio414427 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails artistAndTitle) {
		activity.removeDialog(3);
		Audio414427.access$5300(activity);
		activity.trackInfoTitle = item.title;
		if (artistAndTitle != null) {
			activity.trackInfoArtist = artistAndTitle.artist;
			activity.trackInfoAlbum = artistAndTitle.album;
			activity.trackInfoYear = artistAndTitle.year;
		} else {
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio414427.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio414427.access$5500(activity);
		activity.showDialog(2);
	}
}
