/*
 * Robolectric tests of AudioCacheService, with AppHost standing in for the system. Each test gets
 * a fresh host with external storage mounted, along with the cache instance the host owns. The
 * runStarted helper checks which service the cache started next, clears earlier broadcasts and
 * runs the host for up to five seconds until the cache's named broadcast appears, then returns
 * that broadcast. The tests cover a failed download, a delete that finishes after the service is
 * destroyed, and an index saved by one instance and loaded by another.
 */
package com.velvibex.mitre.argentina;

import static com.velvibex.mitre.argentina.AppHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The cache's error path and its index file. Download, cancel and delete are tried from the
 * episode screens (EpisodeTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Set before the host is built, since the host creates the services in its constructor.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
    }

    /** Runs the service the cache started next, which must be of that class, until the cache broadcasts action. */
    private Intent runStarted(Class<? extends Service> serviceClass, String action) {
        // Only peeks, so the intent is still queued for runUntil to hand to the service.
        assertEquals(serviceClass.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        // Without this, a broadcast left from an earlier step could end the wait at once.
        shadowOf(app).clearBroadcastIntents();
        assertTrue(host.runUntil(() -> TestKit.lastBroadcast(PREFIX + "AudioCache.broadcast." + action) != null, 5000));
        return TestKit.lastBroadcast(PREFIX + "AudioCache.broadcast." + action);
    }

    @Test
    public void failingDownloadBroadcastsErrorWithItsMessage() throws Exception {
        HttpServer server = TestKit.audioServer(null);
        try {
            String uri = TestKit.url(server, "/missing");
            cache.download(uri, false, false);
            Intent error = runStarted(FileDownloader.class, "ERROR");
            assertEquals(uri, error.getStringExtra(PREFIX + "extra.FROM_URI"));
            assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
            // After the error, the item's state is ERROR and no file is left at its cache path.
            assertEquals(CacheItem.CacheState.ERROR, cache.getState(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneStillReportsIt() throws Exception {
        File file = new File(app.getFilesDir(), "gone.mp3");
        assertTrue(file.createNewFile());
        cache.setPath("http://localhost/gone.mp3", file.getPath());
        cache.setDownloaded("http://localhost/gone.mp3", true);

        assertTrue(cache.deleteCachedFile("http://localhost/gone.mp3"));
        // The service is destroyed right after the delete is started, so the broadcast and the
        // removal must still follow.
        cache.onDestroy();
        assertTrue(host.runUntil(() -> TestKit.lastBroadcast(PREFIX + "AudioCache.broadcast.DELETED") != null, 5000));
        assertFalse(file.exists());
    }

    @Test
    public void savedIndexLoadsBackTheSame() throws Exception {
        cache.requestCache("Test_cache.dat");
        // Waits for LOADED, whose FILENAME extra names the file that was asked for.
        assertEquals("Test_cache.dat", runStarted(AudioCacheLoader.class, "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        cache.setPositionAndState("http://localhost/a.mp3", 1234, CacheItem.CacheState.PAUSED);
        cache.setPath("http://localhost/a.mp3", "/x/a.mp3");
        cache.setDownloaded("http://localhost/a.mp3", true);
        cache.setState("http://localhost/b.mp3", CacheItem.CacheState.QUEUED);

        cache.saveCache("Test_cache.dat");
        assertEquals("Test_cache.dat", runStarted(AudioCacheSaver.class, "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // Built outside the host, so it is a second instance that must read the values from the
        // saved file.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.requestCache("Test_cache.dat");
        runStarted(AudioCacheLoader.class, "LOADED");
        assertEquals(1234, other.getPosition("http://localhost/a.mp3"));
        assertEquals(CacheItem.CacheState.PAUSED, other.getState("http://localhost/a.mp3"));
        assertEquals("/x/a.mp3", other.getFilePath("http://localhost/a.mp3"));
        assertTrue(other.isCached("http://localhost/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, other.getState("http://localhost/b.mp3"));
        // b was only queued and never marked downloaded, so it is not cached.
        assertFalse(other.isCached("http://localhost/b.mp3"));
    }
}
