package com.velvibex.mitre.argentina;

/**
 * The index of cached audio files, keyed by the remote URI. "Order" is the saved playback position
 * of an item in ms.
 */
public interface CacheIndex {
    CacheItem getItem(String uri);

    String getDirectory();

    void setListener(CacheListener listener);

    void setOrder(String uri, int order);

    void setOrderAndState(String uri, int order, CacheItem.CacheState state);

    void setState(String uri, CacheItem.CacheState state);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isCached(String uri);

    int getOrder(String uri);

    CacheItem.CacheState getState(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String buildPath(String uri);

    interface CacheListener {
        void onStateChanged(String uri, CacheItem.CacheState state);
    }
}
