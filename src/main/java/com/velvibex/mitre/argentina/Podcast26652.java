/*
 * Podcast26652 fills in the hooks of Podcast26651 for one screen. Most overrides return a
 * constant: the screen name, the classes of its playlist manager and episode screen, a playlist
 * id, and resource ids for its title, row layout and track arrays. The playlist and its loading,
 * saving and expanding state are read and written through static methods of
 * Podcast26652_PlaylistManager, which is passed this screen where a context is asked for. Each
 * call builds a new track info helper that holds this screen, so the helper's results land in this
 * screen's fields and dialogs.
 */
package com.velvibex.mitre.argentina;

/**
 * Podcast track list. It is the Podcast26651 list with its own playlist manager, episode screen,
 * resources, files and track info helpers.
 */
public class Podcast26652 extends Podcast26651
{
    //---------------------------------------------------------------------------------------------
    // PER-SCREEN VALUES
    
    @Override
    protected String getScreenName()
    {
        return "Podcast26652";
    }
    
    @Override
    protected Class<?> getPlaylistManagerClass()
    {
        return Podcast26652_PlaylistManager.class;
    }
    
    @Override
    protected Class<?> getEpisodeActivityClass()
    {
        return Podcast26652_Episode.class;
    }
    
    @Override
    protected String getPlaylistId()
    {
        // The part before the slash is the same as getScreenName().
        return "Podcast26652/podcast_playlist_680964_580972_26652";
    }
    
    @Override
    protected int getTitleResId()
    {
        return R.string.Podcast26652_activity_title;
    }
    
    @Override
    protected int getRowLayoutResId()
    {
        return R.layout.podcast_list_row_podcast26652;
    }
    
    @Override
    protected int getTrackFilesResId()
    {
        return R.array.Podcast26652_track_files;
    }
    
    @Override
    protected int getTrackTitlesResId()
    {
        return R.array.Podcast26652_track_titles;
    }
    
    @Override
    protected int getTrackDescriptionsResId()
    {
        return R.array.Podcast26652_track_descriptions;
    }
    
    @Override
    protected int getTrackTypesResId()
    {
        return R.array.Podcast26652_track_types;
    }
    
    @Override
    protected Playlist getManagerPlaylist()
    {
        // The playlist is kept through the manager's static methods, not in a field of this
        // screen.
        return Podcast26652_PlaylistManager.getPlaylist();
    }
    
    @Override
    protected void setManagerPlaylist(Playlist playlist)
    {
        Podcast26652_PlaylistManager.setPlaylist(playlist);
    }
    
    @Override
    protected PlaylistStatus readManagerStatus()
    {
        return Podcast26652_PlaylistManager.getStatus(this);
    }
    
    @Override
    protected boolean isManagerLoading()
    {
        return Podcast26652_PlaylistManager.isLoadingOrExpanding(this);
    }
    
    @Override
    protected boolean isManagerSaving()
    {
        return Podcast26652_PlaylistManager.isSavingOrExpanding(this);
    }
    
    @Override
    protected boolean isManagerExpanding()
    {
        return Podcast26652_PlaylistManager.isExpanding(this);
    }
    
    
    //---------------------------------------------------------------------------------------------
    // TRACK INFO HELPERS
    
    @Override
    protected MetadataFetchTask.StatusListener newStatusListener(AudioItem item)
    {
        // The listener holds both this screen and the item, so metadata that arrives later is
        // handed back with the item it was asked for.
        return new Podcast26652StatusListener(this, item);
    }
    
    @Override
    protected InfoCallback newInfoCallback(AudioItem item)
    {
        return new Podcast26652InfoCallback(this, item);
    }
    
    @Override
    protected Runnable newFallbackRunnable(AudioItem item)
    {
        return new Podcast26652FallbackRunnable(this, item);
    }
    
    @Override
    protected Runnable newErrorRunnable()
    {
        return new Podcast26652ErrorRunnable(this);
    }
}
