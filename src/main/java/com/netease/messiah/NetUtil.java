/*
 * Builds URL-encoded form strings and runs one blocking HTTP request, returning the whole response
 * body as a UTF-8 string.
 */
package com.netease.messiah;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetUtil {

    /** The map as a form string: "a=1&b=x+y", names and values URL-encoded in UTF-8, in the map's order. */
    public static String encodeQs(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder qs = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes only between pairs; an empty map yields an empty string.
            if (qs.length() > 0) {
                qs.append('&');
            }
            // URLEncoder turns a space into '+' and reserved characters into %XX of their UTF-8
            // bytes, so "a&b" becomes "a%26b".
            qs.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            qs.append('=');
            qs.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return qs.toString();
    }

    /**
     * Performs the request and returns the response body. A POST sends body, or encodeQs(params)
     * when body is null.
     */
    public static String doHttp(String url, String method, String body, Map<String, String> params,
                                Map<String, String> headers) throws IOException {
        // openConnection does not connect yet, so the method and headers below can still be set.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // headers must not be null; pass an empty map to send none.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only POST sends a body; for any other method, body and params are ignored.
            if ("POST".equals(method)) {
                byte[] data = (body != null ? body : encodeQs(params)).getBytes("UTF-8");
                // setDoOutput must come before getOutputStream, and the stream is closed before
                // the response is read so the request body is complete.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
            }
            // For HTTP status 400 and above, getInputStream throws IOException, so the caller gets
            // the exception instead of an error body.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int size;
            // Reads until read returns -1 at the end of the stream, appending each chunk of up to
            // 4096 bytes.
            while ((size = is.read(buff)) > 0) {
                content.write(buff, 0, size);
            }
            is.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return content.toString("UTF-8");
        } finally {
            // Runs on success and on any exception, so the connection is released either way.
            conn.disconnect();
        }
    }
}
