/*
 * Performs one HTTP request per execute() call. The caller sets the URI, an optional JSON body
 * with gzip, the method and the retry count. A background thread then opens the connection, sends
 * the firid header and the body, reads the answer and posts it to the main thread. Static fields,
 * loaded at app start or changed by applyNetworkConfig, decide whether each backend family uses
 * its remote host or LOCAL_IP_ADDRESS, and they apply to every instance.
 */
package com.talvavio.light.light.backend;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.talvavio.light.light.Auth;
import com.talvavio.light.light.backend.interfaces.OnTaskCompletedListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every request to the backend. execute() runs the request off the main thread and hands
 * onComplete(body, httpCode, customResponseCode) to the main thread: customResponseCode is
 * SUCCESS (-3) for a 2xx answer, HTTP_ERROR for any other answer and NO_CONNECTION when no answer
 * came; a request with no answer is tried again, a second apart, up to maxRetries times. The user
 * is named to the server by the "firid" header.
 */
public class MyServerClass {

    /**
     * Negative custom codes cannot collide with HTTP status codes.
     */
    public static final int SUCCESS = -3;
    public static final int NO_CONNECTION = -1;
    public static final int HTTP_ERROR = -2;

    /**
     * The local hosts, used instead of the remote ones while their switch is on; set by the page
     * (updateNetworkConfig) and read back from the "network_config" preference when the app
     * starts.
     */
    public static String LOCAL_IP_ADDRESS = "127.0.0.1";
    public static boolean PHP_USE_LOCAL_HOST = false;
    public static boolean NODE_USE_LOCAL_HOST = false;
    public static boolean JAVA_USE_LOCAL_HOST = false;
    public static boolean WEBVIEWS_USE_LOCAL_HOST = false;

    private final Context context;
    private Uri uri;
    private OnTaskCompletedListener listener;
    private JSONObject jsonBody;
    private boolean gzipBody;
    private int requestMethod = 0;
    private int maxRetries = 0;

    public MyServerClass(Context context) {
        this.context = context;
    }

    public static void loadNetworkConfig(Context context) {
        String config = PreferenceManager.getDefaultSharedPreferences(context).getString("network_config", null);
        // A missing config leaves the defaults; malformed JSON is logged and also leaves them
        // unchanged.
        if (config == null) return;
        try {
            applyNetworkConfig(new JSONObject(config));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void applyNetworkConfig(JSONObject networkConfig) throws JSONException {
        // Every key is required. Fields are set in this order, so a missing later key throws after
        // the earlier fields have already changed.
        LOCAL_IP_ADDRESS = networkConfig.getString("serverIP");
        NODE_USE_LOCAL_HOST = networkConfig.getBoolean("nodeServer");
        PHP_USE_LOCAL_HOST = networkConfig.getBoolean("phpServer");
        JAVA_USE_LOCAL_HOST = networkConfig.getBoolean("javaServer");
        WEBVIEWS_USE_LOCAL_HOST = networkConfig.getBoolean("webviewsServer");
    }

    public String getNodeHost() {
        // Local hosts use plain HTTP with fixed ports: 3000 for node and 8080 for java.
        return NODE_USE_LOCAL_HOST ? "http://" + LOCAL_IP_ADDRESS + ":3000" : "https://node.backend.example";
    }

    public String getJavaHost() {
        return JAVA_USE_LOCAL_HOST ? "http://" + LOCAL_IP_ADDRESS + ":8080" : "https://java.backend.example";
    }

    /**
     * Only URIs starting with the PHP backend prefix are rewritten, to LOCAL_IP_ADDRESS on port
     * 8888 under phpliight; other URIs pass through. The switch is read when setUri runs, not at
     * execute().
     */
    public void setUri(Uri uri) {
        //host locally?
        this.uri = PHP_USE_LOCAL_HOST ? Uri.parse(uri.toString().replace("https://php.backend.example/", "http://" + LOCAL_IP_ADDRESS + ":8888/phpliight/")) : uri;
    }

    public void setUri(Uri.Builder builder) {
        setUri(builder.build());
    }

    public void setListener(OnTaskCompletedListener listener) {
        this.listener = listener;
    }

    public void setJSONBody(JSONObject jsonBody, boolean gzip) {
        this.jsonBody = jsonBody;
        this.gzipBody = gzip;
    }

    /**
     * 1 posts the JSON body; anything else is a GET.
     */
    public void setRequestMethod(int requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void execute() {
        new Thread(() -> {
            String[] answer = request();
            // Retries only on NO_CONNECTION, never on an HTTP error; e.g. maxRetries 2 allows
            // three attempts with about two extra seconds of waiting. An interrupt stops retrying
            // and keeps the last answer.
            for (int retry = 0; retry < maxRetries && answer[2].equals(String.valueOf(NO_CONNECTION)); retry++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
                answer = request();
            }
            final String[] result = answer;
            new Handler(Looper.getMainLooper()).post(() -> {
                // With no listener set, the answer is dropped.
                if (listener != null)
                    listener.onComplete(result[0], Integer.parseInt(result[1]), Integer.parseInt(result[2]));
            });
        }).start();
    }

    /**
     * Returns body, HTTP code and custom code as text.
     */
    private String[] request() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Without a stored firid the header carries the text "null"; a null context sends no
            // header.
            if (context != null) connection.setRequestProperty("firid", Auth.getFirid(context, "null"));
            if (requestMethod == 1) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (gzipBody) connection.setRequestProperty("Content-Encoding", "gzip");
                // A null body is sent as an empty JSON object.
                byte[] body = (jsonBody == null ? "{}" : jsonBody.toString()).getBytes(StandardCharsets.UTF_8);
                // Closing the gzip stream writes its trailer, so the body is complete before
                // getResponseCode is called.
                try (OutputStream os = gzipBody ? new GZIPOutputStream(connection.getOutputStream()) : connection.getOutputStream()) {
                    os.write(body);
                }
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // Error answers are read from the error stream, which may be null, giving an empty
            // body.
            InputStream is = ok ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (is != null) {
                is.transferTo(bytes);
                is.close();
            }
            return new String[]{bytes.toString("UTF-8"), String.valueOf(code), String.valueOf(ok ? SUCCESS : HTTP_ERROR)};
        } catch (Exception e) {
            // Any exception, including a 15 s connect or 30 s read timeout, becomes NO_CONNECTION
            // with HTTP code 0 and the exception's text as the body.
            return new String[]{String.valueOf(e), "0", String.valueOf(NO_CONNECTION)};
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
