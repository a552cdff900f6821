/*
 * A minimal HttpURLConnection client for JSON POST and plain GET, with an optional HTTP proxy and
 * extra headers, that returns UTF-8 response bodies. Both methods share a 30-second connect and
 * read timeout. Both treat any non-2xx status as an IOException carrying the status and the URL.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP 调用
 */
public class HttpUtil {

    /**
     * In milliseconds; it limits the connect wait and each read wait separately, so a whole
     * request can take longer.
     */
    private static final int TIMEOUT = 30000;

    /**
     * 以 JSON 报文 POST，返回应答报文；非 2xx 应答抛出 IOException
     *
     * @param proxy   代理（host:port），为空时按系统设置
     * @param headers 附加请求头，可为空
     */
    public static String doPostJson(String url, String proxy, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection conn;
        if (proxy == null || proxy.trim().isEmpty()) {
            conn = (HttpURLConnection) new URL(url).openConnection();
        } else {
            // Expects exactly host:port. A missing port throws ArrayIndexOutOfBoundsException and
            // a non-numeric port throws NumberFormatException, both before any connection is made.
            String[] hostPort = proxy.trim().split(":");
            conn = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]))));
        }
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // This is set before the custom headers, so a Content-Type entry in headers replaces it.
        conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        // Closing the stream finishes the request body, and getResponseCode below then waits for
        // the reply.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        // Integer division groups statuses by hundreds, so 204 passes while 302 or 404 throw.
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " " + url);
        }
        try (InputStream in = conn.getInputStream()) {
            // On success the whole body is read into memory; on failure the error body is never
            // read.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * GET，返回应答报文；非 2xx 应答抛出 IOException
     *
     * @param proxy   代理（host:port），为空时按系统设置
     * @param headers 附加请求头，可为空
     */
    public static String doGet(String url, String proxy, Map<String, String> headers) throws IOException {
        // Parses host:port inline the same way as doPostJson, and the method defaults to GET
        // because none is set.
        HttpURLConnection conn = (HttpURLConnection) (proxy == null || proxy.trim().isEmpty() ? new URL(url).openConnection()
                : new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.trim().split(":")[0],
                Integer.parseInt(proxy.trim().split(":")[1])))));
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        if (conn.getResponseCode() / 100 != 2) {
            // Calling getResponseCode a second time returns the status already received; it does
            // not send another request.
            throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
