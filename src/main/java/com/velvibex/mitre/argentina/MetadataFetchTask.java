package com.velvibex.mitre.argentina;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page (/7.html), whose body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate,
 * song title.
 */
public class MetadataFetchTask extends InfoLoadTask<String, StreamMetadata>
{
    /**
     * Receives the outcome of a MetadataFetchTask, on the main thread.
     */
    public interface StatusListener
    {
        /**
         * @param metadata The stream's status, or StreamMetadata.empty() when it could not be read.
         */
        void onMetadata(StreamMetadata metadata);

        /**
         * Called before onMetadata(StreamMetadata.empty()) when the status could not be read.
         * @param url The stream's address.
         * @param status BAD_HTML, IO_ERROR, BAD_URL or the HTTP response code of the page.
         */
        void onError(String url, int status);
    }

    public static final int BAD_HTML   = -1;        // The page is no status page: asking again won't help.
    public static final int IO_ERROR   = -2;        // The page could not be read this time.
    public static final int BAD_URL    = -3;        // The stream's address is no URL: asking again won't help.

    private final StatusListener listener;
    private String url;
    private int errorStatus;

    public MetadataFetchTask(StatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        url = urls[0];
        HttpURLConnection connection = null;

        try
        {
            URL page = new URL(new URL(url), "/7.html");
            connection = (HttpURLConnection)page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers give the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                errorStatus = responseCode;
                return null;
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
                body.write(buffer, 0, count);
            in.close();

            // The song title is last and may itself hold commas.
            String[] values = body.toString("ISO-8859-1").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (values.length < 7)
            {
                errorStatus = BAD_HTML;
                return null;
            }

            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.streamStatus = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            metadata.songTitle = values[6].trim();
            return metadata;
        }
        catch (NumberFormatException x)
        {
            errorStatus = BAD_HTML;
        }
        catch (MalformedURLException x)
        {
            errorStatus = BAD_URL;
        }
        catch (IOException x)
        {
            errorStatus = IO_ERROR;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        if (metadata == null)
        {
            listener.onError(url, errorStatus);
            metadata = StreamMetadata.empty();
        }

        listener.onMetadata(metadata);
    }
}
