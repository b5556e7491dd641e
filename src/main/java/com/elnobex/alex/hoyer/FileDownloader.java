/*
 * Runs file downloads one request at a time on the worker thread that IntentService provides, and
 * reports each stage through local broadcasts. onHandleIntent reads the request extras.
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * UrlDownloader with a ProgressListener. The send methods copy the request's extras into
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED broadcasts. onStartCommand matches cancel
 * intents on the main thread against the request being served, and stops it through the volatile
 * cancelled flags on the service and on its current listener.
 */
package com.elnobex.alex.hoyer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Listener of the current download, replaced for each one so that onStartCommand and onDestroy
     * can flag the download that is running.
     */
    volatile ProgressListener progressListener;
    /**
     * Source and timestamp of the request being served, written on the worker thread and read by
     * onStartCommand on the main thread to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Created in onCreate, and every send method needs it, so no send may run before that.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, and read after downloadFile returns.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so the running download's next onProgress call
        // returns true.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is queued only so that IntentService stops once the requests before it are done.
        if ("com.elnobex.alex.hoyer.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // Each request starts uncancelled; a cancel stops only the download that runs when it arrives.
        cancelled = false;
        fromUri = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.elnobex.alex.hoyer.extra.TIMESTAMP", 0L);
        String targetPath = intent.getStringExtra("com.elnobex.alex.hoyer.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.elnobex.alex.hoyer.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.elnobex.alex.hoyer.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwriteIfExists = intent.getBooleanExtra("com.elnobex.alex.hoyer.extra.OVERWRITE", true);

        // Either missing extra ends the request with an ERROR broadcast, in which FROM_URI may be
        // null.
        if (fromUri == null || targetPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File targetFile = downloadFile(fromUri, targetPath, acceptHeader, unacceptableContentTypes, overwriteIfExists, intent);

        // A cancel that arrived during the download overrides its result, even when a file was
        // returned.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        // A null file means downloadFile has already broadcast an error, so nothing more is sent.
        if (targetFile != null) {
            sendDownloaded(fromUri, targetFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("com.elnobex.alex.hoyer.FileDownloader.action.CANCEL")) {
                    String cancelUri = intent.getStringExtra("com.elnobex.alex.hoyer.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.elnobex.alex.hoyer.extra.TIMESTAMP", 0L);
                    // A zero on either side skips the age check; otherwise the cancel must not
                    // predate the running request, e.g. with the running request at 1000, a cancel
                    // at 900 is ignored while 1000 or 1200 applies.
                    boolean validTimestamp = (cancelTimestamp == 0L || timestamp == 0L || cancelTimestamp >= timestamp);

                    // A null URI cancels whatever is running, an empty URI cancels nothing, and
                    // any other URI must equal the running request's source.
                    if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && validTimestamp)) {
                        cancelled = true;

                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }

                        sendCancelled(fromUri, intent);
                    }
                }
            }
        }

        // Every intent, cancels included, is passed on so the superclass queues it for the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String sourceUri, String destinationUri, String acceptHeader,
                              Collection<String> contentTypeBlacklist, boolean overwriteExisting, Intent intent) {
        if (sourceUri == null || destinationUri == null) return null;

        File destinationFile = new File(destinationUri);

        // A directory target gets a file name guessed from the URL, e.g. a source ending in
        // /files/report.pdf is saved as report.pdf inside that directory.
        if (destinationFile.isDirectory()) {
            String destinationFileName = URLUtil.guessFileName(sourceUri, null, null);

            if (destinationFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            destinationFile = new File(destinationFile, destinationFileName);
        }

        // An existing file is returned as if downloaded, with no DOWNLOADING or PROGRESS
        // broadcasts, and onHandleIntent then reports it as DOWNLOADED.
        if (!overwriteExisting && destinationFile.exists()) {
            return destinationFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it; if acquire
                // throws, the download still goes ahead without the lock.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoex) {
                    uoex.printStackTrace();
                }
            }
            sendDownloading(sourceUri, destinationFile.getAbsolutePath(), intent);
            // The listener gets its own copy of the request intent for its PROGRESS broadcasts.
            progressListener = new ProgressListener(sourceUri, new Intent(intent));
            UrlDownloader.download(sourceUri, destinationFile, acceptHeader, contentTypeBlacklist, progressListener);
            return destinationFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            sendError(sourceUri, ex.getMessage(), intent);
        } finally {
            // Runs after success and failure alike, so the lock is not held past the download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Each send method builds a fresh broadcast and copies every extra of the request, so
     * receivers get TIMESTAMP and the other request extras back. It then overwrites FROM_URI and
     * sets the stage's own extras.
     */
    private void sendDownloading(String sourceUri, String destinationFileName, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elnobex.alex.hoyer.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastIntent.putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", sourceUri);
        // Holds the resolved file, which differs from the request's TO_PATH when that named a
        // directory.
        broadcastIntent.putExtra("com.elnobex.alex.hoyer.extra.TO_PATH", destinationFileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgress(String sourceUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elnobex.alex.hoyer.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastIntent.putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", sourceUri);

        broadcastIntent.putExtra("com.elnobex.alex.hoyer.extra.PROGRESS_BYTES", progressBytes);
        // Stays 0 until setTotalBytes has been called on the listener.
        broadcastIntent.putExtra("com.elnobex.alex.hoyer.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloaded(String sourceUri, String destinationFileName, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elnobex.alex.hoyer.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastIntent.putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", sourceUri);
        broadcastIntent.putExtra("com.elnobex.alex.hoyer.extra.TO_PATH", destinationFileName);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String sourceUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elnobex.alex.hoyer.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastIntent.putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", sourceUri);
        broadcastIntent.putExtra("com.elnobex.alex.hoyer.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelled(String sourceUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elnobex.alex.hoyer.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra("com.elnobex.alex.hoyer.extra.FROM_URI", sourceUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Turns UrlDownloader callbacks into PROGRESS broadcasts and carries the stop flag for one
     * download.
     */
    private final class ProgressListener implements UrlDownloader.Listener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            super();

            this.fromUri = fromUri;
            this.intent = intent;
        }

        // Returns true when the download should stop.
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast.
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Report progress every 5% of the total, but at least every 2 MiB.
        @Override
        public final int getChunkSize() {
            // E.g. a total of 100,000,000 bytes gives 5,000,000. A total of 10,000,000 gives
            // 500,000, which is raised to 2,097,152. An unknown total of 0 also gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 1024 * 2048);
        }
    }
}
