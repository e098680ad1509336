/*
 * Shows one web page inside the app and connects it to native features. getInstance builds the
 * fragment with its url, and onCreateView sets up the WebView, the toolbar and two script bridges,
 * then calls loadWebView, which resets the per-load state and starts the load. While a page loads,
 * shouldInterceptRequest sends each request through manageFileCache, which may answer from the
 * local file cache. onPageFinished then switches between the content and the error panel and
 * reports to the host's listeners. Native results such as photos, QR codes, locations and login
 * data go back to the page by calling page functions by name through evaluateJavascript. The flags
 * hasLoadedMainFile, noCache and responseError are shared by the load, the interceptor and the
 * finish handler, and they are valid only because loadWebView resets them before every loadUrl.
 */
package com.talvavio.light.light.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.talvavio.light.light.Auth;
import com.talvavio.light.light.LiightAnalytics;
import com.talvavio.light.light.R;
import com.talvavio.light.light.Utils;
import com.talvavio.light.light.WBUtils;
import com.talvavio.light.light.activities.MainActivity;
import com.talvavio.light.light.backend.MyServerClass;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;
import com.talvavio.light.light.backend.interfaces.OnTaskEndedListener;
import com.talvavio.light.light.backend.interfaces.OnWebviewResizedListener;
import com.talvavio.light.light.domain.LocationListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment {
    /**
     * Distinct request codes, so that onActivityResult can tell a file-chooser result from a
     * camera result.
     */
    private static final int FILECHOOSER_RESULTCODE = 4802;
    private static final int IMAGE_CAPTURE_RESULTCODE = 4803;

    private WebView mWebView;
    private String url;
    private Activity activity;
    private RecyclerView recyclerView;
    /**
     * Set only when an error arrives for the exact main url. onPageFinished reads it to choose
     * between the page and the error panel, and loadWebView clears it before each load.
     */
    private boolean responseError = false;
    private Toolbar myToolbar;
    private View myView;
    /**
     * Holds one of the three constants below. loadWebView has a branch only for WRAPS_CONTENT and
     * MATCH_PARENT, so FIXED_HEIGHT leaves the inflated layout as it is.
     */
    private String heightMode = MATCH_PARENT;
    public static final String WRAPS_CONTENT = "WRAPS_CONTENT";
    public static final String MATCH_PARENT = "MATCH_PARENT";
    public static final String FIXED_HEIGHT = "FIXED_HEIGHT";
    /**
     * False until the first request of a load has been intercepted. That first request is treated
     * as the main document, both for the spinner and for the no-cache rule in manageFileCache.
     */
    private boolean hasLoadedMainFile = false;

    /**
     * Once set, shouldInterceptRequest returns null for every later request, so the whole page
     * comes from the network until loadWebView clears the flag.
     */
    private boolean noCache = false;
    /**
     * Reset on every loadWebView, so onDestroy reports the time since the last load, not since the
     * fragment was created.
     */
    private long screenStartTS = 0;

    /**
     * Static list of fragments whose view has been created. An entry is added in onCreateView and
     * removed only in onDestroy, so the list keeps each fragment reachable until then.
     */
    public static final ArrayList<WebViewFragment> wbsActive = new ArrayList<>();

    /**
     * The hosts of the app's own pages, and with them the local server's address while the
     * network config points there. Links to other hosts open outside the app, and a page of
     * another host gets no stored values and changes no network config.
     */
    private static final List<String> APP_HOSTS = Arrays.asList("php.example", "php.app.example", "php.appserver.example", "webapp.example");

    /**
     * Keeps the url as it was before checkURLParameters replaces it with the result of
     * WBUtils.fulfillWebViewURL.
     */
    private String currentPageUrl;

    private ProgressBar progressBar;
    /**
     * Loading overlay. It is shown only when the main document is not served from the cache, and
     * it is hidden in onPageFinished.
     */
    private View pbWebView;

    private String contentDescription;

    /**
     * Same as the two-argument factory, with no accessibility description.
     */
    public static WebViewFragment getInstance(String url) {
        return getInstance(url, null);
    }

    public static WebViewFragment getInstance(String url, String contentDescription) {
        WebViewFragment fragment = new WebViewFragment();
        //host locally?
        url = MyServerClass.PHP_USE_LOCAL_HOST ? url.replace("https://php.appserver.example/", "http://"+MyServerClass.LOCAL_IP_ADDRESS+":8888/phpliight/") : url;
        fragment.contentDescription = contentDescription;
        fragment.setUrl(url);
        // Kept in the arguments too, so a screen the system recreates loads the same page.
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Cleared by the permission callback when the write permission is refused but the camera is
     * granted. After that, showCamera stops asking for the write permission and takes the photo
     * anyway.
     */
    private boolean writeExternalStorage = true;
    /**
     * Registered in onCreateView, so showCamera can only run after the view has been created.
     */
    ActivityResultLauncher<String> cameraPermissionRequest;

    /**
     * Asks for at most one permission per call and returns right away. The permission callback
     * then calls showCamera again, so the camera permission and then the write permission are each
     * requested in turn. When both checks pass, a MediaStore row is inserted and its uri is passed
     * as EXTRA_OUTPUT, so the camera writes the full-size image there.
     */
    private void showCamera() {
        if(getActivity() == null) return;
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA
        ) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionRequest.launch(
                    Manifest.permission.CAMERA);
            return;
        } else if (writeExternalStorage && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            // request permission
            cameraPermissionRequest.launch(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        // Kept in a field because the result arrives later in onActivityResult, which reads the
        // bitmap from this uri.
        captureImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureImageUri);
        startActivityForResult(takePictureIntent, IMAGE_CAPTURE_RESULTCODE);

    }

    /**
     * Builds the view, the toolbar, the WebView settings, the bridges and the clients, and only
     * then starts the first load. The order matters because the clients must be in place before
     * loadUrl, or the first requests would not be intercepted.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment the system recreates has lost its fields, so the url is taken back from the
        // arguments that getInstance stored.
        if (url == null && getArguments() != null) url = getArguments().getString("url");
        // If the permission was granted, showCamera runs again and may ask for the next
        // permission. If it was refused while the camera is granted, the refusal was for the write
        // permission, so that permission is dropped and the photo is taken anyway. Otherwise the
        // camera itself was refused.
        cameraPermissionRequest = this.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                result -> {
                    if (result) {
                        showCamera();
                    } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        writeExternalStorage = false;
                        showCamera();
                    } else if (uploadMessage != null) {
                        // Without the camera the file input is answered empty, so it can ask again.
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                });

        // onCreateView can run again for the same fragment when its view is recreated, so the
        // instance is added only once.
        if(!wbsActive.contains(this)) wbsActive.add(this);

        myView = inflater.inflate(R.layout.fragment_webview, container, false);
        this.activity = getActivity();
        myToolbar = myView.findViewById(R.id.toolbar);
        pbWebView = myView.findViewById(R.id.pb_webview);

        //create the toolbar
        ((AppCompatActivity)getActivity()).setSupportActionBar(myToolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true); //affichage de la flèche retour
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true); //logo (peut etre mis à false si pas de logo)
        // Placeholder title, kept until onPageFinished sets the page title.
        myToolbar.setTitle("...");
        myToolbar.setTitleTextColor(Color.parseColor("#ffffff"));

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // The retry button goes through loadWebView, which hides the error panel and clears the
        // error flag before loading again.
        myView.findViewById(R.id.bt_retry_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadWebView();
            }
        });

        mWebView = myView.findViewById(R.id.webview);
        //set up webview
            WebSettings webSettings = mWebView.getSettings();
            // With multiple windows on, links that open a new window reach onCreateWindow below
            // instead of loading in this view.
            webSettings.setSupportMultipleWindows(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setSupportZoom(false);
            webSettings.setAllowFileAccessFromFileURLs(true);

            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            WebView.setWebContentsDebuggingEnabled(true);

            // When the stored "client" preference equals "once", the toolbar gets a different
            // background color. A missing preference yields the string "null", which leaves the
            // default color.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
            if (prefs.getString("client", "null").equals("once")) {
                myToolbar.setBackgroundColor(Color.parseColor("#1E5294"));
            }
            // The two objects appear to page scripts as window.LiightClient and window.WBIRegonb.
            // Their annotated methods run on a WebView background thread, which is why the ones
            // that touch views post their work with runOnUiThread.
            mWebView.addJavascriptInterface(new WBIMain(activity), "LiightClient");
            mWebView.addJavascriptInterface(new WBIRegonb(activity), "WBIRegonb");
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Other sites open outside the app, away from the bridges.
                    if (url != null && (url.contains("open_in_browser") || url.contains("intent://") || !isAppPage(url))) {
                        openOutside(view.getContext(), url);
                        return true;
                    } else {
                        Log.wtf("mytag", "WEBVIEW INTERNAL loading URL: "+url);
                        // The new page becomes the fragment's url. Main-url error matching and the
                        // isAppPage checks in the bridges then apply to the page that is actually
                        // shown.
                        WebViewFragment.this.url = url;
                        view.loadUrl(url);
                        return true;
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if(getActivity() == null) return null;

                    //is no-cache flag set?
                    if(noCache) return null;

                    // The same local-server prefix swap as in getInstance, so cache names and
                    // ledger lookups use the address that is actually loaded.
                    String url = request.getUrl().toString();

                    //host locally?
                    url = MyServerClass.PHP_USE_LOCAL_HOST ? url.replace("https://php.appserver.example/", "http://"+MyServerClass.LOCAL_IP_ADDRESS+":8888/phpliight/") : url;

                    WebResourceResponse responseToReturn = null;

                    try
                    {
                        WebResourceResponse cachedFileResponse = manageFileCache(url);

                        // The first request after loadWebView is the main document.
                        // manageFileCache runs before the flag is set, so a no-cache marker on the
                        // main url can still turn on noCache.
                        if(!hasLoadedMainFile) {
                            if(cachedFileResponse == null) {
                                // The spinner appears only when the main document will come from
                                // the network. The view is changed on the UI thread because this
                                // method runs in the background.
                                getActivity().runOnUiThread(() -> pbWebView.setVisibility(View.VISIBLE));
                            }
                            hasLoadedMainFile = true;

                            Log.wtf("mytag", "LOADED MAIN FILE");

                        }
                        responseToReturn = cachedFileResponse;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return responseToReturn;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Only an error on the main url shows the retry panel. A failed image or
                    // script still shows the page.
                    if (responseError) {
                        pbWebView.setVisibility(View.GONE);
                        mWebView.setVisibility(View.GONE);
                        myView.findViewById(R.id.ll_not_connected).setVisibility(View.VISIBLE);
                    } else {
                        pbWebView.setVisibility(View.GONE);
                        mWebView.setVisibility(View.VISIBLE);
                        myView.findViewById(R.id.ll_not_connected).setVisibility(View.GONE);
                        // When the page has no title of its own, WebView reports about:blank or
                        // the url, so the placeholder is shown instead of a raw address.
                        if(view.getTitle().equals("about:blank") || view.getTitle().contains("http")) {
                            myToolbar.setTitle("...");
                        } else {
                            myToolbar.setTitle(view.getTitle());
                        }
                    }
                    // The listener gets the error flag as the string "true" or "false".
                    if (onWBLoadListener != null)
                        onWBLoadListener.onComplete(responseError + "", 0, 0);

                    // Tells the page that the bridges are ready by calling its onBridgeCreated
                    // function.
                    mWebView.evaluateJavascript("onBridgeCreated()", null);
                    if (onWBBridgeCreatedListener != null)
                        onWBBridgeCreatedListener.onComplete("", 0, 0);


                    // One-shot listener that removes itself on the first layout with a non-zero
                    // height, then asks the page for its body height. evaluateJavascript returns
                    // that value as JSON text, for example "734", which parses to 734. A result of
                    // "null" fails to parse and is only logged.
                    mWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (mWebView.getMeasuredHeight() > 0) {
                                mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                mWebView.evaluateJavascript("document.body.offsetHeight", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        try {
                                            if (onWBResizeListener != null)
                                                onWBResizeListener.onResize(Integer.parseInt(value));
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    mWebView.requestFocus(View.FOCUS_DOWN);
                }

                @Override
                public void onReceivedHttpError(
                        WebView view,
                        WebResourceRequest request,
                        WebResourceResponse errorResponse) {
                    // The request url must equal the stored url string exactly, so a main document
                    // reached through a redirect or with another spelling does not set the flag.
                    if(request.getUrl().toString().equals(WebViewFragment.this.url)) {
                        responseError = true;
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if(request.getUrl().toString().equals(WebViewFragment.this.url)) {
                        responseError = true;
                    }
                }
            });

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView webview, boolean dialog, boolean userGesture, Message msg) {
                    String url = webview.getHitTestResult().getExtra();
                    // A window opened by script, not from a tapped link, has no url here.
                    if (url != null) openOutside(webview.getContext(), url);
                    return false;
                }
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.wtf("WebViewConsoleMsgLiight:))", consoleMessage.message());
                    // Returning true marks console messages as handled, after they are logged
                    // under this tag.
                    return true;
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    if (getActivity() == null) return true;
                    Intent intent = fileChooserParams.createIntent();
                    uploadMessage = filePathCallback;
                    if (fileChooserParams.isCaptureEnabled()) {
                        showCamera();
                    } else {
                        startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE);
                    }
                    return true;
                }
            });


        // Starts the first load once every client and bridge is in place, then removes expired
        // cache entries.
        loadWebView();
        WBUtils.deleteAllExpiredCaches(getActivity());

        return myView;
    }

    private static boolean isAppPage(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && (APP_HOSTS.contains(host) || host.equals(MyServerClass.LOCAL_IP_ADDRESS));
    }

    /**
     * Hands the url to the app that opens it, an intent: link as the intent it names, limited to
     * what a browser may start; nothing opens when no app handles it.
     */
    private static void openOutside(Context context, String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            context.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides per url whether to serve the cached copy. The lcm query value comes first:
     * "no-cache" skips the cache, and "load-and-cache" refreshes the cache but still loads from
     * the network. Without either value, the ledger decides: no entry means cache it now and use
     * the network, an entry with an expiry still ahead means serve the cached file, and an expired
     * entry means refresh it and use the network. Any exception gives null, which also means the
     * network.
     */
    private WebResourceResponse manageFileCache(String url) {
        try
        {
                Uri uri = Uri.parse(url);
                String nCache = uri.getQueryParameter("lcm");
                if (nCache != null) {
                    if (nCache.equals("no-cache")) {
                        //main file requested no caching --> skip the cache for the whole page
                        if (!hasLoadedMainFile) {
                            // Only the main document can switch off caching for the whole page. A
                            // sub-resource marked no-cache skips the cache only for itself.
                            noCache = true;
                        }

                        //has requested no caching
                        return null;

                    }
                    //should create cache, but no need to return anything from here
                    else if (nCache.equals("load-and-cache")) {
                        WBUtils.cacheFile(getActivity(), url);
                        return null;
                    }
                }

                // Cache entries in the ledger are keyed by the name that WBUtils derives from the
                // url.
                String originalFileName = WBUtils.getCacheNameFromURL(url);
                //get file from legder
                JSONObject cacheLegderObject = WBUtils.getFileCacheLedger(getActivity(), originalFileName);
                //file must have been requested for the very first time
                if (cacheLegderObject == null) {
                    WBUtils.cacheFile(getActivity(), url);
                    //return null so that will be loaded from network
                    return null;
                } else {
                    //file has previously been cached and has not expired yet --> send that instead and refresh cache
                    if (System.currentTimeMillis() <= cacheLegderObject.getLong("expires_ts")) {
                        //extract cached file name
                        String cachedFileName = cacheLegderObject.getString("cached_file_name");

                        WebResourceResponse response;
                        try {
                            response = WBUtils.getWebResourceResponseFromFile(url,
                                    WBUtils.getFileFromCache(getActivity(), cachedFileName),
                                    "UTF-8");

                        } catch (Exception e) {
                            e.printStackTrace();
                            //loading the cached file went wrong --> cache it again
                            WBUtils.cacheFile(getActivity(), url);
                            return null;
                        }

                        //set the cached file again to update timeout
                        WBUtils.cacheFile(getActivity(), url);

                        //erase old caches
                        WBUtils.removeOldCaches(getActivity(), cacheLegderObject, originalFileName);

                        //return the response for the url
                        return response;
                    }
                    //cache expired
                    else {
                        WBUtils.cacheFile(getActivity(), url);

                        return null;
                    }
                }


        }

        catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Compresses the bitmap at quality 80 into memory and returns a stream over the resulting
     * bytes.
     */
    private InputStream getBitmapInputStream(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(format, 80, bos);

        return new ByteArrayInputStream(bos.toByteArray());
    }

    //(re)loads the webview with the current url
    public void loadWebView() {
        // Loads the current url again from a clean state. Called for the first load and by the
        // retry button.
        if(contentDescription != null) {
            mWebView.setContentDescription(contentDescription);
        }
        screenStartTS = System.currentTimeMillis();
        myView.findViewById(R.id.ll_not_connected).setVisibility(View.GONE);
        // Both flags belong to the previous load and are cleared so that they cannot affect this
        // one.
        noCache = false;
        responseError = false;

        currentPageUrl = url;
        // May hide the toolbar or bottom bar, switch tabs, and replace url, so it runs before the
        // url is loaded.
        checkURLParameters();

        //resize content height
        mWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mWebView.getMeasuredHeight() > 0) {
                    mWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ((Activity)getContext()).runOnUiThread(() -> {
                        if (heightMode.equals(WRAPS_CONTENT)) {
                            mWebView
                                    .setLayoutParams(
                                            new FrameLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                            )
                                    );
                            ViewGroup.LayoutParams layoutParams =
                                    myView.findViewById(R.id.cl_webview).getLayoutParams();
                            layoutParams.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT;
                            myView.findViewById(R.id.cl_webview).setLayoutParams(layoutParams);
                            myView.findViewById(R.id.ll_webview)
                                    .setLayoutParams(
                                            new CoordinatorLayout.LayoutParams(
                                            CoordinatorLayout.LayoutParams.MATCH_PARENT,
                                            CoordinatorLayout.LayoutParams.WRAP_CONTENT)
                                    );
                            myView.findViewById(R.id.fl_webview)
                                    .setLayoutParams(
                                            new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                            )
                                    );
                        }
                        else if(heightMode.equals(MATCH_PARENT)) {
                            mWebView
                                    .setLayoutParams(
                                            new FrameLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT
                                            )
                                    );
                            ViewGroup.LayoutParams layoutParams =
                                    myView.findViewById(R.id.cl_webview).getLayoutParams();
                            layoutParams.height = CoordinatorLayout.LayoutParams.MATCH_PARENT;
                            myView.findViewById(R.id.cl_webview).setLayoutParams(layoutParams);
                            myView.findViewById(R.id.ll_webview)
                                    .setLayoutParams(
                                            new CoordinatorLayout.LayoutParams(
                                                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                                                    CoordinatorLayout.LayoutParams.MATCH_PARENT)
                                    );
                            myView.findViewById(R.id.fl_webview)
                                    .setLayoutParams(
                                            new LinearLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ViewGroup.LayoutParams.MATCH_PARENT
                                            )
                                    );
                        }

                    });
                }
            }
        });

        myToolbar.setTitle("...");
        Log.wtf("mytag", "LOADING WB WITH URL: "+url);
        // Cleared just before loadUrl, so the next intercepted request is taken as the main
        // document.
        hasLoadedMainFile = false;
        mWebView.loadUrl(url);
    }
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {this.url = url;}

    /**
     * Calls the page's onResume function. mWebView is null until onCreateView has run, so the call
     * is skipped before then.
     */
    public void sendOnResume() {
        if(mWebView != null) mWebView.evaluateJavascript("onResume()", null);
    }

    /**
     * Sends the corners in the order north-east lat, north-east lng, south-west lat, south-west
     * lng. For example, north-east 10.5, 20.25 and south-west 9.5, 19.75 give
     * onCameraBoundsChange(10.5,20.25,9.5,19.75). Null bounds send nothing.
     */
    public void onCameraBoundsChange(LatLngBounds latlngBounds) {
        if(mWebView != null) {
            if (latlngBounds != null) {
                double northEastLat = latlngBounds.northeast.latitude;
                double northEastLng = latlngBounds.northeast.longitude;
                double southWestLat = latlngBounds.southwest.latitude;
                double southWestLng = latlngBounds.southwest.longitude;

                mWebView.evaluateJavascript("onCameraBoundsChange(" + northEastLat + "," + northEastLng + "," + southWestLat + "," + southWestLng + ")", null);
            }
        }
    }

    /**
     * Reloads without going through loadWebView, so noCache, responseError and hasLoadedMainFile
     * keep their values from the last load, and the main document is not treated as the first
     * request again.
     */
    public void updateCache() {
        if(mWebView != null) {
            getActivity().runOnUiThread(() -> {
                mWebView.reload();
            });
        }
    }

    public void onLoginCameBack(String authJson) {
        if(mWebView != null) {
            getActivity().runOnUiThread(() -> {
                // JSONObject.quote turns the text into a double-quoted, escaped literal, so
                // {"a":1} arrives at the page as the string "{\"a\":1}".
                mWebView.evaluateJavascript("onLoginCameBack(" + JSONObject.quote(authJson) + ")", null);
            });
        }
    }

    public void onPermissionCameBackFromUser(String status) {
        if(mWebView != null) {
            getActivity().runOnUiThread(() -> mWebView.evaluateJavascript("onPermissionCameBackFromUser('"+status+"')", null));
        }
    }

    /**
     * The page function called here is onPermissionStatusCameBackFromUser, which is not the same
     * name as this method.
     */
    public void onPermissionStatusCameBack(String status) {
        if(mWebView != null) {
            getActivity().runOnUiThread(() -> mWebView.evaluateJavascript("onPermissionStatusCameBackFromUser('"+status+"')", null));
        }
    }

    public void onRegonbDynamicLinkProcessed() {
        if(mWebView != null) {
            getActivity().runOnUiThread(() -> {
                mWebView.evaluateJavascript("onRegonbDynamicLinkProcessed()", null);
            });
        }
    }

    /**
     * The toolbar check runs on the url before WBUtils.fulfillWebViewURL rewrites it. The other
     * checks run on the rewritten url and only when the host activity is a MainActivity. All the
     * checks are substring matches, so for example ?select_tab=x switches to tab "x" through
     * Utils.performAction.
     */
    private void checkURLParameters() {
        //check hide toolbar param
        if(url != null && url.contains("hide_toolbar=true")) {
            myToolbar.setVisibility(View.GONE);
        } else {
            myToolbar.setVisibility(View.VISIBLE);
        }

        url = WBUtils.fulfillWebViewURL(getActivity(), url);

        if(!(activity instanceof MainActivity)) return;

        //check hide navigation bar
        if(url != null && url.contains("hide_bottom_navigation=true")) {
            ((MainActivity)activity).bottomNavigationView.setVisibility(View.GONE);
        } else {
            ((MainActivity)activity).bottomNavigationView.setVisibility(View.VISIBLE);
        }

        //check select tab parameter
        if(url != null && url.contains("select_tab=")) {
            //navigate to that tab
            Uri uri = Uri.parse(url);
            String tab = uri.getQueryParameter("select_tab");
            Utils.performAction((MainActivity)getActivity(), "select_tab_action", tab);
        }
    }

    public String getHeightMode() {
        return heightMode;
    }

    /**
     * The file input waiting for its answer. It must be answered once and then set to null, and
     * this happens in onActivityResult or in the permission callback.
     */
    public ValueCallback<Uri[]> uploadMessage;
    Uri captureImageUri;

    public void setHeightMode(String heightMode) {
        this.heightMode = heightMode;
    }

    /**
     * Host callbacks, each set through its setter below. A missing one is skipped at the moment of
     * its event, so a listener that is set late only misses the events that came before it.
     */
    private OnTaskCompletedListener onWBLoadListener;
    private OnTaskCompletedListener onWBBridgeCreatedListener;
    OnWebviewResizedListener onWBResizeListener;
    private OnTaskCompletedListener onWBDismissedListener;
    private OnTaskEndedListener onLogin, onForgotPassword, onRequestedPermission, onRequestedPermissionStatus, onEndRegonb,
            onProcessRegonbDynamicLink;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == uploadMessage)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        } else if (requestCode == IMAGE_CAPTURE_RESULTCODE) {
            if (null == this.uploadMessage) return;
            // The photo goes to the page below; the file input is answered empty.
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
            if (resultCode != Activity.RESULT_OK) return;
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), captureImageUri);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
                byte[] byteArray = outputStream.toByteArray();
                String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                if(mWebView != null) {
                    // Base64.DEFAULT breaks lines every 76 characters, so line breaks are removed
                    // to keep the text on one line inside the single-quoted script literal. The
                    // base64 alphabet has no quote characters.
                    String code = "onImageTakenCameBack('" + encoded.replaceAll("\n", "").replaceAll("\t", "") + "')";
                    mWebView.evaluateJavascript(code, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends an accessibility focus event to the WebView, and sets a fixed description when the url
     * contains standard_activities. url is read without a null check here.
     */
    public void focus() {
        if(mWebView != null) {
            mWebView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            if(url.contains("standard_activities")) mWebView.setContentDescription("Actividad");
        }
    }

    /**
     * Bridge that page scripts reach as LiightClient. Each call arrives on a WebView background
     * thread. The methods either post UI work to the main thread or pass the call to a listener or
     * MainActivity, and they send their results back by evaluating page functions.
     */
    public class WBIMain {
        Activity activity;
        WBIMain(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void displayToast(String toast) {
            Toast.makeText(getContext(), toast, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void performAction(String actionType, String extra) {
            if(getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.performAction(activity, actionType, extra);
                }
            });
        }

        @JavascriptInterface
        public void requestPermission(String permission) {
            // Only forwards the permission name to the host's listener, and does nothing when none
            // is set.
            if(onRequestedPermission != null) onRequestedPermission.onSuccess(permission);
        }

        @JavascriptInterface
        public void requestPermissionStatus(String permission) {
            if(onRequestedPermissionStatus != null) onRequestedPermissionStatus.onSuccess(permission);
        }

        @JavascriptInterface
        public void requestLocation(double minPrec) {
            if(getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!(getActivity() instanceof MainActivity)) return;
                    ((MainActivity)getActivity()).addLocationListener(new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            if(location.getAccuracy() <= minPrec) {
                                remove(); //stop listening for location updates
                                String callLocation = "locationUpdate("+location.getLatitude()+","+location.getLongitude()+","+location.getAccuracy()+");";
                                mWebView.evaluateJavascript(callLocation, null);
                                Log.wtf("mytag", "SENDING LOCATION TO JS");
                            }
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void dismissDialog() {
            if(getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hands the close request to the host's listener on the UI thread.
                    if(onWBDismissedListener != null) onWBDismissedListener.onComplete("", 0, 0);
                }
            });
        }

        @JavascriptInterface
        public void onBackPressed() {
            if(getActivity() == null) return;
           getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().onBackPressed();
                }
            });
        }

        @JavascriptInterface
        public void resize() {
            if(getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.evaluateJavascript("document.body.offsetHeight", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            try {
                                if(onWBResizeListener != null) onWBResizeListener.onResize(Integer.parseInt(value));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void updateMarkers()
        {
            if(getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Skips the update when the activity or its activityFragment is gone.
                    if(mainActivity == null || mainActivity.activityFragment == null) {
                        return;
                    }
                    mainActivity.activityFragment.updateMarkers();
                }
            });
        }

        @JavascriptInterface
        public void requestLocalKeyValues(String requestedKeys) {
            if(getActivity() == null || !isAppPage(url)) return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray jArr = new JSONArray(requestedKeys);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

                           for(int i = 0; i < jArr.length(); i++) {
                               String requestedKeyValue = new JSONObject()
                                       .put("key", jArr.getString(i))
                                       .put("value", prefs.getString(jArr.getString(i), "null")).toString();

                               mWebView.evaluateJavascript("onLocalValueCameBack("+requestedKeyValue+")", null);
                           }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        @JavascriptInterface
        public void scanQR() {
            if(!(getActivity() instanceof MainActivity)) return;
                ((MainActivity)getActivity()).scanQR(new OnTaskEndedListener() {
                    @Override
                    public void onSuccess(Object data) {
                        if(mWebView != null) {
                            mWebView.evaluateJavascript("onQRScannerResult(" + JSONObject.quote((String)data) + ")", null);
                        }
                    }

                    @Override
                    public void onError(Object data) {
                        if(mWebView != null) {
                            if(data.equals("canceled")) {
                                mWebView.evaluateJavascript("onQRScannerCanceled()", null);
                            } else if(data.equals("no_permission")) {

                            }
                        }
                    }
                });
        }

        @JavascriptInterface
        public void recordAudio() {
            if(!(getActivity() instanceof MainActivity)) return;
            ((MainActivity)getActivity()).recordAudio(new OnTaskEndedListener() {
                @Override
                public void onSuccess(Object data) {
                    if(mWebView != null) {
                        mWebView.evaluateJavascript("onAudioRecorded('" + data + "')", null);
                    }
                }

                @Override
                public void onError(Object data) {
                    if(mWebView != null) {
                        if(data.equals("canceled")) {

                        } else if(data.equals("no_permission")) {

                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopRecordingAudio() {
            if(!(getActivity() instanceof MainActivity)) return;
            ((MainActivity)getActivity()).stopAudioRecording();
        }

        @JavascriptInterface
        public void setTitle(String requestedTitle) {
            if(getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myToolbar.setTitle(requestedTitle);
                }
            });
        }

        @JavascriptInterface
        public void loadNetworkConfig() {
            if(!(getActivity() instanceof MainActivity)) return;
            JSONObject obj = new JSONObject();
            try {
                obj.put("serverIP", MyServerClass.LOCAL_IP_ADDRESS);
                obj.put("nodeServer", MyServerClass.NODE_USE_LOCAL_HOST);
                obj.put("phpServer", MyServerClass.PHP_USE_LOCAL_HOST);
                obj.put("javaServer", MyServerClass.JAVA_USE_LOCAL_HOST);
                obj.put("webviewsServer", MyServerClass.WEBVIEWS_USE_LOCAL_HOST);
                String fulfilledObj = obj.toString();
                if(mWebView != null) {
                    getActivity().runOnUiThread(() -> {
                        mWebView.evaluateJavascript("onNetworkConfigCameBack('"+fulfilledObj+"')", null);
                    });
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @JavascriptInterface
        public void updateNetworkConfig(String obj) {
            if(!(getActivity() instanceof MainActivity) || !isAppPage(url)) return;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            prefs.edit().putString("network_config", obj).apply();

            try {
                MyServerClass.applyNetworkConfig(new JSONObject(obj));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Bridge that page scripts reach as WBIRegonb. Most of its methods only pass their arguments
     * to the host listeners set through the setters below.
     */
    public class WBIRegonb {
        Activity activity;
        WBIRegonb(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void saveRegisteredUser(String json) {
            // Passes the page's JSON text to Auth.saveRegisteredUser without changes.
            Auth.saveRegisteredUser(activity.getApplicationContext(), json);
        }

        @JavascriptInterface
        public void displayToast(String toast) {
            Toast.makeText(getContext(), toast, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void logIn(String email, String password) {
            JSONObject user = null;
            try {
                user = new JSONObject().put("email", email).put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(onLogin != null) onLogin.onSuccess(user);
        }

        @JavascriptInterface
        public void forgotPassword(String email) {
            if(onForgotPassword != null) onForgotPassword.onSuccess(email);
        }

        @JavascriptInterface
        public void processRegonbDynamicLink() {
            // These callbacks carry no data, so the listener gets null.
            if(onProcessRegonbDynamicLink != null) onProcessRegonbDynamicLink.onSuccess(null);
        }

        @JavascriptInterface
        public void requestPermission(String permission) {
            if(onRequestedPermission != null) onRequestedPermission.onSuccess(permission);
        }

        @JavascriptInterface
        public void requestPermissionStatus(String permission) {
            if(onRequestedPermissionStatus != null) onRequestedPermissionStatus.onSuccess(permission);
        }

        @JavascriptInterface
        public void endRegonb() {
            if(onEndRegonb != null) onEndRegonb.onSuccess(null);
        }
    }

    /**
     * Setters for the host callbacks. They can be called at any time, because the bridges and the
     * clients read the fields only when an event happens.
     */
    public void setOnWBLoadListener(OnTaskCompletedListener onWBLoadListener) {
        this.onWBLoadListener = onWBLoadListener;
    }

    public void setOnWBBridgeCreatedListener(OnTaskCompletedListener onWBBridgeCreatedListener) {
        this.onWBBridgeCreatedListener = onWBBridgeCreatedListener;
    }

    public void setOnWBResizeListener(OnWebviewResizedListener onWBResizeListener) {
        this.onWBResizeListener = onWBResizeListener;
    }

    public void setOnWBDismissedListener(OnTaskCompletedListener onWBDismissedListener) {
        this.onWBDismissedListener = onWBDismissedListener;
    }

    public void setOnLogin(OnTaskEndedListener onLogin) {
        this.onLogin = onLogin;
    }

    public void setOnForgotPassword(OnTaskEndedListener onForgotPassword) {
        this.onForgotPassword = onForgotPassword;
    }

    public void setOnProcessRegonbDynamicLink(OnTaskEndedListener onProcessRegonbDynamicLink) {
        this.onProcessRegonbDynamicLink = onProcessRegonbDynamicLink;
    }

    public void setOnRequestedPermission(OnTaskEndedListener onRequestedPermission) {
        this.onRequestedPermission = onRequestedPermission;
    }

    public void setOnRequestedPermissionStatus(OnTaskEndedListener onRequestedPermissionStatus) {
        this.onRequestedPermissionStatus = onRequestedPermissionStatus;
    }

    public void setOnEndRegonb(OnTaskEndedListener onEndRegonb) {
        this.onEndRegonb = onEndRegonb;
    }

    @Override
    public void onDestroy() {
        if(this.mWebView != null) {
            this.mWebView.destroy();
        }
        long totalScreenTime = (System.currentTimeMillis() - screenStartTS) / 1000;
        LiightAnalytics.with(getContext())
                .setType("leave_screen_url")
                .setVal1(url)
                .setVal2(totalScreenTime)
                .setParam("url", url)
                .setParam("screen_time", totalScreenTime)
                .sendToExternal(true)
                .send();

        Log.wtf("mytag", "WEBVIEW onDestroy WITH URL: "+url);
        wbsActive.remove(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override public void onStop() {
        super.onStop();
    }

    @Override public void onStart() {
        super.onStart();
    }
}
