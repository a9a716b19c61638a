package com.torvotor.torvotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, with Robolectric as its Android host (README): not in the default test run.
 * It does the host's part only; -Durl, -Dfile and -Did choose the download.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What androidx.startup does on a device.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        File file = new File(System.getProperty("file", "target/video.mp4")).getAbsoluteFile();
        Intent launch = new Intent(app, MainActivity.class)
                .putExtra("url", System.getProperty("url", "http://127.0.0.1:8000/index.m3u8"))
                .putExtra("filePath", file.getPath())
                .putExtra("videoSourceId", System.getProperty("id", "example"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TextView screen = (TextView) shadowOf(activity).getContentView();

        // The service intent that the activity sent, handed to the service as Android would.
        DownloadService service = Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        Thread download = service.getDownloadThread();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String shown = "";
        while (download.isAlive() || !looper.isIdle()) {
            if (looper.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            if (!screen.getText().toString().equals(shown)) {
                shown = screen.getText().toString();
                System.out.println(shown);
            }
        }
        System.out.println(file + ": " + file.length() + " bytes");
    }
}
