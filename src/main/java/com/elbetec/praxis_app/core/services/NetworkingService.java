/*
 * Both public methods share request, which defers execute into Observable.fromCallable, so every
 * subscription opens its own connection. execute builds the URL from the backend_url entry plus
 * the path, adds a bearer token when one is stored, and writes the request values as a JSON object
 * or a form-encoded body. It then parses the answer and sets code, status and message on the same
 * call object it was given, and also posts a 401 to AppMessageService.
 */
package com.elbetec.praxis_app.core.services;

import android.util.Log;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.events.AppMessageEvent;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import a4.d_2;
import e4.b_2;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Sends a call's "request" values to the backend and puts the answer into the same call: "code"
 * (the HTTP status, 0 when no answer came), "xml" or "json", the status and, on an error, the
 * answer's error key as message. The I/O runs on Schedulers.io(); the call comes back on the main
 * thread, and never as an error.
 */
public class NetworkingService {

    private static final String TAG = "net";

    public Observable<d_2> performBackendRequest(String method, String path, Map<String, String> headers, d_2 call) {
        return request(method, path, headers, call, false);
    }

    public Observable<d_2> performBackendJSONRequest(String method, String path, Map<String, String> headers, d_2 call) {
        return request(method, path, headers, call, true);
    }

    private Observable<d_2> request(String method, String path, Map<String, String> headers, d_2 call, boolean json) {
        // Nothing runs until subscription; each subscriber triggers a new request, and the same
        // call object is filled again each time.
        return Observable.fromCallable(() -> execute(method, path, headers, call, json))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private d_2 execute(String method, String path, Map<String, String> headers, d_2 call, boolean json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(a4.e_2.c("backend_url") + path).openConnection();
            connection.setRequestMethod(method);
            // The connect limit is 15 s and the read limit 30 s; exceeding either throws a
            // SocketTimeoutException, an IOException, so it ends in the no-connection branch
            // below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", json ? "application/json" : "application/xml");
            String token = AccountInfo.getInstance().getCredentials().getToken();
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            // Caller headers come after Accept and Authorization and can replace them, but
            // Content-Type is set later still and wins over a caller's value.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            b_2 params = call.b("request");
            // Without a request entry, as in the GET for the account, no body is written and
            // doOutput stays off.
            if (params != null) {
                byte[] body = (json ? new JSONObject(params.values).toString() : formEncode(params.values))
                        .getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            // A status of 400 or above is read from the error stream, which can be null; read then
            // returns an empty string.
            String answer = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            call.c("code", code);
            String errorKey;
            if (json) {
                c4.a_2 result = c4.a_2.m(answer);
                call.c("json", result);
                errorKey = (String) result.q().get("error");
            } else {
                g4.a_2 result = new g4.a_2(answer);
                call.c("xml", result);
                errorKey = result.c;
            }
            // Only 200 to 299 count as success; any other status, including a 3xx the connection
            // did not follow, becomes ERROR carrying the answer's error key, which may be null.
            if (code >= 200 && code <= 299) {
                call.b = d_2.a_2.SUCCESS;
            } else {
                call.b = d_2.a_2.ERROR;
                call.a = errorKey;
                if (code == 401) {
                    // post runs on the I/O thread, so AppMessageService subscribers receive the
                    // 401 there, before the call itself is delivered on the main thread.
                    a4.b_2.b().d(AppMessageService.class).post(new AppMessageEvent(code, errorKey));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "no answer from the backend", e);
            // Code 0 with the fixed key error_no_connection tells callers that no HTTP answer was
            // parsed.
            call.c("code", 0);
            call.b = d_2.a_2.ERROR;
            call.a = "error_no_connection";
        }
        return call;
    }

    /**
     * Joins key=value pairs with &, URL-encoding both sides as UTF-8, and turns a null value into
     * an empty one; for example, user "a b" and x null give user=a+b&x=, in the map's iteration
     * order.
     */
    private static String formEncode(Map<String, String> values) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(value.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value.getValue() == null ? "" : value.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1; the try block closes the stream on
            // every path.
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
