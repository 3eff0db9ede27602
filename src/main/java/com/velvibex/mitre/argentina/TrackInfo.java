package com.velvibex.mitre.argentina;

/**
 * The tags read from an audio file.
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;
}
