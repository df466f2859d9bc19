/*
 * Downloads files one after another on a background worker thread, in the order they were added.
 * AddItemToDownload appends under the list's lock, and CheckDownload starts a worker only when
 * none is running. The worker drains the list and, on finding it empty, marks the queue idle under
 * the same lock, so an item added afterwards starts a fresh worker. Each item's listener hears
 * success or failure on the worker thread.
 */
package com.jalnolix.gsservices.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class GSDownloadQueue implements Runnable {

    private List<DownloadItem> items;
    private DownloadState state;
    private Thread worker;

    public GSDownloadQueue() {
        items = new LinkedList<>();
        state = DownloadState.NONE;
    }

    public void AddItemToDownload(String url, String path, GSDownloadQueueListener listener) {
        synchronized (items) {
            items.add(new DownloadItem(url, path, listener));
        }

        CheckDownload();
    }

    public void CheckDownload() {
        synchronized (items) {
            // NONE means no worker is running; this check and the switch to RUNNING share the lock
            // with run()'s empty check, so no queued item is left without a worker.
            if (state == DownloadState.NONE) {
                worker = new Thread(this);
                worker.start();
                state = DownloadState.RUNNING;
            }
        }
    }

    public void Download(DownloadItem item) {
        try {
            GSLogger.d("!!! Downloading file: " + item.url + " to " + item.path);
            final URL url = new URL(item.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            OutputStream out = null;

            try {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                // Writes to a .tmp file beside the target and renames it only after the whole body
                // was read, so the target name appears only once the download is complete.
                out = new FileOutputStream(new File(item.path + ".tmp"));

                byte[] bytes = new byte[8192];
                int transferred = 0;
                int count;
                while ((count = in.read(bytes)) != -1) {
                    out.write(bytes, 0, count);
                    transferred += count;
                }

                // Whole kilobytes are divided by 1024 and rounded to two decimals: 3,500,000 bytes
                // gives 3417 KB, 3.3369 MB, logged as 3.34.
                GSLogger.d("Downloaded " + item.path + ": " + (Math.round(transferred / 1024 / 1024.0 * 100.0) / 100.0) + " MB");
                new File(item.path + ".tmp").renameTo(new File(item.path));

                out.close();
            } finally {
                connection.disconnect();
                if (out != null) {
                    out.close();
                }
            }
            item.listener.ItemDownloaded();
        } catch (Exception ex) {
            // Any failure reaches the listener with the exception message, including an HTTP error
            // status thrown by getInputStream.
            item.listener.ItemFailed(ex.getMessage());
        }
    }

    @Override
    public void run() {
        GSLogger.d("Download queue thread started");
        while (true) {
            DownloadItem item = null;
            // Takes the head item under the lock but downloads outside it, so new items can be
            // queued meanwhile.
            synchronized (items) {
                if (items.size() > 0) {
                    item = items.get(0);
                    items.remove(0);
                } else {
                    state = DownloadState.NONE;
                    break;
                }
            }

            Download(item);
        }
        GSLogger.d("Download queue thread finished");
    }

    private enum DownloadState {
        NONE,
        RUNNING
    }

    public class DownloadItem {

        public String url;
        public String path;
        public GSDownloadQueueListener listener;

        public DownloadItem(String url, String path, GSDownloadQueueListener listener) {
            this.url = url;
            this.path = path;
            this.listener = listener;
        }
    }
}
