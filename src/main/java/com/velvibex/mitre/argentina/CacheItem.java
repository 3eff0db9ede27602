package com.velvibex.mitre.argentina;

import android.content.Context;

/**
 * One entry of the cache index: the state of a remote file, its saved playback position in ms,
 * the local path and whether the download has completed.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public int position = -1;
    public String path = "";
    public boolean downloaded;

    public static CacheItem empty() {
        return EMPTY;
    }

    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        STREAMING(R.string.cache_state_streaming);

        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * The text shown for this state in the status line.
         */
        public String getDisplayName(Context context) {
            return context.getString(labelResId);
        }
    }
}
