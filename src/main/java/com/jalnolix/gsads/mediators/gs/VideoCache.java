/*
 * Fetches and caches an in-house video ad: an MP4 video and a zipped end card ("final"), which is
 * unpacked into the app's cache directory. requestVideo must run first, because it sets the
 * context that getCacheDir depends on. It reloads the list of cached files and the cache meta (the
 * last server JSON and its save time) from text files. It then either reuses the stored JSON
 * inside a GSAsync task or queries the video URL. downloadAssets checks the paths, reuses the
 * files or downloads them to .tmp files and renames them, unzips the end card, and records every
 * file it creates in cachedFiles. clearCache deletes the recorded files and saveCacheList persists
 * the list. Results are reported to an AdsRequestListener2.
 */
package com.jalnolix.gsads.mediators.gs;

import android.content.Context;

import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class VideoCache {

    /**
     * Used here only to read the app id for the video query.
     */
    private GsMediator sdk;

    /**
     * Ids from the response JSON; they become file names in the cache directory, so downloadAssets
     * checks them before writing anything.
     */
    private String videoId;
    private String finalId;


    /**
     * The request id last passed to requestVideo; it is kept only for getRequest.
     */
    private String request;

    private String videoUrl;
    private String finalUrl;

    /**
     * Every file and directory this class has written; it is persisted as one absolute path per
     * line in gsadscache.txt so a later session can delete them.
     */
    private List<File> cachedFiles;
    /**
     * Time in milliseconds when cacheData was saved; null until it is loaded or set, and 0 after
     * resetCacheMeta.
     */
    private Long cacheTimestamp;
    /**
     * Raw JSON text of the last successful video response, reused while it is still fresh.
     */
    private String cacheData;

    /**
     * Set by requestVideo; getCacheDir dereferences it, so calls that touch files need
     * requestVideo to have run first.
     */
    private Context context;

    public VideoCache(GsMediator mediator)
    {
        this.sdk = mediator;
        this.cachedFiles = new LinkedList<File>();
        this.cacheData = null;
        this.cacheTimestamp = null;
    }

    public String getVideoId()
    {
        return videoId;
    }

    /**
     * Returns false only when the data or timestamp is missing or older than MAX_GS_CACHE_TIME
     * seconds. In every other case, including missing files or JSON that cannot be parsed, it
     * reaches the final true, and the parse in requestVideo then decides.
     */
    public boolean isCacheValid()
    {
        if(this.cacheData==null|| this.cacheTimestamp==null)
            return false;

        // Age in whole seconds: saved at 1,000,000 ms and now 1,090,500 ms gives 90 s. After a
        // reset the timestamp is 0, so the age is the full time since the epoch.
        long currentTS = Calendar.getInstance().getTimeInMillis();
        currentTS-=this.cacheTimestamp;
        currentTS/=1000;
        if(currentTS>AdsSettings.MAX_GS_CACHE_TIME)
            return false;
        try {
            JSONObject root = new JSONObject(this.cacheData);
            String finalID = root.getString("final_id");
            String videoID = root.getString("video_id");
            String path1 = getCacheDir()+"/"+finalID+".zip";
            String path2 = getCacheDir()+"/"+videoID+".mp4";
            File file1 = new File(path1);
            File file2 = new File(path2);
            if(file1.exists() && file2.exists())
            {
                GSLogger.d("Using GI cache");
                return true;
            }
        }
        catch (Exception e)
        {
            GSLogger.d("Cache broken, cant parse json: "+e.getMessage());

        }
        return true;
    }

    /**
     * Skipped in test-video mode, so the fields keep what they already hold in memory. The lines
     * of data1 are joined without newlines. If data1 is read but data2 fails, cacheData changes
     * while cacheTimestamp keeps its earlier value.
     */
    public void loadCacheMeta()
    {
        if(GSSettings.TEST_VIDEOS)
            return;
        try {
            File cacheFile = new File(getCacheDir(),"gsadscache_data1.txt");
            BufferedReader br = new BufferedReader(new FileReader(cacheFile));
            String line;
            String res = "";
            while ((line = br.readLine()) != null) {
                res+=line;
            }
            GSLogger.d("Readed cache data: "+res);
            br.close();

            this.cacheData = res;


            File cacheFile2 = new File(getCacheDir(),"gsadscache_data2.txt");
            BufferedReader br2 = new BufferedReader(new FileReader(cacheFile2));
            line = "";
            res = "";
            while ((line = br2.readLine()) != null) {
                res+=line;
            }

            br2.close();
            this.cacheTimestamp = Long.parseLong(res);
            GSLogger.d("Readed cache ts: "+this.cacheTimestamp);

        } catch (Exception e) {
            GSLogger.d("Failed to read cache list: "+e.getMessage());
        }
    }

    /**
     * Appends each stored path to the current in-memory list; a missing file is logged and leaves
     * the list as it is.
     */
    public void loadCacheList()
    {
        try {
        File cacheFile = new File(getCacheDir(),"gsadscache.txt");
            BufferedReader br = new BufferedReader(new FileReader(cacheFile));
            String line;
            while ((line = br.readLine()) != null) {
                cachedFiles.add(new File(line));
            }
            GSLogger.d("Readed cache file: "+cachedFiles.size());
            br.close();
        } catch (Exception e) {
            GSLogger.d("Failed to read cache list: "+e.getMessage());
        }
    }

    /**
     * Overwrites both meta files: data1 gets the JSON text and data2 gets the timestamp printed as
     * decimal text, which loadCacheMeta parses back with Long.parseLong.
     */
    public void saveCacheMeta()
    {
        try {

        File cacheFile = new File(getCacheDir(), "gsadscache_data1.txt");
        PrintWriter out = new PrintWriter(new FileOutputStream(cacheFile, false));
        out.print(this.cacheData);
        GSLogger.d("Written cache data: "+this.cacheData.length());
        out.close();


            cacheFile = new File(getCacheDir(), "gsadscache_data2.txt");
            out = new PrintWriter(new FileOutputStream(cacheFile, false));
            out.print(this.cacheTimestamp);
            GSLogger.d("Written cache ts: "+this.cacheTimestamp);
            out.close();

        }
        catch (Exception e)
        {
            GSLogger.d("Failed to write cache data: "+e.getMessage());
        }
    }

    /**
     * Overwrites gsadscache.txt with the current list, so an empty list leaves an empty file.
     */
    public void saveCacheList()
    {
        try {

            File cacheFile = new File(getCacheDir(),"gsadscache.txt");
            PrintWriter out = new PrintWriter(new FileOutputStream(cacheFile, false));
            for(File f : this.cachedFiles)
            {
                out.println(f.getAbsolutePath());
            }
            GSLogger.d("Written cache file: "+cachedFiles.size());
            out.close();
        }
        catch (Exception e)
        {
            GSLogger.d("Failed to write cache list: "+e.getMessage());
        }
    }

    /**
     * Prefers the canonical path, so that prefix checks compare resolved paths, and falls back to
     * the absolute path when canonicalising throws.
     */
    private String getCacheDir()
    {
        String cacheDirPath = context.getCacheDir().getAbsolutePath();
        try
        {
            cacheDirPath = context.getCacheDir().getCanonicalPath();
        }
        catch (Exception e)
        {
            GSLogger.d("GetRootCacheDir: excption when calculating canonical root cache dir: " + e.getMessage());
        }
        return cacheDirPath;
    }

    /**
     * The target directory is recorded before extraction so clearCache can remove it. Exceptions
     * inside the loop, including the path check, are logged and stop extraction without reaching
     * the caller. Only opening the zip or closing it can throw out of the method.
     */
    public void unzip(String _zipFile, String _targetDir) throws IOException {
        int size;
        byte[] buffer = new byte[8192];

        cachedFiles.add(new File(_targetDir));

        ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFile)));
        int totalBytes = 0;
        try {
            ZipEntry zipEntry;

            while ((zipEntry = zipInput.getNextEntry()) != null) {
                File file = new File(_targetDir, zipEntry.getName());
                // Callers pass a target under the canonical cache dir with a trailing slash, so an
                // entry such as "../x" that resolves outside it is rejected.
                if (!file.getCanonicalPath().startsWith(_targetDir)) {
                    throw new SecurityException("File '" + _targetDir
                            + "' doesn't match a canonical path: "
                            + file.getCanonicalPath());
                }
                File dir = zipEntry.isDirectory() ? file : file.getParentFile();
                if ((!dir.isDirectory() && !dir.mkdirs())) {
                    throw new FileNotFoundException("Can't create needed dir " + dir.getAbsolutePath());
                }
                if (zipEntry.isDirectory())
                {
                    cachedFiles.add(dir);
                    continue;
                }
                cachedFiles.add(file);


                // for each entry to be extracted
                FileOutputStream fout = new FileOutputStream(file);
                int extractedBytes = 0;
                try {
                    while ((size = zipInput.read(buffer)) != -1) {
                        fout.write(buffer, 0, size);
                        totalBytes += size;
                        extractedBytes += size;
                    }
                }
                finally {
                    fout.close();
                }
                GSLogger.d("Extracted: "+zipEntry.getName()+" / "+extractedBytes);
            }
        } catch (Exception ex) {
            GSLogger.w("Exception while extracting zip: " + ex.getMessage());
        } finally {
            zipInput.close();
        }

        // totalBytes / 1024 is integer division, then the result is divided by 1024.0 and rounded
        // to two decimals: 5,000,000 bytes gives 4882, then 4.7676, then 4.77 MB.
        double unzipedMB = Math.round(totalBytes / 1024 / 1024.0 * 100.0) / 100.0;
        GSLogger.d("Unzipped size: "+unzipedMB+" MB");
    }

    public String getFinalId()
    {
        return finalId;
    }

    public String getRequest()
    {
        return request;
    }

    public void requestVideo(Context ctx, String videoRequest, final AdsRequestListener2 listener)
    {
        GSLogger.d("Requesting video with request: "+videoRequest);
        request = videoRequest;
        context = ctx;

        loadCacheList();
        loadCacheMeta();

        // The cached path rebuilds the URLs and ids from the stored JSON and downloads in a
        // GSAsync task; it never refreshes the meta or its timestamp.
        if(isCacheValid())
        {

            new GSAsync(new Runnable() {
                @Override
                public void run() {

                    try {
                        JSONObject root = new JSONObject(cacheData);
                        if(GSSettings.TEST_VIDEOS)
                        {
                            videoUrl = GSSettings.TEST_VIDEOS_URL+".mp4";
                            finalUrl = GSSettings.TEST_VIDEOS_URL+".zip";
                        }
                        else {
                            videoUrl = root.getString("video");
                            finalUrl = root.getString("final");
                        }
                        videoId = root.getString("video_id");
                        finalId = root.getString("final_id");

                        GSLogger.d("GI inhouse Ids: " + videoId + " / " + finalId+" video url: "+videoUrl+" with final: "+finalUrl);

                        downloadAssets(listener);
                    } catch (Exception e) {

                            // A parse failure wipes both the files and the meta, so the next
                            // request queries the server.
                            clearCache();
                            resetCacheMeta();
                            listener.OnRequestFailed(e.getMessage());
                    }
                }
            });

            return;
        }

        // The query sends the app id, the request id, the screen size in pixels and the fixed
        // platform "gp".
        String url = AdsSettings.GS_VIDEO_URL + "app=" + sdk.getAppId() + "&req_id=" + videoRequest+
                 "&w=" + context.getResources().getDisplayMetrics().widthPixels +
                 "&h="+ context.getResources().getDisplayMetrics().heightPixels+
                 "&p="+ "gp";

        GSLogger.d("URL for video: "+url);

        GSHTTPHelper helper = new GSHTTPHelper(url);
        helper.MakeRequest(true,  new GSHTTPListener()
        {

            @Override
            public void OnError(String error)
            {
                clearCache();
                resetCacheMeta();
                listener.OnRequestFailed(error);
            }

            @Override
            public void OnSuccess(String result)
            {


                try
                {
                    JSONObject root = new JSONObject(result);
                    if(GSSettings.TEST_VIDEOS)
                    {
                        videoUrl = GSSettings.TEST_VIDEOS_URL+".mp4";
                        finalUrl = GSSettings.TEST_VIDEOS_URL+".zip";
                    }
                    else {
                        videoUrl = root.getString("video");
                        finalUrl = root.getString("final");
                    }
                    videoId = root.getString("video_id");
                    finalId = root.getString("final_id");

                    GSLogger.d("GI inhouse Ids: " + videoId + " / " + finalId+" video url: "+videoUrl+" with final: "+finalUrl);


                    downloadAssets(listener);


                    // Runs after downloadAssets returns, whether or not the download worked,
                    // because downloadAssets reports its failures through the listener rather than
                    // by throwing.
                    cacheData = result;
                    cacheTimestamp = Calendar.getInstance().getTimeInMillis();
                    saveCacheMeta();

                }
                catch (Exception e)
                {
                    clearCache();
                    resetCacheMeta();
                    listener.OnRequestFailed(e.getMessage());
                }
            }
        });
    }

    /**
     * Uses the ids and URLs set by requestVideo, so they must be filled in first.
     */
    public void downloadAssets(final AdsRequestListener2 listener)
    {
        GSLogger.d("Downloading endcard: " + finalUrl);

        String path1 = getCacheDir()+"/"+finalId+".zip.tmp";
        String path1fin = getCacheDir()+"/"+finalId+".zip";
        String path2 = getCacheDir()+"/"+videoId+".mp4.tmp";
        String path2fin = getCacheDir()+"/"+videoId+".mp4";

        // Ids from the server become path parts; each path must canonicalise to somewhere inside
        // the cache directory, so an id containing "../" is rejected before any file is touched.
        if(!isInsideCacheDir(path1) || !isInsideCacheDir(path1fin) || !isInsideCacheDir(path2)
                || !isInsideCacheDir(path2fin) || !isInsideCacheDir(getCacheDir()+"/"+finalId+"/"))
        {
            GSLogger.d("Invalid asset ids: " + videoId + " / " + finalId);
            listener.OnRequestFailed("Invalid asset ids");
            return;
        }

        File file = new File(path1fin);
        File file2 = new File(path2fin);
        // Reuse needs both final files present and CACHE_ZIPS on; the end card is unzipped again,
        // and a failed unzip falls through to a fresh download.
        if(file.exists() && AdsSettings.CACHE_ZIPS && file2.exists())
        {
            try {
                GSLogger.d("!!! Using cached zip");
                unzip(path1fin, getCacheDir()+"/"+finalId+"/");
                listener.onRequestComplete();
                return;
            }
            catch (Exception e)
            {
                GSLogger.w("Failed to use cached zip: "+e.getMessage());
            }
        }

        // Deletes everything recorded so far before downloading, so files from the previous ad do
        // not pile up.
        clearCache();

        try {

            GSLogger.d("!!! Downloading final pack");
            // Downloads go to .tmp names and are renamed only after success, so the final names,
            // which isCacheValid and the reuse check look for, never hold a partial file.
            boolean finalsuccess = download(finalUrl,path1);
            if(!finalsuccess)
            {
                GSLogger.d("Failed to download final");
                listener.OnRequestFailed("Failed to download final");
                return;
            }

            File tmp = new File(path1);
            file = new File(path1fin);
            tmp.renameTo(file);

            unzip(path1fin, getCacheDir()+"/"+finalId+"/");

            // Without CACHE_ZIPS the zip is removed once unpacked; otherwise it is recorded so
            // clearCache can delete it later.
            if(!AdsSettings.CACHE_ZIPS) {
                file = new File(path1fin);
                if (file.exists()) {
                    boolean del = file.delete();
                    GSLogger.d("Deleted cache file: " + del);
                }
            }
            else
            {
                cachedFiles.add(new File(path1fin));
            }

            boolean videosuccess = download(videoUrl,path2);
            if(!videosuccess)
            {
                GSLogger.d("Failed to download video");
                listener.OnRequestFailed("Failed to download video");
                return;
            }
            tmp = new File(path2);
            file2 = new File(path2fin);

            tmp.renameTo(file2);

            cachedFiles.add(new File(path2fin));

            GSLogger.d("Download finished");


            // The list is persisted only on full success; failure paths return before this,
            // leaving the in-memory list unsaved.
            saveCacheList();

            listener.onRequestComplete();

        }
        catch(Exception e)
        {
            listener.OnRequestFailed(e.getMessage());
        }
    }

    /**
     * Requiring the separator after the base rejects the base directory itself and any sibling
     * whose name only starts with it, such as "cache2".
     */
    private boolean isInsideCacheDir(String path)
    {
        try {
            String base = new File(getCacheDir()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes an empty JSON string and a timestamp of 0, so the next isCacheValid sees an age far
     * over the limit and returns false.
     */
    void resetCacheMeta()
    {
        cacheTimestamp = new Long(0);
        cacheData = "";
        saveCacheMeta();
    }

    /**
     * Streams the response body into the file in 8 KB chunks. HttpURLConnection.getInputStream
     * throws for error statuses, which lands in the inner catch and returns false. The connection
     * is always disconnected and the output is closed.
     */
    public boolean download(String url, String path)
    {
        GSLogger.d("Downloading: " + url);
        OutputStream output = null;
        try {
            URL u = new URL(url);

            HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
            InputStream input = null;
            try {
                input = new BufferedInputStream(urlConnection.getInputStream());
                output = new FileOutputStream(new File(path));

                byte data[] = new byte[8192];
                int total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    total += count;
                }
                // Same rounding as in unzip: the byte total is given as megabytes to two decimals.
                double unzipedMB = Math.round(total / 1024 / 1024.0 * 100.0) / 100.0;
                GSLogger.d("Downloaded url: " + unzipedMB+" MB");

            }
            catch (Exception e)
            {
                GSLogger.d("Failed to download "+url + ":");
                return false;
            }
            finally {
                urlConnection.disconnect();
                if(output!=null)
                    output.close();

            }

        } catch (Exception u) {
            GSLogger.d("Failed to download "+url + ":");
            return false;
        }
        return true;
    }

    /**
     * Deletes the entries in list order; File.delete fails on a directory that still has contents,
     * and such failures are only logged. The list is then replaced with an empty one and saved.
     */
    void clearCache()
    {
        int rmFiles = 0;
        int rmDirs = 0;
        for(File file : cachedFiles)
        {
            if(file.isDirectory())
                rmDirs++;
            else
                rmFiles++;

            if(!file.delete())
            {
                GSLogger.d("Failed to remove: "+file.getAbsolutePath());
            }
        }
        cachedFiles = new LinkedList<File>();

        GSLogger.d("Cleared cache, removed "+rmFiles+" files and "+rmDirs+" dirs");

        saveCacheList();
    }
}
