/*
 * Sends JSON POST requests to the backend and hands back the parsed answer on the main thread.
 * Each public method picks a path, a body, whether a token header goes along and whether the
 * answer is a list. They all pass through post, which runs on a shared thread pool, builds the URL
 * from api_base_url and chooses the listener method by status and list flag.
 */
package io.dcloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.click.jjyzc.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the app's backend, whose base URL is the string resource api_base_url. Each request is
 * a JSON POST sent off the main thread; its listener is called on the main thread.
 */
public class NetWork {
    /**
     * A cached pool creates threads as they are needed and reuses idle ones, so several requests
     * run at once and their answers may arrive in any order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Gson GSON = new Gson();

    /**
     * The user's purchase items, each with its ledger.
     */
    public static void sendItemsRequest(Context context, String token, OnRequestResultListener listener) {
        // The body is the empty object {}; the user is identified by the token header alone, and
        // the answer is parsed as a list.
        post(context, "api/widget/items", token, new JsonObject(), true, listener);
    }

    /**
     * The user's ledgers.
     */
    public static void sendLedgersRequest(Context context, String token, OnRequestResultListener listener) {
        post(context, "api/widget/ledgers", token, new JsonObject(), true, listener);
    }

    /**
     * The quote of one product (code) and purity (type).
     */
    public static void sendQuoteRequest(Context context, int size, String code, int page, String type, OnRequestResultListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("size", size);
        body.addProperty("code", code);
        body.addProperty("page", page);
        body.addProperty("type", type);
        // A null token sends no token header, and list false routes the answer to onSuccess.
        post(context, "api/widget/quote", null, body, false, listener);
    }

    private static void post(Context context, String path, String token, JsonObject body, boolean list, OnRequestResultListener listener) {
        String url = context.getString(R.string.api_base_url) + path;
        // The handler is bound to the main looper, not to the calling thread, so the listener runs
        // on the main thread whichever thread called.
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (token != null) {
                    connection.setRequestProperty("token", token);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // For a status of 400 or more the body is read from the error stream, so the
                // server's message can still be parsed below.
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    FileUtils.copy(in, bytes);
                }
                String text = bytes.toString("UTF-8");
                if (status >= 400) {
                    ResponseData error = GSON.fromJson(text, ResponseData.class);
                    // When the error body has no msg or parses to null, as Gson does for an empty
                    // body, the message falls back to the status, as in "HTTP 404".
                    String msg = error != null && error.getMsg() != null ? error.getMsg() : "HTTP " + status;
                    main.post(() -> listener.onError(msg));
                } else if (list) {
                    ResponseListData data = GSON.fromJson(text, ResponseListData.class);
                    main.post(() -> listener.onSuccessList(data));
                } else {
                    ResponseData data = GSON.fromJson(text, ResponseData.class);
                    main.post(() -> listener.onSuccess(data));
                }
            } catch (Exception e) {
                // String.valueOf turns an exception without a message into the text "null" rather
                // than passing null on to the listener.
                main.post(() -> listener.onError(String.valueOf(e.getMessage())));
            }
        });
    }
}
