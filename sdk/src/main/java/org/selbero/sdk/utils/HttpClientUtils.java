/*
 * Sends a GET with the given headers through one shared JDK HttpClient. It returns the response
 * body as a string, whatever the status code.
 */
package org.selbero.sdk.utils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * HTTP 请求工具
 */
public class HttpClientUtils {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private HttpClientUtils() {
    }

    /**
     * 发送 GET 请求
     *
     * @param url     请求地址
     * @param headers 请求头
     * @return 响应体
     */
    public static String get(String url, Map<String, String> headers) throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).GET();
        // The map must not be null; an empty map sends no extra headers.
        headers.forEach(builder::header);
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
