/*
 * Runs DownloadWatchdogWorker through the test WorkManager, after setting up the
 * "torvotor_downloads" preferences the worker reads. Each test checks two things: whether a next
 * check is left queued, and whether DownloadService was started. The cases are nothing to restart,
 * a service that is still running, and a service that is gone and has its saved extras.
 */
package com.torvotor.torvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadWatchdogWorkerTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        prefs = app.getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE);
    }

    /** Runs the watchdog as WorkManager does and tells whether a next check is queued. */
    private boolean runWatchdogAndRequeued() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        // The test WorkManager runs the request as soon as it is enqueued, and getResult().get()
        // waits for that enqueue. A request still ENQUEUED afterwards is a delayed one that the
        // worker queued itself, since nothing here advances delays.
        wm.enqueueUniqueWork("torvotor_dl_watchdog", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.from(DownloadWatchdogWorker.class)).getResult().get();
        return wm.getWorkInfosForUniqueWork("torvotor_dl_watchdog").get().stream()
                .anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void nothingToRestartEndsTheWatch() throws Exception {
        // With no active download id, the watch ends.
        assertEquals(false, runWatchdogAndRequeued());

        prefs.edit().putString("active_download_id", "w").commit();
        // An id with no saved segment index also ends the watch.
        assertEquals(false, runWatchdogAndRequeued());

        // An id and a segment index without a saved URL and path are still not enough. The watch
        // ends and nothing is started.
        prefs.edit().putInt("seg_w", 5).commit();
        assertEquals(false, runWatchdogAndRequeued());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aliveServiceIsWatchedAgain() throws Exception {
        prefs.edit().putString("active_download_id", "w").putInt("seg_w", 5).commit();
        // Lists DownloadService among running services, so the worker sees it alive: it queues the
        // next check but starts nothing.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DownloadService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));

        assertEquals(true, runWatchdogAndRequeued());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deadServiceIsRestartedWithItsSavedExtras() throws Exception {
        // With no running service listed, the saved keys map onto the restart intent: dl_url_w to
        // url, dl_path_w to filePath, dl_title_w to title, and the active id to videoSourceId.
        prefs.edit().putString("active_download_id", "w").putInt("seg_w", 5)
                .putString("dl_url_w", "http://127.0.0.1/v.m3u8").putString("dl_path_w", "/data/v.mp4")
                .putString("dl_title_w", "Видео").commit();

        assertEquals(true, runWatchdogAndRequeued());
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), restart.getComponent().getClassName());
        assertEquals("torvotor.DOWNLOAD_START", restart.getAction());
        assertEquals("w", restart.getStringExtra("videoSourceId"));
        assertEquals("http://127.0.0.1/v.m3u8", restart.getStringExtra("url"));
        assertEquals("/data/v.mp4", restart.getStringExtra("filePath"));
        assertEquals("Видео", restart.getStringExtra("title"));
    }
}
