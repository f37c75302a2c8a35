/*
 * Stand-in for the ad server, used by the tests and the example; not the real server. It serves
 * native ads per sid and banner ads from stubs/ads.properties, the creatives of stubs/creatives,
 * and answers impression, click and delete-targeting calls. It prints each request it gets.
 * Alone: java stubs/com/amoad/stub/AdServerStub.java (from the project root).
 */
package com.amoad.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdServerStub {
    public static final int PORT = 18080;
    private static final String BASE = "http://localhost:" + PORT;
    private static final Path DIR = Paths.get("stubs");

    private final HttpServer mServer;
    private final Properties mData = new Properties();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> mFetches = new ConcurrentHashMap<>();

    public AdServerStub() throws IOException {
        try (InputStream in = new FileInputStream(DIR.resolve("ads.properties").toFile())) {
            mData.load(in);
        }
        mServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        new AdServerStub();
        System.out.println("[stub] listening on " + BASE);
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * Each request so far as "PATH?QUERY UA=USER_AGENT".
     */
    public List<String> requests() {
        return mRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String query = exchange.getRequestURI().getRawQuery();
        final String line = path + (query != null ? "?" + query : "") + " UA=" + exchange.getRequestHeaders().getFirst("User-Agent");
        mRequests.add(line);
        System.out.println("[stub] " + line);
        final String sid = param(query, "sid");
        String body;
        if (path.equals("/native") && mData.containsKey("native." + sid)) {
            body = nativeAds(sid, mData.getProperty("native." + sid).trim().split("\\s+"));
        } else if (path.equals("/ad") && mData.containsKey("banner." + sid)) {
            body = banner(mData.getProperty("banner." + sid).trim().split("\\s+"));
        } else if (path.startsWith("/creatives/") && Files.isRegularFile(DIR.resolve(path.substring(1)))) {
            send(exchange, 200, path.endsWith(".gif") ? "image/gif" : "image/png", Files.readAllBytes(DIR.resolve(path.substring(1))));
            return;
        } else if (path.startsWith("/imp/") || path.startsWith("/click/") || path.equals("/dt")) {
            body = "{}";
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private String nativeAds(String sid, String[] spec) {
        final int fetch = mFetches.computeIfAbsent(sid, k -> new AtomicInteger()).incrementAndGet();
        final boolean store = List.of(spec).contains("store");
        final boolean units = List.of(spec).contains("units");
        final StringBuilder ads = new StringBuilder();
        for (int i = 0; i < Integer.parseInt(spec[4]); i++) {
            final String n = fetch + "-" + (i + 1);
            ads.append(ads.length() > 0 ? "," : "").append(String.format("{\"iconUrl\":\"%1$s/creatives/icon.png\","
                    + "\"imageUrl\":\"%1$s/creatives/image.png\",\"titleShort\":\"%2$s ad %3$s\",\"titleLong\":\"The %2$s ad %3$s\","
                    + "\"serviceName\":\"Service %2$s\",\"link\":\"%1$s/click/%2$s/%3$s\",\"unitNum\":%6$d,\"impUrl\":\"%1$s/imp/%2$s/%3$s\","
                    + "\"appId\":\"%4$s\",\"useDirectStore\":%5$d,\"advId\":\"adv%3$s\"}",
                    BASE, sid, n, "com.example.app" + (i + 1), store ? 1 : 0, units ? (i + 1) % 2 : 0));
        }
        return String.format("{\"displayFormat\":\"%s\",\"creativeTypeId\":%s,\"beginIndex\":%s,\"interval\":%s,"
                + "\"numOfUnit\":%d,\"numOfCache\":1,\"fq\":\"%s.%d\",\"expireTimeSec\":%d,\"impDelayMillis\":500,%s\"ads\":[%s]}",
                spec[0], spec[1], spec[2], spec[3], units ? 2 : 1, sid, fetch, List.of(spec).contains("expired") ? 0 : 300,
                List.of(spec).contains("dt") ? "\"appDeleteTargetingUrl\":\"" + BASE + "/dt\"," : "", ads);
    }

    private static String banner(String[] spec) {
        final String common = String.format("\"type\":\"%s\",\"fq\":\"banner\",\"width\":320,\"height\":50,", spec[0]);
        switch (spec[0]) {
            case "img":
                return String.format("{%s\"imp\":\"%2$s/imp/banner\",\"src\":\"%2$s/creatives/%3$s\",\"href\":\"%2$s/click/banner\","
                        + "\"animated\":%4$s}", common, BASE, spec[1], spec[2]);
            case "html":
                return String.format("{%s\"imp\":\"%s/imp/banner\",\"html\":\"%%3Cp%%3EBanner%%20ad%%3C%%2Fp%%3E\"}", common, BASE);
            default:
                return String.format("{%s\"color\":\"#336699\",\"ads\":[{\"imp\":\"%2$s/imp/banner\",\"title\":\"Text%%20ad\","
                        + "\"src\":\"%2$s/creatives/icon.png\",\"href\":\"%2$s/click/banner\"}]}", common, BASE);
        }
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
