package com.garviren.tencentimpro;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the sdktoken licence service. Both calls are synchronous POSTs of JSON to the base URL
 * (the system property sdktoken.baseUrl, this machine by default) plus the path; any failure to
 * get an HTTP 200 answer with a JSON body refuses.
 */
public class RYIMProUtils {

    /**
     * A lazily made singleton; the class holds no other state.
     */
    private static RYIMProUtils instance;

    /**
     * Used for the connect timeout and again for the read timeout.
     */
    private static final int TIMEOUT_MS = 3000;

    protected RYIMProUtils() {
    }

    public static RYIMProUtils getInstance() {
        if (instance == null) {
            instance = new RYIMProUtils();
        }
        return instance;
    }

    /** True only when the service approves: HTTP 200 and a body whose status is true. */
    public boolean checkAuth(String path, JSONObject params) {
        JSONObject res = this.post(path, params);
        // A body without status reads as false, so it refuses.
        return res != null && res.getBooleanValue("status");
    }

    /** The service's userSig for the user, null on any failure. */
    public String getUserSig(String path, String userId) {
        JSONObject params = new JSONObject();
        params.put("userId", userId);
        JSONObject res = this.post(path, params);
        // A body without userSig also gives null.
        return res == null ? null : res.getString("userSig");
    }

    private JSONObject post(String path, JSONObject params) {
        String baseUrl = System.getProperty("sdktoken.baseUrl", "http://localhost:8787");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            // Any answer other than 200 gives null, and its body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // A JSON array or scalar body gives null, just as an unparsable one does.
            Object json = JSON.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
            return json instanceof JSONObject ? (JSONObject) json : null;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
