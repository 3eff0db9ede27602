/*
 * Configures Audio205078's player screen for one set of tracks by returning the resource ids,
 * storage names and playlist-manager hooks that the base class asks for. Titles, files,
 * descriptions and types come from four string arrays, and each list row uses its own layout. The
 * playlist is handled by Audio205073_PlaylistManager, named to the base class both as a class with
 * a prefix and through static cache and status calls. The four factory methods give the base class
 * helpers bound to this activity.
 */
package com.velvibex.mitre.argentina;

/**
 * This Activity implements an Audio player: Audio205078's screen over its own tracks, files and
 * PlaylistManager.
 */
public class Audio205073 extends Audio205078
{
    @Override
    protected int getTitleId()
    {
        return R.string.Audio205073_activity_title;
    }

    @Override
    protected int getTrackFilesId()
    {
        return R.array.Audio205073_track_files;
    }

    @Override
    protected int getTrackTitlesId()
    {
        return R.array.Audio205073_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId()
    {
        return R.array.Audio205073_track_descriptions;
    }

    @Override
    protected int getTrackTypesId()
    {
        return R.array.Audio205073_track_types;
    }

    @Override
    protected int getRowLayoutId()
    {
        return R.layout.audio_list_row_audio205073;
    }

    @Override
    protected String getPlaylistId()
    {
        return "Audio205073/playlist_680964_580972_205073";
    }

    @Override
    protected String getPlaylistFileName()
    {
        return "Audio205073_playlist.json";
    }

    @Override
    protected String getCacheFileName()
    {
        return "Audio205073_cache.dat";
    }

    /**
     * The class and the prefix below name the same manager; the static calls further down go to
     * that class directly.
     */
    @Override
    protected Class<?> getPlaylistManagerClass()
    {
        return Audio205073_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix()
    {
        return "com.velvibex.mitre.argentina.Audio205073.PlaylistManager.";
    }

    @Override
    protected Playlist getManagerPlaylist()
    {
        return Audio205073_PlaylistManager.getCachedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist)
    {
        Audio205073_PlaylistManager.setCachedPlaylist(playlist);
    }

    /**
     * The status read and the three busy checks all pass this activity as the Context.
     */
    @Override
    protected PlaylistStatus readManagerStatus()
    {
        return Audio205073_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerExpanding()
    {
        return Audio205073_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding()
    {
        return Audio205073_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding()
    {
        return Audio205073_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Each factory builds a new helper on every call, from this activity and, except the last, the
     * given item.
     */
    @Override
    protected MetadataFetchTask.StatusListener newMetadataListener(AudioItem item)
    {
        return new Audio205073_MetadataListener(this, item);
    }

    @Override
    protected InfoCallback newInfoCallback(AudioItem item)
    {
        return new Audio205073_InfoCallback(this, item);
    }

    @Override
    protected Runnable newShowTrackInfoTask(AudioItem item)
    {
        return new Audio205073_ShowTrackInfoTask(this, item);
    }

    @Override
    protected Runnable newUnableToGetInfoTask()
    {
        return new Audio205073_UnableToGetInfoTask(this);
    }
}
