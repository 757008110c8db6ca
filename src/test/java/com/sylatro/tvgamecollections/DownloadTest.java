/*
 * Drives the hall's download path against a local HTTP server. The hall asks for a download, the
 * test runs the DownloadService the hall started, and then it checks the Unity messages that come
 * back along with what the hall reports about the URL. Setup serves a 100,000-byte file at once
 * and a slow file that trickles out in blocks, so a cancel can land mid-transfer. After each test
 * the server stops, the hall's dongle disconnects and FileDownloaderManager.downloadList is
 * cleared, so each test starts with an empty list.
 */
package com.sylatro.tvgamecollections;

import static com.sylatro.TestSupport.unity;
import static com.sylatro.TestSupport.waitFor;
import static com.sylatro.TestSupport.waitForUnity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final byte[] GAME = new byte[100_000];
    private HttpServer server;
    private String base;
    private GameActivity hall;

    @Before
    public void start() throws IOException {
        Arrays.fill(GAME, (byte) 7);
        // Port 0 lets the system pick a free port; base reads it back so every URL points at this
        // run's server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, GAME.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(GAME);
            }
        });
        server.createContext("/slow.apk", exchange -> {
            // The declared length is 100 × 8192 = 819,200 bytes, so one block is exactly one
            // percent (8192 × 100 / 819200 = 1).
            exchange.sendResponseHeaders(200, 100 * 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[8192]);
                    out.flush();
                    // The 30 ms pause per block stretches the transfer to about three seconds,
                    // leaving the cancel test time to act.
                    Thread.sleep(30);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        hall = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop(0);
        hall.GetDongle().Disconnect_Device();
        FileDownloaderManager.downloadList.clear();
    }

    /** Does Android's part: starts the service the hall asked for. */
    private void runStartedService() {
        // Robolectric only records the service start; the test takes that intent and runs the
        // service itself.
        Intent intent = shadowOf(hall).getNextStartedService();
        assertNotNull(intent);
        // startCommand reaches onStartCommand with flags 0 and startId 1, which starts the
        // download thread.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadReportsProgressAndResult() {
        String url = base + "/game.apk";
        assertTrue(hall.needDownload("com.game", 1, url, GAME.length));
        assertTrue(hall.downloadFile(url));
        assertTrue(hall.isFileDownloading(url));
        runStartedService();
        File file = new File(DownloadService.downloadPath, "game.apk");
        // A success carries "1;url;path", where the path is downloadPath plus the URL's last
        // segment, as DownloadService saves it.
        waitForUnity("GameBackend.DownloadResultFromBackend: 1;" + url + ";" + file.getAbsolutePath());
        // The content length is known, so the last chunk gives 100000 × 100 / 100000 = 100.
        assertTrue(unity().contains("GameBackend.DownloadProgressFromBackend: " + url + ";100"));
        assertFalse(hall.isFileDownloading(url));
        assertFalse(hall.needDownload("com.game", 1, url, GAME.length));
        // Only the size differs between these two calls: GAME.length needs no download, while
        // GAME.length + 1 does.
        assertTrue(hall.needDownload("com.game", 1, url, GAME.length + 1));
    }

    @Test
    public void missingFileFailsAndFreesTheUrl() {
        // No context serves this path, so the server answers 404 and DownloadService reports a
        // failure.
        String url = base + "/missing.apk";
        hall.downloadFile(url);
        runStartedService();
        waitForUnity("GameBackend.DownloadResultFromBackend: 0;" + url + ";");
        assertFalse(hall.isFileDownloading(url));
        // The failed URL is no longer in flight, so asking again starts a new service.
        assertTrue(hall.downloadFile(url));
        assertNotNull(shadowOf(hall).getNextStartedService());
    }

    @Test
    public void urlInFlightStartsNoSecondDownload() {
        String url = base + "/game.apk";
        hall.downloadFile(url);
        assertNotNull(shadowOf(hall).getNextStartedService());
        hall.downloadFile(url);
        // The first service was never run, so its URL is still in flight and the second request
        // starts nothing.
        assertNull(shadowOf(hall).getNextStartedService());
    }

    @Test
    public void cancelStopsAndRemovesThePartialFile() throws IOException {
        String url = base + "/slow.apk";
        hall.downloadFile(url);
        runStartedService();
        // Waiting for the 1 percent report makes sure the cancel arrives while bytes are still
        // flowing.
        waitFor(() -> unity().contains("GameBackend.DownloadProgressFromBackend: " + url + ";1"));
        hall.cancelDownLoad();
        waitForUnity("GameBackend.DownloadResultFromBackend: 0;" + url + ";");
        assertFalse(new File(DownloadService.downloadPath, "slow.apk").exists());
        // The service clears the flag after a cancel, so the next download is not stopped by it.
        assertFalse(DownloadService.isCancel);
        assertFalse(hall.isFileDownloading(url));
    }

    @Test
    public void cancelWithNothingDownloadingSparesTheNextDownload() throws IOException {
        // Nothing is downloading yet; onStartCommand clears isCancel on each start, so the
        // download below runs to the end.
        hall.cancelDownLoad();
        String url = base + "/game.apk";
        hall.downloadFile(url);
        runStartedService();
        File file = new File(DownloadService.downloadPath, "game.apk");
        waitForUnity("GameBackend.DownloadResultFromBackend: 1;" + url + ";" + file.getAbsolutePath());
        // The whole file must match byte for byte, not just exist.
        assertArrayEquals(GAME, Files.readAllBytes(file.toPath()));
    }
}
