/*
 * Keeps a disk cache of web pages for the app's WebViews and serves files from it. Downloads run
 * on background threads into the liight_web_archive folder under the app cache directory, each URL
 * mapped to a name hashed from its path and lcs parameter. cacheFile also records, in default
 * SharedPreferences, a ledger per name (current file, older files awaiting deletion, expiry time)
 * and a book listing the names. syncUpdates re-downloads entries already in the book and refreshes
 * matching live fragments, while removeOldCaches, deleteAllExpiredCaches and deleteAllCaches clear
 * files and ledgers. getWebResourceResponseFromFile wraps a cached file for a WebView.
 */
package com.talvavio.light.light;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talvavio.light.light.backend.MyServerClass;
import com.talvavio.light.light.backend.interfaces.OnTaskEndedListener;
import com.talvavio.light.light.fragments.WebViewFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; the shared state is the cache folder plus two kinds of preference
 * keys. liight_web_archive_ledgers holds the book, a JSON array of cache names.
 * liight_web_archive_ledgers__ followed by a cache name holds that name's ledger.
 */
public class WBUtils {
    /**
     * Builds a 200 OK response from a local file, taking the MIME type from the URL's extension
     * rather than the file, since cache file names are hashes with no extension. The open stream
     * is handed to the response and not closed here, and a missing file throws
     * FileNotFoundException to the caller.
     */
    public static WebResourceResponse getWebResourceResponseFromFile(String url, File file, String encoding) throws FileNotFoundException {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // PHP files are actually html files... so we treat them as such
        if (mime == null && ext.equals("php")) {
            mime = "text/html";
        }
        FileInputStream fileInputStream = new FileInputStream(file);
        Map<String, String> headers = new HashMap<String, String>();
        // Lets scripts on any origin read the response.
        headers.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(mime, encoding, 200, "OK", headers, fileInputStream);
    }
    public static String getCacheNameFromURL(final String url) {
        Uri uri = Uri.parse(url);
        String lcs = uri.getQueryParameter("lcs");
        if (lcs == null) {
            lcs = "";
        }
        String cachedFileName = null;
        try {
            cachedFileName = Utils.SHA1(uri.getPath() + lcs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cachedFileName;
    }
    /**
     * An absent key hands null to the JSONObject constructor, which throws, and parse errors are
     * swallowed the same way, so callers get null for both missing and corrupt ledgers.
     */
    public static JSONObject getFileCacheLedger(final Context context, final String cacheName) {
        if (context == null || cacheName == null) {
            return null;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        JSONObject toret = null;
        try {
            toret = new JSONObject(sp.getString("liight_web_archive_ledgers__" + cacheName, null));
        } catch (Exception e) {
        }
        return toret;
    }
    /**
     * Downloads on a new thread straight to a file named by the cache name alone, writing no
     * ledger or book entry, so expiry and old-file cleanup never touch it. Returns before the
     * download ends and reports no outcome.
     */
    public static void cacheFileSimple(final Context context, final String urlString) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        Thread fileCacherThread = new Thread(() -> {
            final String cacheName = WBUtils.getCacheNameFromURL(urlString);
            File waCacheFolder = new File(applicationContext.getCacheDir().getPath() + "/liight_web_archive");
            waCacheFolder.mkdir(); // create if it doesn't exist
            try {
                // write file to cache: a whole download replaces the cached copy, a failed one
                // leaves it as it was
                File partFile = new File(waCacheFolder, cacheName + Utils.randomHexString(5) + ".part");
                download(urlString, partFile);
                // Renaming only after download returns means the file under cacheName is never
                // half-written.
                partFile.renameTo(new File(waCacheFolder, cacheName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        fileCacherThread.start();
    }
    /**
     * Same as the three-argument form with no listener, so the outcome goes unreported.
     */
    public static void cacheFile(final Context context, final String urlString) {
        cacheFile(context, urlString, null);
    }
    /**
     * Each download gets a fresh file name, and the ledger's previous file name moves to
     * old_cached_files_names for later deletion. The cache name is then added to the book. The
     * listener, if given, is called on the background thread, with "ok" on success or the
     * exception on failure.
     */
    public static void cacheFile(final Context context, final String urlString, final OnTaskEndedListener onTaskEndedListener) {
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        Thread fileCacherThread = new Thread(() -> {
            final String cacheName = WBUtils.getCacheNameFromURL(urlString);
            // A new name per download leaves the previous cached file intact while this one is
            // written.
            final String cachedFileName = cacheName + Utils.randomHexString(5);
            File waCacheFolder = new File(applicationContext.getCacheDir().getPath() + "/liight_web_archive");
            waCacheFolder.mkdir(); // create if it doesn't exist
            try {
                // write file to cache; a failed download leaves no file behind
                download(urlString, new File(waCacheFolder, cachedFileName));
                // create or update caching ledger
                JSONObject ledger = WBUtils.getFileCacheLedger(applicationContext, cacheName);
                // The first download for a name has no ledger yet, so one starts empty.
                if (ledger == null) {
                    ledger = new JSONObject();
                }
                // add old cached file name (if exists) to "old_cached_files_names" array to be deleted later
                if (ledger.has("cached_file_name")) {
                    JSONArray oldCachedFilesNames = new JSONArray();
                    if (ledger.has("old_cached_files_names")) {
                        oldCachedFilesNames = ledger.getJSONArray("old_cached_files_names");
                    }
                    // This list grows by one per re-download until removeOldCaches or
                    // deleteAllExpiredCaches empties it.
                    oldCachedFilesNames.put(ledger.getString("cached_file_name"));
                    ledger.put("old_cached_files_names", oldCachedFilesNames);
                }
                // check cache duration (default: 30 days)
                long cacheDuration = 2592000000L;
                // lce is read as seconds: lce=3600 gives 3,600,000 ms, one hour. A non-numeric lce
                // keeps the default of 2,592,000,000 ms (30 × 86,400 × 1000).
                String lce = Uri.parse(urlString).getQueryParameter("lce");
                if (lce != null) {
                    try {
                        cacheDuration = Long.parseLong(lce) * 1000;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                ledger.put("cached_file_name", cachedFileName);
                // Expiry is fixed from download time, so re-caching the same URL restarts it.
                ledger.put("expires_ts",System.currentTimeMillis() + cacheDuration);
                ledger.put("created_ts", System.currentTimeMillis());
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                // The ledger is saved before the book, as two separate edits.
                sp.edit()
                        .putString("liight_web_archive_ledgers__" + cacheName, ledger.toString())
                        .apply();
                // add new cache ledger to book of ledgers
                JSONArray bookOfLedgers = WBUtils.getBookOfLedgers(applicationContext);
                // The name is appended on every successful call, even when already present, so the
                // book can list a name more than once and the loops over it visit such a name
                // repeatedly.
                bookOfLedgers.put(cacheName);
                sp.edit()
                        .putString("liight_web_archive_ledgers", bookOfLedgers.toString())
                        .apply();
                if (onTaskEndedListener != null) {
                    onTaskEndedListener.onSuccess("ok");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (onTaskEndedListener != null) {
                    onTaskEndedListener.onError(e);
                }
            }
        });
        fileCacherThread.start();
    }
    /**
     * Writes the body of a GET of urlString to file; a failed download deletes what was written
     * and rethrows.
     */
    private static void download(final String urlString, final File file) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlString).openConnection();
        c.setRequestMethod("GET");
        c.connect();
        // getInputStream throws for an HTTP error status, which reaches the catch before the
        // output file is opened.
        try (InputStream is = c.getInputStream(); FileOutputStream fos = new FileOutputStream(file)) {
            int read = -1;
            byte[] buff = new byte[1024];
            // read returns -1 at end of stream and never 0 with a non-empty buffer, so the loop
            // stops only at the end.
            while ((read = is.read(buff)) > 0) {
                fos.write(buff, 0, read);
            }
        } catch (IOException e) {
            // This delete keeps a failed download from leaving a truncated file behind.
            file.delete();
            throw e;
        } finally {
            // Releases the connection on success and failure alike, after the streams close.
            c.disconnect();
        }
    }
    /**
     * Returns an empty array when no book is stored or it fails to parse. The array is parsed
     * fresh each call, so changes persist only when written back.
     */
    public static JSONArray getBookOfLedgers(final Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray bookOfLedgers = new JSONArray();
        try {
            bookOfLedgers = new JSONArray(sp.getString("liight_web_archive_ledgers", null));
        } catch (Exception e) {
        }
        return bookOfLedgers;
    }
    /**
     * On a new thread, deletes each file named in old_cached_files_names, then empties that list
     * and saves the ledger under cacheName. delete's result is not checked, so every name is
     * dropped from the list whether or not its file was removed. The passed ledger object is
     * modified on that thread.
     */
    public static void removeOldCaches(final Context context, final JSONObject ledger, final String cacheName) {
        Context applicationContext = context.getApplicationContext();
        Thread oldCacheRemoverThread = new Thread(() -> {
            try {
                if (applicationContext != null && ledger.has("old_cached_files_names")) {
                    JSONArray oldCachedFilesNames = ledger.getJSONArray("old_cached_files_names");
                    for (int j = 0; j < oldCachedFilesNames.length(); j++) {
                        try {
                            String otherCachedFilePath = applicationContext.getCacheDir().getPath() + "/liight_web_archive" + "/" + oldCachedFilesNames.getString(j);
                            File otherCacheFile = new File(otherCachedFilePath);
                            otherCacheFile.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // update the ledger so next time we don't see these "old cached" files as they are gone already
                    ledger.put("old_cached_files_names", new JSONArray());
                    PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                            .putString("liight_web_archive_ledgers__" + cacheName, ledger.toString())
                            .apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        oldCacheRemoverThread.start();
    }
    // Call this function to delete expired caches
    public static void deleteAllExpiredCaches(final Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
                JSONArray bookOfLedgers = new JSONArray();
                try {
                    bookOfLedgers = new JSONArray(sp.getString("liight_web_archive_ledgers", null));
                } catch (Exception e) {
                }
                for (int i = 0; i < bookOfLedgers.length(); i++) {
                    try {
                        JSONObject ledger = WBUtils.getFileCacheLedger(appContext, bookOfLedgers.getString(i));
                        // A ledger without expires_ts keeps 0 and counts as expired. A missing
                        // ledger makes the next access throw, and the outer catch moves on to the
                        // next name.
                        long expiryTime = 0L;
                        try {
                            expiryTime = ledger.getLong("expires_ts");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (System.currentTimeMillis() > expiryTime) {
                            // delete cached file
                            String cachedFilePath = appContext.getCacheDir().getPath() + "/liight_web_archive" + "/" + ledger.getString("cached_file_name");
                            File cacheFile = new File(cachedFilePath);
                            cacheFile.delete();
                            // delete old cached files
                            JSONArray oldCachedFilesNames = ledger.getJSONArray("old_cached_files_names");
                            for (int j = 0; j < oldCachedFilesNames.length(); j++) {
                                try {
                                    String otherCachedFilePath = appContext.getCacheDir().getPath() + "/liight_web_archive" + "/" + oldCachedFilesNames.getString(j);
                                    File otherCacheFile = new File(otherCachedFilePath);
                                    otherCacheFile.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // remove old cached file names from JSON
                            ledger.put("old_cached_files_names", new JSONArray());
                            sp.edit()
                                    .putString("liight_web_archive_ledgers__" + bookOfLedgers.getString(i), ledger.toString())
                                    .apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    /**
     * On a new thread, deletes every file in the cache folder, leftover .part files included. It
     * then removes each ledger named in the book and resets the book to "[]". The sync time key is
     * left as it is.
     */
    public static void deleteAllCaches(final Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // delete cached files
                File[] cachedFiles = new File(appContext.getCacheDir().getPath() + "/liight_web_archive").listFiles();
                if (cachedFiles != null) {
                    for (File f : cachedFiles) {
                        f.delete();
                    }
                }
                // remove ledgers
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
                JSONArray bookOfLedgers = new JSONArray();
                // open book of ledgers
                try {
                    bookOfLedgers = new JSONArray(sp.getString("liight_web_archive_ledgers", null));
                } catch (Exception e) {
                }
                // iterate through ledgers and remove each
                for (int i = 0; i < bookOfLedgers.length(); i++) {
                    try {
                        // Each removal is its own apply; removing a name listed twice is harmless.
                        sp.edit().remove("liight_web_archive_ledgers__" + bookOfLedgers.getString(i)).apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // reset book of ledgers
                sp.edit().putString("liight_web_archive_ledgers", "[]").apply();
            }
        }).start();
    }
    /**
     * Returns where a cache name would live without checking that the file exists, so callers must
     * test it.
     */
    public static File getFileFromCache(final Context context, final String cacheName) {
        if (context == null) {
            return null;
        }
        return new File(context.getCacheDir().toString() + "/liight_web_archive" + "/" + cacheName);
    }
    public static String fulfillWebViewURL(final Context context, String wbURL) {
        String lastEditedURL = wbURL;
        if (wbURL != null) {
            // The &firid= check stops a URL already passed through here from getting the
            // parameters twice.
            if (wbURL.contains("send_user_data=true") && !wbURL.contains("&firid=")) {
                String firid = Auth.getFirid(context, "null");
                String name = "";
                String email = "";
                // Stays -1 when context is null or the package lookup fails.
                String versionCode = "-1";
                if (context != null) {
                    try {
                        versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    lastEditedURL = lastEditedURL + "&firid=" + URLEncoder.encode(firid, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8") + "&platform=android&app_version=" + versionCode;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Any other failure is recorded to Crashlytics and leaves the URL without the
                    // added parameters.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (lastEditedURL.contains("localhost")) {
                // String.replace swaps every occurrence, including any inside the path or query,
                // not just the host.
                lastEditedURL = lastEditedURL.replace("localhost", MyServerClass.LOCAL_IP_ADDRESS);
            }
        }
        return lastEditedURL;
    }
    /**
     * Each entry has url, dt_updated and an optional lcs, and only entries whose cache name is
     * already in the book are re-downloaded. Downloads run on their own threads and are not
     * awaited. A malformed entry or date throws after earlier downloads have started, and the sync
     * time is then not saved.
     */
    public static void syncUpdates(final Context context, JSONArray currentAppEnabledWebArchiveURLs) throws Exception {
        if (currentAppEnabledWebArchiveURLs.length() == 0) {
            return;
        }
        DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime highestDateTime = LocalDateTime.MIN;
        for (int i = 0; i < currentAppEnabledWebArchiveURLs.length(); i++) {
            JSONObject updateObject = currentAppEnabledWebArchiveURLs.getJSONObject(i);
            String wbURL = updateObject.getString("url");
            // lcs is added before hashing so the name matches getCacheNameFromURL of a URL
            // carrying that lcs; empty values and the text null are skipped.
            if (updateObject.has("lcs") && !updateObject.getString("lcs").isEmpty() && !updateObject.getString("lcs").equals("null")) {
                String queryPrefixer = "?";
                if (wbURL.contains("?")) {
                    queryPrefixer = "&";
                }
                wbURL += queryPrefixer + "lcs=" + updateObject.getString("lcs");
            }
            final String cacheName = WBUtils.getCacheNameFromURL(wbURL);
            JSONArray bookOfLedgers = WBUtils.getBookOfLedgers(context);
            // check if we even have this in cache
            boolean alreadyInCache = false;
            for (int j = 0; j < bookOfLedgers.length(); j++) {
                if (bookOfLedgers.getString(j).equals(cacheName)) {
                    alreadyInCache = true;
                }
            }

            if (alreadyInCache) {
                // The added user parameters cannot change the cache name, since they alter neither
                // the path nor lcs.
                String urlString = fulfillWebViewURL(context, wbURL);
                WBUtils.cacheFile(context, urlString, new OnTaskEndedListener() {
                    @Override
                    public void onSuccess(Object o) {
                        // find if this webview is active and shows the same cached file, then update its cache
                        for (WebViewFragment wv : WebViewFragment.wbsActive) {
                            // Runs on the download thread, calling updateCache on each active
                            // fragment whose URL hashes to the same name.
                            if (wv != null && WBUtils.getCacheNameFromURL(wv.getUrl()).equals(cacheName)) {
                                wv.updateCache();
                            }
                        }
                    }
                    @Override
                    public void onError(Object o) {
                    }
                });
            }
            // find highest "dt_updated"
            LocalDateTime ldt = LocalDateTime.parse(updateObject.getString("dt_updated"), sdf);
            if (ldt.isAfter(highestDateTime)) {
                highestDateTime = ldt;
            }
        }
        // set this sync's highest "dt_updated"
        PreferenceManager.getDefaultSharedPreferences(context)
              .edit()
                .putString("liight_web_archive_sync_dt", highestDateTime.toString())
                .apply();
    }
    /**
     * Reads with the platform default charset and joins lines with no separator, so a file with
     * lines "a" and "b" returns "ab".
     */
    public static String getFileContents(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        InputStream is = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        boolean isEOF = false;
        while (!isEOF) {
            line = reader.readLine();
            isEOF = line == null;
            if (line != null) {
                text.append(line);
            }
        }
        reader.close();
        is.close();
        return text.toString();
    }
}
