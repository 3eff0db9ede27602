package com.velvibex.mitre.argentina;

/**
 * The status of a live stream, as the stream server's status page (/7.html) reports it.
 */
public class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int streamStatus;                // 0 when the stream is offline.
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;                     // kbit/s.
    String songTitle = "";

    /**
     * The metadata that stands for "none"; callers compare against it by reference.
     */
    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    /**
     * @return The title of the song now playing, or "" (never null).
     */
    public String getSongTitle()
    {
        return songTitle;
    }
}
