/*
 * Launches MainActivity with download extras and expects a DOWNLOAD_START intent for
 * DownloadService carrying the same url, filePath, videoSourceId and title. It then sends a DONE
 * broadcast and checks the text the receiver puts on screen.
 */
package com.torvotor.torvotor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchWithADownloadStartsItAndShowsDone() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(app, MainActivity.class).putExtra("url", "http://127.0.0.1/v.m3u8")
                .putExtra("filePath", "/data/v.mp4").putExtra("videoSourceId", "m").putExtra("title", "Видео");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Robolectric only records the service start, so the intent can be inspected without
        // running DownloadService.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertEquals("torvotor.DOWNLOAD_START", start.getAction());
        assertEquals("http://127.0.0.1/v.m3u8", start.getStringExtra("url"));
        assertEquals("/data/v.mp4", start.getStringExtra("filePath"));
        assertEquals("m", start.getStringExtra("videoSourceId"));
        assertEquals("Видео", start.getStringExtra("title"));

        // The broadcast is restricted to the app's own package. Idling the main looper then
        // delivers it to the receiver the activity registered in onCreate.
        app.sendBroadcast(new Intent("torvotor.DONE").setPackage(app.getPackageName())
                .putExtra("videoSourceId", "m").putExtra("filePath", "/data/v.mp4").putExtra("fileSize", 42L));
        shadowOf(Looper.getMainLooper()).idle();
        // The text is built from the broadcast's filePath and its fileSize of 42.
        assertEquals("Готово: /data/v.mp4, 42 байт", ((TextView) shadowOf(activity).getContentView()).getText().toString());
    }
}
