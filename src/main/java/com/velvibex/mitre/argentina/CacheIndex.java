package com.velvibex.mitre.argentina;

/**
 * The index of cached audio files, keyed by the remote URI. An item's position is its saved playback
 * position in ms.
 */
public interface CacheIndex {
    CacheItem getItem(String uri);

    String getDirectory();

    void setListener(CacheListener listener);

    void setPosition(String uri, int position);

    void setPositionAndState(String uri, int position, CacheItem.CacheState state);

    void setState(String uri, CacheItem.CacheState state);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isCached(String uri);

    int getPosition(String uri);

    CacheItem.CacheState getState(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String buildPath(String uri);

    interface CacheListener {
        void onStateChanged(String uri, CacheItem.CacheState state);
    }
}
