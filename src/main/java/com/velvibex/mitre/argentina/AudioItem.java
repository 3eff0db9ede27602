package com.velvibex.mitre.argentina;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a sound in the app's assets, a local file, a remote file (a podcast
 * episode) or a live stream. Passed between screens and services as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as the type arrays name it in lower case (e.g. "live_stream").
     * A podcast feed entry is expanded into its episodes, which are remote files.
     */
    public enum TrackType {
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type for a name from a type array. */
        public static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    /** The asset name, file path or URL of the sound. */
    public String source;
    public String artist;
    public String album;
    public String genre;
    public String year;
    /** The publication date as the feed wrote it; DateParser reads it. */
    public String pubDate;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType trackType;

    public AudioItem() {
    }

    public AudioItem(String source, String title, String description, TrackType trackType) {
        this.source = source;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        source = in.readString();
        artist = in.readString();
        album = in.readString();
        genre = in.readString();
        year = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        String type = in.readString();
        trackType = type != null ? TrackType.valueOf(type) : null;
    }

    /** An item with no source and no type; it is the same item as no other. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True when other plays the same sound under the same title. */
    public boolean isSameItem(AudioItem other) {
        return other != null && source != null && source.equals(other.source)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return trackType == TrackType.LOCAL_FILE;
    }

    /** True when the source is a web URL (a remote file or a live stream), which can be shared. */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE_FILE || trackType == TrackType.LIVE_STREAM;
    }

    /** True when the source is a remote file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(source);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(genre);
        dest.writeString(year);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeString(trackType != null ? trackType.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
