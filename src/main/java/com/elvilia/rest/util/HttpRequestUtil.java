/*
 * Sends HTTP requests with a JSON content type through HttpURLConnection and returns the response
 * body as a UTF-8 string. sendGet puts the parameter in the URL, while sendPost and sendPut send
 * it as the body, and all three go through send. Any exception is printed and returned as an empty
 * string.
 */
package com.elvilia.rest.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * http请求工具类
 */
public class HttpRequestUtil {

    /**
     * 发送GET请求
     * @param url 请求地址
     * @param param 请求参数，形如 name1=value1&name2=value2
     * @return 响应内容，请求失败时返回空串
     */
    public static String sendGet(String url, String param) {
        return send("GET", url + "?" + param, null);
    }

    /**
     * 发送POST请求
     * @param url 请求地址
     * @param param 请求体(JSON)
     * @return 响应内容，请求失败时返回空串
     */
    public static String sendPost(String url, String param) {
        return send("POST", url, param);
    }

    /**
     * 发送PUT请求
     * @param url 请求地址
     * @param param 请求体(JSON)
     * @return 响应内容，请求失败时返回空串
     */
    public static String sendPut(String url, String param) {
        return send("PUT", url, param);
    }

    private static String send(String method, String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (null != body) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream ret = new ByteArrayOutputStream();
            // For a status of 400 or more getInputStream throws, so the caller gets an empty
            // string rather than the error body.
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    ret.write(buf, 0, n);
                }
            }
            return new String(ret.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
