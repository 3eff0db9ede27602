package com.velvibex.mitre.argentina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.velvibex.mitre.argentina.";
    private static final byte[] AUDIO = new byte[100 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 16 * 1024);
                out.flush();
                if (exchange.getRequestURI().getQuery() != null) {
                    await(release);
                }
                out.write(AUDIO, 16 * 1024, AUDIO.length - 16 * 1024);
            } catch (Exception e) {
                // the client went away: a cancelled download
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "CANCELLED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the next service the cache started, as the system would, until it broadcasts action. */
    private Intent runStarted(Class<? extends Service> serviceClass, String action) throws InterruptedException {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        waitFor(() -> last(action) != null);
        return last(action);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((PREFIX + "AudioCache.broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadWritesTheFileAndDeleteRemovesIt() throws Exception {
        String uri = url("/ok.mp3");
        assertTrue(cache.download(uri, false, true));
        Intent downloaded = runStarted(FileDownloader.class, "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        File file = new File(cache.getFilePath(uri));
        assertTrue(Files.readAllBytes(file.toPath()).length == AUDIO.length);
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(uri));

        assertTrue(cache.deleteCachedFile(uri));
        waitFor(() -> last("DELETED") != null);
        assertEquals(uri, last("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void failingDownloadBroadcastsErrorWithItsMessage() throws Exception {
        String uri = url("/missing.mp3");
        cache.download(uri, false, false);
        Intent error = runStarted(FileDownloader.class, "ERROR");
        assertEquals(uri, error.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getState(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelledDownloadStops() throws Exception {
        String uri = url("/ok.mp3?slow");
        cache.download(uri, false, false);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> cache.getState(uri) == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        release.countDown();
        waitFor(() -> last("CANCELLED") != null);

        assertEquals(uri, last("CANCELLED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getState(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void savedIndexLoadsBackTheSame() throws Exception {
        cache.requestCache("Test_cache.dat");
        assertEquals("Test_cache.dat", runStarted(AudioCacheLoader.class, "LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        cache.setOrderAndState("http://localhost/a.mp3", 1234, CacheItem.CacheState.PAUSED);
        cache.setPath("http://localhost/a.mp3", "/x/a.mp3");
        cache.setDownloaded("http://localhost/a.mp3", true);
        cache.setState("http://localhost/b.mp3", CacheItem.CacheState.QUEUED);

        cache.saveCache("Test_cache.dat");
        assertEquals("Test_cache.dat", runStarted(AudioCacheSaver.class, "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.requestCache("Test_cache.dat");
        broadcasts.clear();
        runStarted(AudioCacheLoader.class, "LOADED");
        assertEquals(1234, other.getOrder("http://localhost/a.mp3"));
        assertEquals(CacheItem.CacheState.PAUSED, other.getState("http://localhost/a.mp3"));
        assertEquals("/x/a.mp3", other.getFilePath("http://localhost/a.mp3"));
        assertTrue(other.isCached("http://localhost/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, other.getState("http://localhost/b.mp3"));
        assertFalse(other.isCached("http://localhost/b.mp3"));
    }
}
