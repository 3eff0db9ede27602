package com.velvibex.mitre.argentina;

/**
 * How an episode is played: streamed, or downloaded to the cache first. The names are the values
 * of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
