/*
 * Holds one playlist track's descriptive fields and its Type, and carries them between components
 * as a Parcelable. Type decides how a track is reached and what it allows: only URL tracks are
 * downloadable, URL and LIVE tracks have a shareable URI, and ASSET tracks come from the app's
 * assets. Identity checks compare type, uri and title only, ignoring the other tags.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist folder), a file path or a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, parsed from the lower-case names in the screens' track-type arrays.
     */
    public enum Type {
        ASSET, FILE, URL, LIVE, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static Type parse(String name) {
            // Surrounding spaces and case are ignored, so " Url " parses to URL; an unknown name
            // throws IllegalArgumentException from valueOf, and a null name throws
            // NullPointerException at trim.
            return Type.valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.FILE;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against a non-null never does, in either order,
        // because isSameTrack rejects a null argument.
        return a == null ? b == null : a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two null strings as equal, so two items from empty() are the
        // same track.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean hasShareableUri() {
        return type == Type.URL || type == Type.LIVE;
    }

    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR: uri, title, description, type
        // name, artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written; Type.valueOf needs the exact name that
            // writeToParcel stored.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
