/*
 * Checks, some time after a download starts, whether DownloadService is still running and starts
 * it again from the saved preferences if it is not. It reads the active id, the seg_ progress
 * counter and the dl_url, dl_path and dl_title entries that DownloadService writes. A running
 * service or a restart leads to WatchdogHelper.reschedule. Every branch returns success, so
 * WorkManager never retries this work itself.
 */
package com.torvotor.torvotor

import watchdog.WatchdogHelper

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import app.download.ServiceHelper

class DownloadWatchdogWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val context = applicationContext
        val prefs = context.getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE)

        val activeId = prefs.getString("active_download_id", null) ?: run {
            Log.d(TAG, "No active download — watchdog done")
            return Result.success()
        }

        // No segment progress → download never really started
        val seg = prefs.getInt("seg_$activeId", 0)
        // Zero is also the default when no seg_ key exists, so a download without recorded
        // progress is never restarted.
        if (seg == 0) {
            Log.d(TAG, "No segment progress for $activeId — watchdog done")
            return Result.success()
        }

        // Check if DownloadService is alive
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // On newer Android this call lists only the caller's own services, which is enough here
        // since only this app's DownloadService is looked for by class name.
        val running = am.getRunningServices(Int.MAX_VALUE)
        val alive = running.any { it.service.className == DownloadService::class.java.name }

        if (alive) {
            Log.d(TAG, "Service alive at seg $seg/$activeId — reschedule")
            WatchdogHelper.reschedule(context)
            return Result.success()
        }

        // Service is dead — restart with saved params
        val url = prefs.getString("dl_url_$activeId", null)
        val filePath = prefs.getString("dl_path_$activeId", null)
        val title = prefs.getString("dl_title_$activeId", null) ?: "Загрузка видео"

        if (url == null || filePath == null) {
            Log.w(TAG, "No saved params for $activeId — cannot auto-restart")
            return Result.success()
        }

        Log.i(TAG, "Service dead — restarting download id=$activeId from seg $seg")
        // Carries the same action and extras a normal start uses; if a download thread is still
        // alive, DownloadService ignores the start.
        val intent = Intent(context, DownloadService::class.java).apply {
            action = "torvotor.DOWNLOAD_START"
            putExtra("videoSourceId", activeId)
            putExtra("url", url)
            putExtra("filePath", filePath)
            putExtra("title", title)
        }
        // From API 26, a background start has to go through the foreground-service path handled by
        // ServiceHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceHelper.startDownloadService(context, intent)
        } else {
            context.startService(intent)
        }

        WatchdogHelper.reschedule(context)
        return Result.success()
    }

    companion object {
        private const val TAG = "TorvotorWatchdog"
    }
}
