/*
 * Sends blocking POST requests through one shared OkHttpClient and returns the raw response body
 * bytes.
 */
package org.cyrovan.framework.util;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP工具，基于OkHttp
 */
public final class HttpUtil {

    private static final int NOT_FOUND = 404;

    /**
     * The client is reused, so its connection pool and threads are shared by all calls.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private HttpUtil() {
    }

    /**
     * POST请求，返回响应体; null when the service does not serve the path (404)
     */
    public static byte[] post(String url, Headers headers, RequestBody body) throws IOException {
        Request request = new Request.Builder().url(url).headers(headers).post(body).build();
        // try-with-resources closes the response, which returns its connection to the pool on the
        // null paths too.
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            if (response.code() == NOT_FOUND || responseBody == null) {
                return null;
            }
            // Any other status, 500 included, still returns the body, so a caller can tell success
            // from error only by reading it.
            return responseBody.bytes();
        }
    }
}
