package watchdog

import android.content.Context

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.torvotor.torvotor.DownloadWatchdogWorker

import java.util.concurrent.TimeUnit

object WatchdogHelper {

    /**
     * Queues the next watchdog check 15 s from now. It is called from inside the running watchdog,
     * where KEEP would drop the new request, hence REPLACE.
     */
    fun reschedule(context: Context) {
        val request = OneTimeWorkRequestBuilder<DownloadWatchdogWorker>()
            .setInitialDelay(15, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork("torvotor_dl_watchdog", ExistingWorkPolicy.REPLACE, request)
    }
}
