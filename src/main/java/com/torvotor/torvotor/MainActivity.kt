/*
 * Shows the state of one download as a line of text that is filled from the app's broadcasts. When
 * the activity is launched with a "url" extra, it copies the launch extras into a DOWNLOAD_START
 * intent and starts DownloadService in the foreground through ServiceHelper. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.torvotor.torvotor

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.TextView

import app.download.ServiceHelper

class MainActivity : Activity() {

    private lateinit var status: TextView

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The progress extra is a fraction that is scaled to a whole percent by truncation, so
            // 0.5 shows 50% and 0.999 shows 99%. Missing extras fall back to 0, and a missing
            // filePath prints as "null". Of the four filtered actions, only CANCELLED reaches the
            // else branch.
            status.text = when (intent.action) {
                "torvotor.PROGRESS" -> "Загрузка — ${(intent.getDoubleExtra("progress", 0.0) * 100).toInt()}%"
                "torvotor.DONE" ->
                    "Готово: ${intent.getStringExtra("filePath")}, ${intent.getLongExtra("fileSize", 0)} байт"
                "torvotor.FAILED" -> "Ошибка загрузки"
                else -> "Загрузка отменена"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        setContentView(status)

        val filter = IntentFilter()
        listOf("torvotor.PROGRESS", "torvotor.DONE", "torvotor.FAILED", "torvotor.CANCELLED")
            .forEach { filter.addAction(it) }
        // The receiver is registered before the url check, so status updates reach the screen
        // whether or not this launch starts a download.
        ServiceHelper.registerProgressReceiver(this, receiver, filter)

        // A launch that carries a download starts it, with the extras DownloadService reads.
        val url = intent.getStringExtra("url") ?: return
        val start = Intent(this, DownloadService::class.java).apply {
            action = "torvotor.DOWNLOAD_START"
            putExtra("url", url)
            putExtra("filePath", intent.getStringExtra("filePath"))
            putExtra("videoSourceId", intent.getStringExtra("videoSourceId"))
            // A missing title leaves the extra out, while a missing filePath or videoSourceId is
            // still put, as null.
            intent.getStringExtra("title")?.let { putExtra("title", it) }
        }
        ServiceHelper.startServiceInForeground(this, start)
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }
}
