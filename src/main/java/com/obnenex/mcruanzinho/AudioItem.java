package com.obnenex.mcruanzinho;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its location, texts and kind.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track; the lower-case names are the codes of the screens' track-type arrays.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type of a code (any case); an unknown or empty code is decided by the url.
         */
        static TrackType parse(String code, String url) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return isNetworkUrl(url) ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String url;

    public String title;

    public String description;

    public String artist;

    public String album;

    public String year;

    public TrackType type;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                                           TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };


    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }


    static boolean isNetworkUrl(String url) {
        return url != null && url.matches("(?i)https?://.*");
    }


    public boolean isCacheable() {
        return type == TrackType.FILE && isNetworkUrl(url);
    }


    public boolean hasShareableUri() {
        return isNetworkUrl(url);
    }


    public boolean isAsset() {
        return type == TrackType.ASSET;
    }


    /**
     * The same track: url, title and type agree; never the empty placeholder.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && type == other.type
                && equal(url, other.url) && equal(title, other.title);
    }


    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.isSameAs(b);
    }


    /**
     * The shared placeholder for "not playing this playlist"; it matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }


    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
