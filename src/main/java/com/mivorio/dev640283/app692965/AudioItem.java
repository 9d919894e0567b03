/*
 * Describes one playlist track and carries it between components as a Parcelable. The TrackType
 * decides how a track is played: isAsset, isLocal and isRemote sort the four kinds, and parse
 * turns a configuration string into one. A single shared empty instance stands for no track.
 */
package com.mivorio.dev640283.app692965;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called, and what kind of source it is.
 */
public class AudioItem implements Parcelable {

    /** The kind of source a track comes from. */
    public enum TrackType {
        FILE, ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Maps an entry of a track_types array; anything unknown is a remote file. */
        public static TrackType parse(String type) {
            // Locale.US keeps the lowercasing independent of the device language. Example: " Live
            // " trims and lowers to "live" and gives LIVE_STREAM; null becomes "" and gives
            // REMOTE.
            String t = type == null ? "" : type.trim().toLowerCase(java.util.Locale.US);
            if (t.equals("file")) {
                return FILE;
            } else if (t.equals("asset")) {
                return ASSET;
            } else if (t.equals("stream") || t.equals("live")) {
                return LIVE_STREAM;
            }
            return REMOTE;
        }
    }

    /**
     * AudioService compares against this very instance to tell whether a track is loaded, so
     * empty() must keep returning it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // A live stream counts as remote as well, so this is true for two of the four types.
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    public boolean isLocal() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Identity is by uri alone; an item with a null uri matches nothing, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill uri, title and
            // description in the order they were written; the type is read last, after pubDate and
            // duration.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
