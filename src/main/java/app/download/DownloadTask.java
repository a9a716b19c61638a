/*
 * Downloads the media of an HLS (M3U8) playlist into a single output file, reporting everything
 * through the given service. run fetches the playlist text and reads an optional init-segment URI
 * from an EXT-X-MAP line. It then builds a list of segment URLs with their EXTINF durations and
 * appends each segment to the file, starting from a segment index saved in shared preferences. The
 * service's cancelled flag is read between steps, and any failure or cancellation ends the run
 * through finishCancelled or finishFailed. Progress goes to a notification and a package-local
 * broadcast; on completion, saved state is cleared, the watchdog work is cancelled and the service
 * stops itself.
 */
package app.download;

import androidx.work.WorkManager;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvotor.torvotor.DownloadService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Holds only the immutable inputs; all progress state lives in locals of run, in the service's
 * fields and in shared preferences.
 */
public final class DownloadTask implements Runnable {
    public final DownloadService service;
    public final String videoSourceId;
    public final String playlistUrl;
    public final String filePath;
    public final String title;

    public DownloadTask(DownloadService service, String videoSourceId, String playlistUrl, String filePath, String title) {
        this.service = service;
        this.videoSourceId = videoSourceId;
        this.playlistUrl = playlistUrl;
        this.filePath = filePath;
        this.title = title;
    }

    @Override
    public final void run() {
        DownloadService svc      = this.service;
        String          videoId  = this.videoSourceId;
        String          m3u8Url  = this.playlistUrl;
        String          outPath  = this.filePath;
        String          title    = this.title;

        Log.i("TorvotorDL", "runDownload START id=".concat(videoId));
        Log.d("TorvotorDL", "Fetching M3U8: ".concat(m3u8Url));

        // 1. Fetch playlist
        String playlistText;
        // A cancel issued before the task starts skips the network entirely; the null text then
        // routes to finishCancelled below.
        if (svc.cancelled) {
            playlistText = null;
        } else {
            Log.d("TorvotorDL", "fetchText start");
            try {
                URLConnection conn = new URL(m3u8Url).openConnection();
                // A stalled server makes getInputStream or readText throw after these limits (15 s
                // to connect, 5 s per blocking read), and the run then ends as failed unless
                // cancelled.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(5000);
                // The connection is published on the service only while the playlist is being
                // read; the finally block clears it on both success and error.
                svc.connection = conn;
                try (InputStream stream = conn.getInputStream()) {
                    playlistText = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192));
                }
                Log.d("TorvotorDL", "fetchText done: " + playlistText.length() + " chars");
            } catch (Exception e) {
                Log.e("TorvotorDL", "fetchText error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                playlistText = null;
            } finally {
                svc.connection = null;
            }
        }

        if (playlistText == null) {
            Log.e("TorvotorDL", "M3U8 fetch failed, isCancelled=" + svc.cancelled);
            if (svc.cancelled) {
                svc.finishCancelled(new File(outPath), videoId);
            } else {
                svc.finishFailed(videoId);
            }
            return;
        }

        // 2. Parse playlist
        String baseUrl = StringsKt.substringBeforeLast(m3u8Url, "/", m3u8Url);

        String initUrl = null;
        String mapLine = null;
        // Only the first line containing EXT-X-MAP is used; any later map lines are ignored.
        for (String l : StringsKt.lines(playlistText)) {
            if (l.contains("EXT-X-MAP")) { mapLine = l; break; }
        }
        if (mapLine != null) {
            // First match of the URI attribute
            Matcher matcher = Pattern.compile("URI=\"([^\"]+)\"").matcher(mapLine);
            Matcher mapMatch;
            if (!matcher.find(0)) {
                mapMatch = null;
            } else {
                mapMatch = matcher;
            }
            String uri;
            if (mapMatch != null) {
                uri = mapMatch.group(1);
            } else {
                uri = null;
            }
            if (uri != null) {
                // A URI starting with "http" is taken as absolute; anything else is joined to
                // baseUrl with a slash.
                initUrl = uri.startsWith("http") ? uri : baseUrl + "/" + uri;
            }
        }

        // Each pair holds a segment URL and the duration from the latest EXTINF line before it;
        // currentDuration is reset after each URI, so a URI without its own EXTINF gets 0.
        List<Pair<String, Double>> segList = new ArrayList<>();
        double currentDuration = 0.0;
        for (String line : StringsKt.lines(playlistText)) {
            if (line.startsWith("#EXTINF:")) {
                String after = StringsKt.substringAfter(line, ":", line);
                // For "#EXTINF:4.004,title" the text after the first colon is "4.004,title", and
                // only "4.004", the part before the first comma, is parsed; an unparsable value
                // counts as 0.
                String dStr = StringsKt.split(after, new String[]{","}, false, 0).get(0);
                Double parsed;
                try {
                    if (StringsKt.toDoubleOrNull(dStr) != null) {
                        parsed = Double.parseDouble(dStr);
                    } else {
                        parsed = null;
                    }
                } catch (NumberFormatException e) {
                    parsed = null;
                }
                currentDuration = parsed != null ? parsed.doubleValue() : 0.0;
            } else if (!StringsKt.isBlank(line)) {
                // Non-blank lines that do not start with '#' are segment URIs; every other tag
                // line is skipped.
                boolean isTag = !line.isEmpty() && CharsKt.equals(line.charAt(0), '#', false);
                if (!isTag) {
                    String url = !line.startsWith("http") ? baseUrl + "/" + line : line;
                    segList.add(new Pair<>(url, currentDuration));
                    currentDuration = 0.0;
                }
            }
        }

        double totalDuration = 0.0;
        // The total is summed over every EXTINF line, including any not followed by a URI, so it
        // can differ from the sum of the durations in segList.
        for (String line : StringsKt.lines(playlistText)) {
            if (line.startsWith("#EXTINF:")) {
                String dStr = StringsKt.split(StringsKt.substringAfter(line, ":", line), new String[]{","}, false, 0).get(0);
                Double d;
                try {
                    if (StringsKt.toDoubleOrNull(dStr) != null) {
                        d = Double.parseDouble(dStr);
                    } else {
                        d = null;
                    }
                } catch (NumberFormatException e) {
                    d = null;
                }
                totalDuration += d != null ? d.doubleValue() : 0.0;
            }
        }

        int total = segList.size();
        Log.i("TorvotorDL", "M3U8 parsed: " + total + " segments, totalSec="
                + String.format("%.1f", totalDuration) + ", initUrl=" + (initUrl != null));
        // An empty segment list counts as a failure even though the fetch itself succeeded.
        if (total == 0) {
            Log.e("TorvotorDL", "No segments found in playlist");
            svc.finishFailed(videoId);
            return;
        }

        // 3. Resume point
        int resumeFrom = svc.getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE)
                .getInt("seg_".concat(videoId), 0);
        File outFile = new File(outPath);
        Log.i("TorvotorDL", "Resume from segment " + resumeFrom + " / " + total
                + ", fileExists=" + outFile.exists() + ", fileSize=" + outFile.length());

        // 4. Reset file if starting fresh
        if (resumeFrom == 0) {
            // A fresh start discards any existing file, so segments are not appended after stale
            // data, and writes the init segment first so that it precedes all media; on resume the
            // init segment is not fetched again.
            outFile.delete();
            if (initUrl != null) {
                Log.d("TorvotorDL", "Downloading init segment");
                if (!svc.appendToFile(outFile, initUrl)) {
                    Log.e("TorvotorDL", "Init segment download failed, isCancelled=" + svc.cancelled);
                    if (svc.cancelled) svc.finishCancelled(outFile, videoId);
                    else svc.finishFailed(videoId);
                    return;
                }
                Log.d("TorvotorDL", "Init segment done, fileSize=" + outFile.length());
            }
        }

        // 5. Download segments
        int lastPct = -1;
        double downloadedDuration = 0.0;
        int seg_count = 0;

        for (Pair<String, Double> seg : segList) {
            int i = seg_count;
            seg_count++;
            // seg_count is the zero-based index of the current segment; the check throws if the
            // counter ever wraps negative.
            if (i < 0) throw new ArithmeticException("Index overflow has happened.");
            String segUrl  = seg.getFirst();
            double segDur  = seg.getSecond();

            // Skipped segments still add their duration, so progress resumes at the right
            // fraction: resuming at index 3 with 4 s segments starts from 12 s.
            if (i < resumeFrom) {
                downloadedDuration += segDur;
            } else {
                // Cancellation is checked before each segment, so it takes effect between
                // segments; if appendToFile returns false while cancelled is set, the run is also
                // routed to finishCancelled.
                if (svc.cancelled) {
                    Log.i("TorvotorDL", "Cancelled at segment " + i);
                    svc.finishCancelled(outFile, videoId);
                    return;
                }

                int slash = segUrl.lastIndexOf('/');
                String fileName = slash == -1 ? segUrl : segUrl.substring(slash + 1, segUrl.length());
                String label = fileName.substring(0, Math.min(40, fileName.length()));
                Log.d("TorvotorDL", "Seg " + i + "/" + total + " start (" + label + ")");
                long segStart = System.currentTimeMillis();

                if (!svc.appendToFile(outFile, segUrl)) {
                    Log.e("TorvotorDL", "Seg " + i + " failed after "
                            + (System.currentTimeMillis() - segStart) + "ms, isCancelled=" + svc.cancelled);
                    if (svc.cancelled) svc.finishCancelled(outFile, videoId);
                    else svc.finishFailed(videoId);
                    return;
                }
                Log.d("TorvotorDL", "Seg " + i + " done in "
                        + (System.currentTimeMillis() - segStart) + "ms, fileSize=" + outFile.length());

                downloadedDuration += segDur;
                // Durations are used whenever the EXTINF total is positive, otherwise the segment
                // count is used: segment index 2 of 12 without durations gives 3/12 = 0.25.
                // coerceIn keeps the result within 0..1 because totalDuration may exceed or fall
                // short of the segment sum.
                double progress = totalDuration > 0.0
                        ? RangesKt.coerceIn(downloadedDuration / totalDuration, 0.0, 1.0)
                        : RangesKt.coerceIn((double) (i + 1) / total, 0.0, 1.0);
                // The cast truncates, so 0.999 reports 99, and 100 appears only when progress
                // reaches exactly 1.0.
                int pct = (int)(progress * 100);

                // Saved after every segment, so a resume appends none that the file already holds.
                // After index 4 the stored value is 5.
                svc.getSharedPreferences("torvotor_downloads", Context.MODE_PRIVATE)
                        .edit().putInt("seg_".concat(videoId), i + 1).apply();

                // The notification and the broadcast are sent only when the whole percent rises,
                // which limits them to about 101 per run; because lastPct starts at -1, the first
                // segment downloaded in this run always reports, even at 0%.
                if (pct > lastPct) {
                    NotificationManager nm = svc.notificationManager;

                    nm.notify(256, svc.buildNotification(title, "Загрузка — " + pct + "%"));

                    Intent pi = new Intent("torvotor.PROGRESS");
                    pi.setPackage(svc.getPackageName());
                    pi.putExtra("videoSourceId", videoId);
                    pi.putExtra("progress", progress);
                    // sizeBytes is the file length measured after this segment's append.
                    pi.putExtra("sizeBytes", outFile.length());
                    svc.sendBroadcast(pi);

                    lastPct = pct;
                }
            }
        }

        // 6. Completion
        if (svc.cancelled) {
            svc.finishCancelled(outFile, videoId);
            return;
        }

        svc.clearSegmentProgress(videoId);
        svc.clearSavedParams(videoId);
        // Cancel the unique watchdog work
        WorkManager.getInstance(svc).cancelUniqueWork("torvotor_dl_watchdog");
        Log.d("TorvotorWatchdog", "Watchdog cancelled");
        long fileSize = outFile.length();
        // The stored size is read once after the final append, and the same value is sent in the
        // DONE broadcast.
        svc.saveStatus(videoId, "done", outPath, fileSize);

        Intent doneIntent = new Intent("torvotor.DONE");
        doneIntent.setPackage(svc.getPackageName());
        doneIntent.putExtra("videoSourceId", videoId);
        doneIntent.putExtra("filePath", outPath);
        doneIntent.putExtra("fileSize", fileSize);
        svc.sendBroadcast(doneIntent);

        svc.releaseWakeLock();
        // Also removes the progress notification.
        svc.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        svc.stopSelf();
    }
}
