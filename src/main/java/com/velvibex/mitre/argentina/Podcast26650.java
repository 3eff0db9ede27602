/*
 * Fills in the per-screen values that the Podcast26651 base asks for: a screen name, a playlist
 * id, resource ids for the title, row layout and four track arrays, and two activity classes.
 * Playlist storage and every status query are forwarded to static methods of
 * Podcast26650_PlaylistManager. That makes the playlist shared by all instances of this screen.
 * The factory methods build helpers tied to this activity and, except for the error runnable, to
 * one item.
 */
package com.velvibex.mitre.argentina;

/**
 * Podcast track list. It is the Podcast26651 list with its own playlist manager, episode screen,
 * resources, files and track info helpers.
 */
public class Podcast26650 extends Podcast26651
{
    //---------------------------------------------------------------------------------------------
    // PER-SCREEN VALUES
    
    @Override
    protected String getScreenName()
    {
        return "Podcast26650";
    }
    
    @Override
    protected Class<?> getPlaylistManagerClass()
    {
        // Returns the class object, not an instance.
        return Podcast26650_PlaylistManager.class;
    }
    
    @Override
    protected Class<?> getEpisodeActivityClass()
    {
        return Podcast26650_Episode.class;
    }
    
    @Override
    protected String getPlaylistId()
    {
        // The id starts with the screen name before the slash.
        return "Podcast26650/podcast_playlist_680964_580972_26650";
    }
    
    @Override
    protected int getTitleResId()
    {
        return R.string.Podcast26650_activity_title;
    }
    
    @Override
    protected int getRowLayoutResId()
    {
        return R.layout.podcast_list_row_podcast26650;
    }
    
    @Override
    protected int getTrackFilesResId()
    {
        // All four track arrays use the same Podcast26650 prefix as the title and layout.
        return R.array.Podcast26650_track_files;
    }
    
    @Override
    protected int getTrackTitlesResId()
    {
        return R.array.Podcast26650_track_titles;
    }
    
    @Override
    protected int getTrackDescriptionsResId()
    {
        return R.array.Podcast26650_track_descriptions;
    }
    
    @Override
    protected int getTrackTypesResId()
    {
        return R.array.Podcast26650_track_types;
    }
    
    @Override
    protected Playlist getManagerPlaylist()
    {
        // Read from static state in the manager class, so it outlives this activity instance.
        return Podcast26650_PlaylistManager.getCurrentPlaylist();
    }
    
    @Override
    protected void setManagerPlaylist(Playlist playlist)
    {
        Podcast26650_PlaylistManager.setCurrentPlaylist(playlist);
    }
    
    @Override
    protected PlaylistStatus readManagerStatus()
    {
        // The status is read with this activity passed as the context.
        return Podcast26650_PlaylistManager.getStatus(this);
    }
    
    @Override
    protected boolean isManagerLoading()
    {
        return Podcast26650_PlaylistManager.isLoadingOrExpanding(this);
    }
    
    @Override
    protected boolean isManagerSaving()
    {
        // Calls the manager's isSavingOrExpanding check, so whatever it reports during expansion
        // also counts as saving here.
        return Podcast26650_PlaylistManager.isSavingOrExpanding(this);
    }
    
    @Override
    protected boolean isManagerExpanding()
    {
        return Podcast26650_PlaylistManager.isExpanding(this);
    }
    
    
    //---------------------------------------------------------------------------------------------
    // TRACK INFO HELPERS
    
    @Override
    protected MetadataFetchTask.StatusListener newStatusListener(AudioItem item)
    {
        // A new listener is built for each item, bound to both this activity and that item.
        return new Podcast26650StatusListener(this, item);
    }
    
    @Override
    protected InfoCallback newInfoCallback(AudioItem item)
    {
        return new Podcast26650InfoCallback(this, item);
    }
    
    @Override
    protected Runnable newFallbackRunnable(AudioItem item)
    {
        return new Podcast26650FallbackRunnable(this, item);
    }
    
    @Override
    protected Runnable newErrorRunnable()
    {
        // Takes no item, unlike the other three factories.
        return new Podcast26650ErrorRunnable(this);
    }
}
