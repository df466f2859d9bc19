/*
 * Keeps one preroll video in the app cache directory and plays it. The cached file's name is
 * persisted in gsadscache_preroll.txt and read back in the constructor, so it survives restarts.
 * After setUrl, refresh or updateIfChanged downloads the video through the ads download queue when
 * the name from the URL differs or the file is missing, and a finished download deletes the
 * previous file and rewrites the list. show launches GSInhouseActivity in preroll mode, and
 * onActivityResult reports the outcome to the listener given to show.
 */
package com.jalnolix.gsads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.mediators.gs.GSInhouseActivity;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSDownloadQueueListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;

public class PrerollCache {

    private String url;
    private String fileName;

    private GSAds ads;
    private Context context;

    private PrerollListener listener;

    public PrerollCache(GSAds adsService, Context ctx) {
        ads = adsService;
        context = ctx;

        readCacheList();
    }

    /**
     * The PREROLL_ENABLED flag overrides the file check, and an empty file counts as not cached.
     */
    public boolean isCached() {
        if (!AdsSettings.PREROLL_ENABLED) {
            return false;
        }

        if (fileName == null || fileName.equals("")) {
            return false;
        }

        File videoFile = new File(context.getCacheDir().getAbsolutePath(), fileName);

        if (videoFile.exists() && videoFile.length() > 0) {
            return true;
        }

        return false;
    }

    public void readCacheList() {
        try {
            File cacheFile = new File(context.getCacheDir().getAbsolutePath(), "gsadscache_preroll.txt");

            BufferedReader reader = new BufferedReader(
                    new FileReader(cacheFile));

            String line = "";
            String out = "";
            // Lines are joined without a separator; writeCacheList writes a single line, so the
            // name comes back without its trailing newline.
            while((line = reader.readLine()) != null) {
                out += line;
            }

            GSLogger.d("Readed preroll cache data: " + out);

            reader.close();

            // Assigned only when the read succeeds; a missing list file leaves fileName null.
            fileName = out;
        } catch (Exception e) {
            GSLogger.d("Failed to read cache list: " + e.getMessage());
        }
    }

    public void refresh() {
        updateIfChanged();
    }

    public void writeCacheList() {
        try {
            File cacheFile = new File(context.getCacheDir().getAbsolutePath(), "gsadscache_preroll.txt");

            // false opens the list file for overwrite, so it only ever holds the latest name.
            PrintWriter out = new PrintWriter(new FileOutputStream(cacheFile, false));

            out.println(fileName);

            GSLogger.d("Written preroll cache file: " + fileName);

            out.close();

        } catch (Exception e) {
            GSLogger.d("Failed to write cache list: " + e.getMessage());
        }
    }

    public void download() {
        GSLogger.d("Downloading new preroll from: " + url);
        // The target name is the URL's last path segment, e.g. "a/b/clip.mp4" gives "clip.mp4".
        File cacheFile = new File(context.getCacheDir().getAbsolutePath(), fileNameFromUrl(url));

        ads.GetDownloadQueue().AddItemToDownload(url, cacheFile.getAbsolutePath(), new GSDownloadQueueListener() {
            @Override
            public void ItemDownloaded() {
                GSLogger.d("Preroll downloaded");
                // The old file is deleted only when its name differs, so re-downloading the same
                // name does not remove the file just written.
                if (fileName != null && !fileName.equals(fileNameFromUrl(url))) {
                    File oldAd = new File(context.getCacheDir().getAbsolutePath(), fileName);

                    if (oldAd.delete()) {
                        GSLogger.d("Deleted old preroll: " + oldAd.getAbsolutePath());
                    } else {
                        GSLogger.d("Failed to remove old preroll: " + oldAd.getAbsolutePath());
                    }
                }
                // fileName changes only on success; after a failed download the previous file
                // stays in use.
                fileName = fileNameFromUrl(url);
                writeCacheList();
            }

            @Override
            public void ItemFailed(String errorMessage) {
                GSLogger.d("Preroll failed to download: " + errorMessage);
            }
        });
    }

    /**
     * Returns "" when not cached; show passes that value to the activity without checking.
     */
    public String getCachedPath() {
        if (isCached()) {
            return new File(context.getCacheDir().getAbsolutePath(), fileName).getAbsolutePath();
        }
        return "";
    }

    public void setUrl(String prerollUrl) {
        url = prerollUrl;
    }

    public void updateIfChanged() {
        if (url == null || url.equals("")) {
            return;
        }

        String newName = fileNameFromUrl(url);
        // Since isCached is false while preroll is disabled, every call downloads in that state.
        if (fileName == null || !fileName.equals(newName) || !isCached()) {
            download();
        }
    }

    public String fileNameFromUrl(String url) {
        // String.split drops trailing empty parts, so "a/b/" yields "b"; a URL without any slash
        // is returned whole.
        String[] splits = url.split("\\/");
        return splits[splits.length - 1];
    }

    public void show(Activity activity, PrerollListener listener) {
        // Stored for onActivityResult; PrerollStarted fires as soon as the activity is launched,
        // not when playback begins.
        this.listener = listener;

        Intent inhouseAd = new Intent(context, GSInhouseActivity.class);
        inhouseAd.putExtra("gs_video_url", getCachedPath());
        inhouseAd.putExtra("gs_ad_mode", 1); // preroll video mode
        activity.startActivityForResult(inhouseAd, AdsSettings.GS_REQUEST_CODE_PREROLL);

        this.listener.PrerollStarted();
    }

    public void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent data) {
        // Results for other request codes are ignored.
        if (requestCode == AdsSettings.GS_REQUEST_CODE_PREROLL && ads != null) {
            int finishCode = resultCode;

            if (finishCode == Activity.RESULT_OK) {
                GSLogger.d("Result code is OK, getting data");

                // Any result other than OK, including a cancelled activity, goes to PrerollFailed
                // instead.
                ads.ShownPreroll(fileName);

                this.listener.PrerollEnded();
            } else {
                GSLogger.d("Result code is non-ok: " + finishCode + " so video failed");

                this.listener.PrerollFailed();
            }

    }
}

}
