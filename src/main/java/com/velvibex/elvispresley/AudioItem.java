/*
 * An immutable track record that travels between the service and the screens inside intents, which
 * is why it is Parcelable. A track's identity is its uri alone: two items with the same uri count
 * as the same track whatever their titles. The type decides how AudioService opens the track and
 * whether the cache is consulted.
 */
package com.velvibex.elvispresley;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a bundled asset, a remote file, a live stream or a podcast feed. */
public class AudioItem implements Parcelable {

    /** The kind of a track; its names are the track-type strings of the resource arrays. */
    public enum Type {
        ASSET, URL, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its uri is null, so isSameTrack returns false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, null, Type.URL);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final String date;
    public final Type type;

    public AudioItem(String uri, String title, String description, String artist, String album,
                     String year, String date, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.date = date;
        this.type = type;
    }

    /** The item that stands for "no current item": no track matches it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, which can be stored in the cache. */
    public boolean isCacheable() {
        // Only URL items qualify, so live streams and podcasts are never cached.
        return type == Type.URL;
    }

    public boolean isLocal() {
        return type == Type.ASSET;
    }

    /** A remote file, whose uri is shared. */
    public boolean isUrl() {
        return type == Type.URL;
    }

    public boolean isSameTrack(AudioItem other) {
        // A null uri on this side gives false even when the other uri is also null, so two
        // uri-less items never match.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Accepts null for either argument: a null first item gives false instead of throwing.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the order of the constructor arguments that CREATOR reads
        // back.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        // type must not be null here, since name() is called on it; CREATOR restores it with
        // valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
