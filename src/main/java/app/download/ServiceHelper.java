/*
 * Static wrappers around Android platform calls: building and configuring the download
 * notification channel, creating an audio-focus request builder, starting services in the
 * foreground and registering a broadcast receiver. Each method forwards its arguments to a single
 * platform call, except warmUp, which does nothing.
 */
package app.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

import com.torvotor.torvotor.MainActivity;

public abstract class ServiceHelper {

    public static void disableBadge(NotificationChannel c) {
        c.setShowBadge(false);
    }

    public static void warmUp() {
        // No-op.
    }

    public static NotificationChannel createDownloadChannel() {
        // IMPORTANCE_LOW shows the channel's notifications without sound.
        return new NotificationChannel("torvotor_downloads", "Загрузки", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(NotificationChannel c) {
        c.setDescription("Фоновая загрузка видео");
    }

    public static AudioFocusRequest.Builder newAudioFocusBuilder(int n) {
        return new AudioFocusRequest.Builder(n);
    }

    public static void startServiceInForeground(MainActivity activity, Intent intent) {
        // startForegroundService requires the started service to call startForeground shortly
        // after it starts.
        activity.startForegroundService(intent);
    }

    public static void startDownloadService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void registerProgressReceiver(MainActivity activity, BroadcastReceiver br, IntentFilter filter) {
        // Not exported, so only this app's broadcasts reach the receiver.
        activity.registerReceiver(br, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
