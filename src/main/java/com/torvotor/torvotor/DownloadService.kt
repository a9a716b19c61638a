/*
 * Runs a video download as a foreground service that keeps its own notification, a partial wake
 * lock and a per-download record in the "torvotor_downloads" preferences. A start intent saves the
 * url, path and title under the id, queues a watchdog worker and hands the service to a
 * DownloadTask on a new thread. That task can call appendToFile, which reads the shared cancelled
 * flag and publishes its open connection so a cancel intent can break a blocked read. The
 * finishFailed and finishCancelled paths clear the saved state, cancel the watchdog, broadcast the
 * outcome and stop the service.
 */
package com.torvotor.torvotor

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import app.download.DownloadTask
import app.download.ServiceHelper

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class DownloadService : Service() {

    /**
     * Held only while a download runs; it is released on each new start, on both finish paths and
     * in onDestroy.
     */
    var wakeLock: PowerManager.WakeLock? = null
    lateinit var notificationManager: NotificationManager
    @Volatile @JvmField var cancelled = false
    /**
     * The connection appendToFile is reading from, or null between attempts, so a cancel can
     * disconnect it from another thread.
     */
    @Volatile @JvmField var connection: URLConnection? = null
    var downloadThread: Thread? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26, and the channel must be registered before
        // buildNotification's "torvotor_downloads" channel id can show anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceHelper.warmUp()
            val channel = ServiceHelper.createDownloadChannel()
            ServiceHelper.setChannelDescription(channel)
            ServiceHelper.disableBadge(channel)
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        releaseWakeLock()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra("title") ?: "Загрузка видео"

        when (intent?.action) {
            "torvotor.DOWNLOAD_START" -> {
                // Runs before any early return, so every start request puts the service in the
                // foreground with a notification.
                startForeground(256, buildNotification(title, "Подготовка..."))

                // A download thread is already running, so this start is ignored, also when it was
                // cancelled and has not ended yet
                if (downloadThread?.isAlive == true) {
                    Log.i("TorvotorDL", "ACTION_START ignored — thread already alive")
                    return START_REDELIVER_INTENT
                }

                // A start with any of the three extras missing returns here without starting a
                // thread.
                val url = intent!!.getStringExtra("url") ?: return START_NOT_STICKY
                val filePath = intent.getStringExtra("filePath") ?: return START_NOT_STICKY
                val id = intent.getStringExtra("videoSourceId") ?: return START_NOT_STICKY

                Log.i("TorvotorDL", "ACTION_START id=$id redeliver=${flags and START_FLAG_REDELIVERY != 0}")
                // Reset here so a cancel from an earlier download does not stop the new one at
                // once.
                cancelled = false

                val prefs = getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE)
                // The active id is the key the watchdog and the finish paths use to find the saved
                // url, path, title and segment progress.
                prefs.edit().putString("active_download_id", id).apply()

                prefs.edit()
                    .putString("dl_url_$id", url)
                    .putString("dl_path_$id", filePath)
                    .putString("dl_title_$id", title)
                    .apply()

                val watchdogRequest = OneTimeWorkRequestBuilder<DownloadWatchdogWorker>()
                    .setInitialDelay(15, TimeUnit.SECONDS)
                    .build()
                // With KEEP, a watchdog already queued under this name stays and this request is
                // dropped, so repeated starts do not stack workers.
                WorkManager.getInstance(this).enqueueUniqueWork(
                    "torvotor_dl_watchdog",
                    ExistingWorkPolicy.KEEP,
                    watchdogRequest
                )
                Log.d("TorvotorWatchdog", "Watchdog scheduled in 15s")

                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                // Any lock left from an earlier start is released first so it is not leaked when
                // the field is replaced.
                releaseWakeLock()
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torvotor:download")
                // The timeout is 2 × 60 × 60 × 1000 = 7,200,000 ms, so the lock ends by itself
                // after two hours even if no finish path releases it.
                wakeLock?.acquire(2 * 60 * 60 * 1000L)

                // The service itself is passed to the task, which can then use the shared fields
                // and the finish and append methods.
                downloadThread = Thread(DownloadTask(this, id, url, filePath, title))
                downloadThread!!.start()

                // The system redelivers this intent if the process is killed, so the download can
                // start again with the same extras.
                return START_REDELIVER_INTENT
            }
            "torvotor.DOWNLOAD_CANCEL" -> {
                Log.i("TorvotorDL", "ACTION_CANCEL received")
                cancelled = true
                // Disconnecting makes a blocked read in appendToFile throw; its catch sees
                // cancelled and returns false without retrying.
                try { (connection as? HttpURLConnection)?.disconnect() } catch (_: Exception) {}
                connection = null
                return START_NOT_STICKY
            }
            "torvotor.DOWNLOAD_STOP" -> {
                // Explicit stop: saved params are cleared and the watchdog is cancelled
                Log.i("TorvotorDL", "ACTION_STOP received")
                val prefs = getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE)
                val id = prefs.getString("active_download_id", null)
                if (id != null) clearSavedParams(id)

                WorkManager.getInstance(this).cancelUniqueWork("torvotor_dl_watchdog")
                Log.d("TorvotorWatchdog", "Watchdog cancelled")

                // Unlike the finish paths, this stop leaves the active id and any segment progress
                // in place.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            else -> return START_NOT_STICKY
        }
    }

    /**
     * Keeps the active id and the seg_ progress; only the parameters the watchdog would restart
     * with are removed.
     */
    fun clearSavedParams(id: String) {
        getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE).edit()
            .remove("dl_url_$id").remove("dl_path_$id").remove("dl_title_$id").apply()
    }

    fun clearSegmentProgress(id: String) {
        getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE).edit()
            .remove("seg_$id").apply()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A failure keeps the partly written file and its seg_ progress, whereas finishCancelled
     * removes both.
     */
    fun finishFailed(id: String) {
        Log.w("TorvotorDL", "finishFailed id=$id")
        getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE)
            .edit().remove("active_download_id").apply()
        clearSavedParams(id)
        WorkManager.getInstance(this).cancelUniqueWork("torvotor_dl_watchdog")
        Log.d("TorvotorWatchdog", "Watchdog cancelled")
        // Stored under the id as JSON, for example {"status":"failed","fileSize":0}, with no
        // filePath key since path is null.
        saveStatus(id, "failed", null, 0)
        val intent = Intent("torvotor.FAILED").apply {
            // Setting the package keeps the broadcast inside this app.
            setPackage(packageName)
            putExtra("videoSourceId", id)
        }
        sendBroadcast(intent)
        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    fun finishCancelled(file: File, id: String) {
        Log.i("TorvotorDL", "finishCancelled id=$id")
        getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE)
            .edit().remove("active_download_id").apply()
        clearSegmentProgress(id)
        clearSavedParams(id)
        WorkManager.getInstance(this).cancelUniqueWork("torvotor_dl_watchdog")
        Log.d("TorvotorWatchdog", "Watchdog cancelled")
        // Deletes the partly downloaded file; a failed delete is ignored so the cleanup still
        // finishes.
        try { file.delete() } catch (_: Exception) {}
        saveStatus(id, "cancelled", null, 0)
        val intent = Intent("torvotor.CANCELLED").apply {
            setPackage(packageName)
            putExtra("videoSourceId", id)
        }
        sendBroadcast(intent)

        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    fun buildNotification(title: String, text: String): Notification {
        val cancelIntent = Intent(this, DownloadService::class.java).apply {
            action = "torvotor.DOWNLOAD_CANCEL"
        }
        // Request codes 1 and 2 keep the cancel and open pending intents apart.
        val cancelPendingIntent = PendingIntent.getService(this, 1, cancelIntent, PendingIntent.FLAG_IMMUTABLE)

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("navigate_to", "downloads")
        }
        val openPendingIntent = PendingIntent.getActivity(
            this, 2, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // setOnlyAlertOnce lets the notification be rebuilt with new text without alerting again
        // each time.
        val builder = NotificationCompat.Builder(this, "torvotor_downloads")
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Отмена", cancelPendingIntent)
        return builder.build()
    }

    /**
     * Overwrites the whole record for the id; path is added only when it is not null.
     */
    fun saveStatus(id: String, status: String, path: String?, size: Long) {
        val json = JSONObject().apply {
            put("status", status)
            path?.let { put("filePath", it) }
            put("fileSize", size)
        }
        getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE)
            .edit().putString(id, json.toString()).apply()
    }

    fun releaseWakeLock() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    // Appends the response body to the file, with up to 3 attempts
    fun appendToFile(file: File, downloadUrl: String): Boolean {
        // A cancel that came before this call stops it before any connection is opened.
        if (cancelled) return false
        // A failed attempt is cut back to this length, so its partial bytes are not kept.
        val startLength = file.length()
        // Counts failed attempts: after the first and second failure it sleeps 2 s and tries
        // again, and the third failure returns false.
        var attempt = 0
        while (true) {
            if (attempt > 0) {
                Log.i("TorvotorDL", "appendToFile retry ${attempt + 1}/3 after 2s delay")
            }
            try {
                val conn = URL(downloadUrl).openConnection()
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                // Published before reading so a cancel can disconnect this connection mid-read.
                connection = conn

                var totalBytes: Long = 0
                // The output stream opens in append mode, so each call adds the body after the
                // bytes already in the file.
                conn.getInputStream().use { input ->
                    FileOutputStream(file, true).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        while (true) {
                            bytesRead = input.read(buffer)
                            if (bytesRead == -1) break
                            if (cancelled) {
                                Log.d("TorvotorDL", "appendToFile interrupted by cancel after ${totalBytes}B")
                                // Returning from inside use closes both streams; the bytes read so
                                // far stay in the file because this path does not truncate.
                                return false
                            }
                            output.write(buffer, 0, bytesRead)
                            totalBytes += bytesRead
                        }
                    }
                }
                connection = null
                Log.d("TorvotorDL", "appendToFile success: ${totalBytes}B written")
                return true
            } catch (e: Exception) {
                connection = null
                if (cancelled) {
                    Log.d("TorvotorDL", "appendToFile cancelled (caught ${e.javaClass.simpleName})")
                    return false
                }
                // For example, a file of 1,000 bytes that gets 500 more before the error is cut
                // back to 1,000, so the retry does not duplicate data.
                try { FileOutputStream(file, true).use { it.channel.truncate(startLength) } } catch (_: Exception) {}
                Log.w("TorvotorDL", "appendToFile attempt ${attempt + 1}/3 failed: ${e.javaClass.simpleName}: ${e.message}")
                attempt++
                if (attempt >= 3) {
                    Log.e("TorvotorDL", "appendToFile all 3 attempts failed")
                    return false
                }
                Thread.sleep(2_000)
                continue
            }
        }
    }
}
