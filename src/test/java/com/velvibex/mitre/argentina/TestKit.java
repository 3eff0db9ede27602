package com.velvibex.mitre.argentina;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/** What several tests share: their HTTP servers on 127.0.0.1, the test resources, the broadcasts sent. */
final class TestKit {
    /** The body of every .mp3 the audio server serves. */
    static final byte[] AUDIO = new byte[100 * 1024];

    private TestKit() {
    }

    /**
     * Serves AUDIO at every .mp3 path on a free port, 404 elsewhere. A request with a query gets
     * 16 KB, then the rest once release is counted down: a download that can be cancelled.
     */
    static HttpServer audioServer(CountDownLatch release) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().endsWith(".mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 16 * 1024);
                out.flush();
                if (exchange.getRequestURI().getQuery() != null) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 16 * 1024, AUDIO.length - 16 * 1024);
            } catch (Exception e) {
                // the client went away: a cancelled download
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Serves on 127.0.0.1:8765, the port the data's feed URLs name, the body that bodies gives for
     * a path (404 where it gives null). Waits while another run on this machine holds the port.
     */
    static HttpServer feedServer(Function<String, byte[]> bodies) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
                server.createContext("/", exchange -> {
                    byte[] body = bodies.apply(exchange.getRequestURI().getPath());
                    exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                    if (body != null) {
                        exchange.getResponseBody().write(body);
                    }
                    exchange.close();
                });
                server.start();
                return server;
            } catch (BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** A file of src/test/resources, e.g. "/podcast_feed.xml". */
    static byte[] resource(String name) {
        try (InputStream in = TestKit.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The last broadcast the app sent with that action, or null. */
    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
