/*
 * Plays the web screens' file cache the way a WebView drives it. openPage writes a page under the
 * local web root, opens it in the main screen and keeps that WebView and its client. ask then
 * sends one resource request through shouldInterceptRequest, where null means the WebView loads
 * the file itself and a response means a cache hit. Caching runs in the background, so the tests
 * poll the WBUtils ledgers with idleUntil instead of checking at once. cached reads the file that
 * a ledger points to, or gives null when there is no ledger.
 */
package com.talvavio.light.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import com.talvavio.light.light.backend.CheckCacheUpdates;
import com.talvavio.light.light.fragments.WebViewFragment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The web screens' file cache, played as the WebView asks for its files.
 */
public class WebCacheTest extends AppTest {
    /**
     * Both fields are set by openPage and read by ask, so ask works only after openPage.
     */
    private WebView view;
    private WebViewClient client;

    private String openPage(String name, String content, String query) throws Exception {
        File file = new File(WWW, "webr/cache/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // Backdating by an hour means any later write to the file shows a newer modified time,
        // even within the same second.
        file.setLastModified(System.currentTimeMillis() - 3600_000);
        openMain(new Intent());
        // The method returns the URL the fragment reports, and the tests derive cache names from
        // it rather than from this string.
        main.openWebView("https://php.appserver.example/webr/cache/" + name + "?send_user_data=true" + query);
        idleUntil(() -> false, 200);
        view = webView(shown());
        client = shadowOf(view).getWebViewClient();
        return ((WebViewFragment) shown()).getUrl();
    }

    /** The WebView asking for a file. */
    private WebResourceResponse ask(String url) {
        // Only the URL varies: the request is always a main-frame GET with no headers, gesture or
        // redirect.
        return client.shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private static String read(InputStream in) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String cached(String cacheName) throws Exception {
        JSONObject ledger = WBUtils.getFileCacheLedger(app, cacheName);
        // Looks up the ledger by cache name, then opens the file named by its cached_file_name
        // entry.
        return ledger == null ? null : read(Files.newInputStream(WBUtils.getFileFromCache(app, ledger.getString("cached_file_name")).toPath()));
    }

    @Test
    public void aCachedFileIsServedFromTheCacheAndAListedUpdateRefreshesIt() throws Exception {
        String url = openPage("page.php", "v1", "");
        String cacheName = WBUtils.getCacheNameFromURL(url);
        // The first request misses and returns null, which starts caching in the background. The
        // ledger exists only once that caching has finished.
        assertNull(ask(url));
        assertTrue(idleUntil(() -> WBUtils.getFileCacheLedger(app, cacheName) != null, 3000));

        // The second request is served from the cache with the stored content and the text/html
        // type.
        WebResourceResponse response = ask(url);
        assertEquals("v1", read(response.getData()));
        assertEquals("text/html", response.getMimeType());
        // After a hit the ledger gains old_cached_files_names. Waiting for this keeps that
        // background work from overlapping the update below.
        assertTrue(idleUntil(() -> WBUtils.getFileCacheLedger(app, cacheName).has("old_cached_files_names"), 3000));

        File file = new File(WWW, "webr/cache/page.php");
        // The source file changes to v2, and CheckCacheUpdates must swap the cached copy and stamp
        // liight_web_archive_sync_dt with today's date.
        Files.write(file.toPath(), "v2".getBytes(StandardCharsets.UTF_8));
        CheckCacheUpdates.run(app);
        assertTrue(idleUntil(() -> {
            try {
                return "v2".equals(cached(cacheName));
            } catch (Exception e) {
                return false;
            }
        }, 3000));
        String syncDt = PreferenceManager.getDefaultSharedPreferences(app).getString("liight_web_archive_sync_dt", null);
        assertTrue(syncDt, syncDt.startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
    }

    @Test
    public void aFailedDownloadKeepsTheCachedCopyOfAMapIcon() throws Exception {
        File icon = new File(WWW, "img/stop.png");
        icon.getParentFile().mkdirs();
        Files.write(icon.toPath(), "icon".getBytes(StandardCharsets.UTF_8));
        // The cache name comes from the URL alone, so the location of the cached file is known
        // before any download.
        String url = "http://127.0.0.1:8888/phpliight/img/stop.png";
        File cached = WBUtils.getFileFromCache(app, WBUtils.getCacheNameFromURL(url));
        WBUtils.cacheFileSimple(app, url);
        assertTrue(idleUntil(cached::isFile, 3000));

        // With the source gone the second download fails. The copy cached earlier must stay in
        // place with its old content.
        icon.delete();
        WBUtils.cacheFileSimple(app, url);
        idleUntil(() -> false, 500);
        assertEquals("icon", read(Files.newInputStream(cached.toPath())));
    }

    @Test
    public void noCacheExpiryAndDeletionAreHonoured() throws Exception {
        // With lcm=no-cache the page is never cached: even after a wait, no ledger exists for it.
        String noCache = openPage("fresh.php", "n", "&lcm=no-cache");
        assertNull(ask(noCache));
        idleUntil(() -> false, 500);
        assertNull(WBUtils.getFileCacheLedger(app, WBUtils.getCacheNameFromURL(noCache)));

        // lce=1 limits the entry's life. After the 1.1 s sleep below, the request misses again and
        // a refresh starts, which is seen through old_cached_files_names.
        String url = openPage("short.php", "s", "&lce=1");
        String cacheName = WBUtils.getCacheNameFromURL(url);
        ask(url);
        assertTrue(idleUntil(() -> WBUtils.getFileCacheLedger(app, cacheName) != null, 3000));
        Thread.sleep(1100);
        assertNull(ask(url));
        assertTrue(idleUntil(() -> WBUtils.getFileCacheLedger(app, cacheName).has("old_cached_files_names"), 3000));

        idleUntil(() -> false, 500); // the screens' own expired-cache sweeps finish first
        // deleteAllCaches must empty the book of ledgers, drop this ledger and leave the
        // liight_web_archive folder under the cache directory empty.
        WBUtils.deleteAllCaches(app);
        assertTrue(idleUntil(() -> WBUtils.getBookOfLedgers(app).length() == 0 && WBUtils.getFileCacheLedger(app, cacheName) == null, 3000));
        assertEquals(0, new File(app.getCacheDir(), "liight_web_archive").listFiles().length);
    }
}
