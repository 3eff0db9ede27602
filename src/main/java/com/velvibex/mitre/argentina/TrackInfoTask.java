/*
 * Reads artist, album and year with a MediaMetadataRetriever on the background thread, then hands
 * the result to the callback on completion; any runtime or IO failure yields null instead. Only
 * the first source is used, and the retriever is released whatever happens.
 */
package com.velvibex.mitre.argentina;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file: an asset (AssetFileDescriptor), a web address or a file path
 * (String).
 */
public class TrackInfoTask extends InfoLoadTask<Object, TrackInfo>
{
    private final InfoCallback callback;

    public TrackInfoTask(InfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Object... sources)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try
        {
            if (sources[0] instanceof AssetFileDescriptor)
            {
                AssetFileDescriptor afd = (AssetFileDescriptor)sources[0];
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else
            {
                String source = (String)sources[0];
                // The check is case-sensitive: only lower-case http: and https: take the network
                // form, with empty headers; anything else is opened as a path.
                if (source.startsWith("http:") || source.startsWith("https:"))
                    retriever.setDataSource(source, new HashMap<String, String>());
                else
                    retriever.setDataSource(source);
            }

            TrackInfo info = new TrackInfo();
            // A tag the file lacks comes back as null, so each field may be null.
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        }
        catch (RuntimeException | IOException x)
        {
            return null;
        }
        finally
        {
            try
            {
                // A failure here is dropped so it does not replace the value already returned.
                retriever.release();
            }
            catch (Exception x)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
