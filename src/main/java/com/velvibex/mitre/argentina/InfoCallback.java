package com.velvibex.mitre.argentina;

/**
 * Receives the tags read by a TrackInfoTask, on the main thread.
 */
public interface InfoCallback
{
    /**
     * @param trackInfo The tags, or null when the file could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
