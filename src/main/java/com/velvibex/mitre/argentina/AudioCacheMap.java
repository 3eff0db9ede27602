/*
 * Keeps per-URI download facts (state, playback position, file path, downloaded flag) in a HashMap
 * keyed by URI. Setters create an entry on first use through obtain, while getters never add one
 * and fall back to CacheItem.empty(). Only setState reports to the listener. writeToParcel and
 * CREATOR share one field order, which is also the file format AudioCacheSaver writes and
 * AudioCacheLoader reads.
 */
package com.velvibex.mitre.argentina;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory cache index. It is parcelled to AudioCacheSaver, which writes it to a file, and
 * comes back from AudioCacheLoader the same way. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheIndex, Parcelable {
    /**
     * AudioService uses this instance only to compute cache paths, which depend on the URI alone.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the existing entry or adds a fresh one, so a second set on the same URI changes the
     * same entry.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }

        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a stand-alone empty item; contains is the way to tell it from a
        // stored one.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return new File(AndromoApplication.getContext().getExternalFilesDir(null), "audio_cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String uri, int position) {
        obtain(uri).position = position;
    }

    @Override
    public void setPositionAndState(String uri, int position, CacheItem.CacheState state) {
        // Position is stored before setState so a listener that reads it back sees the new value.
        obtain(uri).position = position;
        setState(uri, state);
    }

    @Override
    public void setState(String uri, CacheItem.CacheState state) {
        obtain(uri).state = state;

        if (listener != null) {
            listener.onStateChanged(uri, state);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public int getPosition(String uri) {
        return getItem(uri).position;
    }

    @Override
    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).path;
    }

    /**
     * The URI's last path segment, prefixed with the URI's hash so that two feeds' "episode.mp3"
     * get different files.
     */
    @Override
    public String getFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String hash = Integer.toHexString(uri.hashCode());
        return (segment != null && segment.length() > 0) ? hash + "_" + segment : hash;
    }

    /**
     * Example: getDirectory() + "/" + the name from getFileName, under the audio_cache folder of
     * the app's external files directory.
     */
    @Override
    public String buildPath(String uri) {
        return new File(getDirectory(), getFileName(uri)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Format per entry: key, state name, position, path, downloaded as 1 or 0, after a leading
        // count.
        dest.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.position);
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();

            for (int i = 0; i < count; i++) {
                // obtain creates the entry for each key read, so a key repeated in the data
                // overwrites the earlier one.
                CacheItem item = map.obtain(source.readString());
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.position = source.readInt();
                item.path = source.readString();
                item.downloaded = source.readInt() != 0;
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
