/*
 * Drives DownloadService under Robolectric against a local HttpServer that serves HLS playlists
 * built in memory. Each test starts the service with startCommand and then waits in finish(). It
 * then checks the written file bytes, the status JSON and resume keys in the "torvotor_downloads"
 * preferences, broadcasts, the notification and the watchdog work state. The server can stall one
 * path halfway until release opens, or break one path once. Together these let the tests act
 * mid-transfer and force retries.
 */
package com.torvotor.torvotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private Application app;
    private HttpServer server;
    private File file;
    /**
     * Maps each request path to its body; an absent path gets a 404. The map is concurrent because
     * server threads read it while tests add and remove entries.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Every path the server received, in arrival order, so that tests can check what a resume or a
     * retry fetched. It is synchronized because handlers run on pool threads.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The path whose response stops halfway until release opens. */
    private volatile String blockPath;
    /** The path whose next response breaks off halfway, once. */
    private volatile String breakPath;
    /**
     * Opened once the stalled response has sent its first half, which tells the test the download
     * is mid-transfer.
     */
    private final CountDownLatch reached = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The service queues watchdog work, so WorkManager must be initialised before any start;
        // watchdogStates reads from this instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        file = new File(app.getCacheDir(), "video.mp4");
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool keeps a response stalled on release from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = served.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // breakPath is cleared first, so only the first request for that path breaks and its
            // retry gets the full body.
            if (path.equals(breakPath)) {
                breakPath = null;
                // Length 0 means a chunked body. Half is sent, for example 7 of the 14 bytes of
                // "segment-1-data", and the throw then ends the exchange so the client sees the
                // body stop short.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The full length was declared, so the client waits mid-body until release opens
                // or the 20 s bound passes.
                if (path.equals(blockPath)) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    reached.countDown();
                    release.await(20, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away, as on cancel.
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opening release first lets a handler still stalled mid-body finish instead of waiting
        // out its 20 s.
        release.countDown();
        server.stop(0);
    }

    /** Serves /v/index.m3u8 with an init segment and {@code count} segments of 4 s. */
    private String servePlaylist(int count) {
        // Segment and init URIs are relative, and they are served only under /v/, so the service
        // must resolve them against the playlist's directory. With count 2 the playlist reads:
        // header, map, two EXTINF entries and ENDLIST.
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        served.put("/v/init.mp4", bytes("init"));
        for (int i = 0; i < count; i++) {
            m3u8.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
            served.put("/v/seg" + i + ".ts", bytes("segment-" + i + "-data"));
        }
        served.put("/v/index.m3u8", bytes(m3u8 + "#EXT-X-ENDLIST\n"));
        return url("/v/index.m3u8");
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The expected file is these bodies concatenated in the given order.
     */
    private byte[] servedFile(String... names) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (String name : names) all.write(served.get("/v/" + name));
        return all.toByteArray();
    }

    private Intent startIntent(String url, String id) {
        return new Intent(app, DownloadService.class).setAction("torvotor.DOWNLOAD_START")
                .putExtra("url", url).putExtra("filePath", file.getPath())
                .putExtra("videoSourceId", id).putExtra("title", "Видео");
    }

    private ServiceController<DownloadService> start(String url, String id) {
        return Robolectric.buildService(DownloadService.class, startIntent(url, id)).create().startCommand(0, 1);
    }

    /**
     * Join first, then drain the main looper, so that anything the download thread posted runs
     * before the assertions.
     */
    private static void finish(DownloadService service) throws InterruptedException {
        service.getDownloadThread().join(30_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE);
    }

    /**
     * Filtering on videoSourceId keeps tests that start several ids apart.
     */
    private List<Intent> broadcasts(String action, String id) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction()) && id.equals(i.getStringExtra("videoSourceId")))
                .collect(Collectors.toList());
    }

    private List<WorkInfo.State> watchdogStates() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("torvotor_dl_watchdog").get()
                .stream().map(WorkInfo::getState).collect(Collectors.toList());
    }

    /**
     * A missing entry becomes "{}", whose getString throws, so the assertion fails. The action is
     * derived from the status, for example "cancelled" gives "torvotor.CANCELLED", and exactly one
     * such broadcast is required.
     */
    private void assertStatus(String id, String status) throws Exception {
        assertEquals(status, new JSONObject(prefs().getString(id, "{}")).getString("status"));
        assertEquals(1, broadcasts("torvotor." + status.toUpperCase(), id).size());
    }

    @Test
    public void downloadWritesInitThenSegmentsAndReportsDone() throws Exception {
        // seg1 arrives half-written once, so the file matches only if the retry rewrote that
        // segment whole.
        breakPath = "/v/seg1.ts"; // the retry must not append after the broken attempt's bytes
        DownloadService service = start(servePlaylist(3), "v1").get();
        finish(service);

        byte[] whole = servedFile("init.mp4", "seg0.ts", "seg1.ts", "seg2.ts");
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
        JSONObject status = new JSONObject(prefs().getString("v1", null));
        assertEquals("done", status.getString("status"));
        assertEquals(file.getPath(), status.getString("filePath"));
        assertEquals(whole.length, status.getLong("fileSize"));
        Intent done = broadcasts("torvotor.DONE", "v1").get(0);
        assertEquals(file.getPath(), done.getStringExtra("filePath"));
        assertEquals(whole.length, done.getLongExtra("fileSize", 0));
        // Done removes the resume index and the saved URL, cancels the watchdog, and ends the
        // foreground state and the service.
        assertFalse(prefs().contains("seg_v1"));
        assertFalse(prefs().contains("dl_url_v1"));
        assertEquals(List.of(WorkInfo.State.CANCELLED), watchdogStates());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void progressRisesToOneWithTheFileSizeSoFar() throws Exception {
        finish(start(servePlaylist(4), "p").get());

        List<Intent> progress = broadcasts("torvotor.PROGRESS", "p");
        // One broadcast per segment. Each must be strictly higher than the last, and the final one
        // must be exactly 1.0.
        assertEquals(4, progress.size());
        double last = 0;
        for (Intent p : progress) {
            assertTrue(p.getDoubleExtra("progress", 0) > last);
            last = p.getDoubleExtra("progress", 0);
        }
        assertEquals(1.0, last, 0.0);
        // The first report already counts the init segment, so init is written before segment 0.
        // The last report counts the whole file.
        assertEquals(servedFile("init.mp4", "seg0.ts").length, progress.get(0).getLongExtra("sizeBytes", 0));
        assertEquals(file.length(), progress.get(3).getLongExtra("sizeBytes", 0));
    }

    @Test
    public void resumeSkipsSavedSegmentsAndTheInitSegment() throws Exception {
        String playlist = servePlaylist(3);
        // Index 2 with a file already holding init, seg0 and seg1 means two segments are done.
        // Only the playlist and seg2 may be requested.
        prefs().edit().putInt("seg_r", 2).commit();
        Files.write(file.toPath(), servedFile("init.mp4", "seg0.ts", "seg1.ts"));

        finish(start(playlist, "r").get());

        assertArrayEquals(servedFile("init.mp4", "seg0.ts", "seg1.ts", "seg2.ts"), Files.readAllBytes(file.toPath()));
        assertEquals(List.of("/v/index.m3u8", "/v/seg2.ts"), requests);
        assertStatus("r", "done");
    }

    @Test
    public void cancelFromTheNotificationDeletesThePartialFile() throws Exception {
        String playlist = servePlaylist(2);
        // Stalling the second of two segments freezes progress after one, which is the 50% the
        // notification must show.
        blockPath = "/v/seg1.ts";
        ServiceController<DownloadService> controller = start(playlist, "c");
        assertTrue(reached.await(10, TimeUnit.SECONDS));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read under id 256. Its tap target is MainActivity, and its first
        // action is labelled "Отмена".
        Notification notification = shadowOf(nm).getNotification(256);
        assertEquals("Загрузка — 50%", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification.Action cancel = notification.actions[0];
        assertEquals("Отмена", cancel.title.toString());
        cancel.actionIntent.send();
        // Sending the action only records a service start, so the test hands that intent to the
        // running service itself, as startId 2.
        Intent tapped = shadowOf(app).getNextStartedService();
        assertEquals("torvotor.DOWNLOAD_CANCEL", tapped.getAction());
        controller.withIntent(tapped).startCommand(0, 2);
        finish(controller.get());

        // Cancel deletes the partial file, saves the "cancelled" status and drops the resume
        // index.
        assertFalse(file.exists());
        assertStatus("c", "cancelled");
        assertFalse(prefs().contains("seg_c"));
    }

    @Test
    public void failuresEndInStatusFailed() throws Exception {
        // A playlist that answers 404 and a playlist with no segments each end in "failed".
        finish(start(url("/missing.m3u8"), "f1").get());
        assertStatus("f1", "failed");

        served.put("/empty.m3u8", bytes("#EXTM3U\n#EXT-X-ENDLIST\n"));
        finish(start(url("/empty.m3u8"), "f2").get());
        assertStatus("f2", "failed");

        // Seven segments, the last missing: a new start resumes at it.
        String playlist = servePlaylist(7);
        byte[] last = served.remove("/v/seg6.ts");
        finish(start(playlist, "f3").get());
        assertStatus("f3", "failed");
        // Only run f3 asks for seg6, so three requests mean three attempts at one segment before
        // giving up. The six segments already written are kept as index 6.
        assertEquals(3, Collections.frequency(requests, "/v/seg6.ts"));
        assertEquals(6, prefs().getInt("seg_f3", 0));
        served.put("/v/seg6.ts", last);
        // Once seg6 is served again, the same id resumes and completes the file without refetching
        // earlier segments.
        finish(start(playlist, "f3").get());
        assertArrayEquals(servedFile("init.mp4", "seg0.ts", "seg1.ts", "seg2.ts", "seg3.ts", "seg4.ts", "seg5.ts",
                "seg6.ts"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void startWhileACancelledDownloadWindsDownIsIgnored() throws Exception {
        String playlist = servePlaylist(1);
        // With seg0 missing, the thread keeps retrying, which leaves time to cancel it mid-wait.
        served.remove("/v/seg0.ts");
        ServiceController<DownloadService> controller = start(playlist, "w");
        DownloadService service = controller.get();
        Thread first = service.getDownloadThread();
        // Polls up to about 10 s for the first seg0 request.
        for (int t = 0; t < 1000 && !requests.contains("/v/seg0.ts"); t++) Thread.sleep(10);
        Thread.sleep(500); // the thread now waits 2 s before its retry

        controller.withIntent(new Intent("torvotor.DOWNLOAD_CANCEL")).startCommand(0, 2);
        // A start arriving after the cancel, while the thread has not ended, must not replace that
        // thread; the run still ends "cancelled".
        controller.withIntent(startIntent(playlist, "w")).startCommand(0, 3);
        assertSame(first, service.getDownloadThread());
        finish(service);
        assertStatus("w", "cancelled");
    }

    @Test
    public void secondStartIsIgnoredAndStopClearsTheActiveDownload() throws Exception {
        String playlist = servePlaylist(1);
        // Stalling the playlist keeps the first download busy at its very start.
        blockPath = "/v/index.m3u8";
        ServiceController<DownloadService> controller = start(playlist, "s");
        DownloadService service = controller.get();
        Thread first = service.getDownloadThread();
        assertTrue(reached.await(10, TimeUnit.SECONDS));

        // A second start while one is active is dropped. It spawns no thread, saves no URL for its
        // id, and leaves exactly one queued watchdog.
        controller.withIntent(startIntent(playlist, "other")).startCommand(0, 2);
        assertSame(first, service.getDownloadThread());
        assertFalse(prefs().contains("dl_url_other"));
        assertEquals(List.of(WorkInfo.State.ENQUEUED), watchdogStates());

        // Stop clears the active download's saved URL, cancels the watchdog and stops the service,
        // even before the thread ends.
        controller.withIntent(new Intent("torvotor.DOWNLOAD_STOP")).startCommand(0, 3);
        assertFalse(prefs().contains("dl_url_s"));
        assertEquals(List.of(WorkInfo.State.CANCELLED), watchdogStates());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Release, then join, so the stalled thread ends before the next check.
        release.countDown();
        first.join(30_000);

        // A start without a url creates no download thread.
        Intent noUrl = startIntent(playlist, "n").putExtra("url", (String) null);
        assertNull(Robolectric.buildService(DownloadService.class, noUrl).create().startCommand(0, 1).get()
                .getDownloadThread());
    }
}
