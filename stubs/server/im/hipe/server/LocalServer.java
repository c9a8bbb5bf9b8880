/*
 * Local stand-in for the app's REST server, kept in memory, for running and testing the app here.
 * This class is the HTTP side (JDK HttpServer on 127.0.0.1): the API under /api (logic in
 * ServerState), uploaded files under /files/ and asset images under /static/. SMS codes are
 * printed to standard output ("SMS code for +79991234567: 1234") instead of being sent.
 *
 *   java -cp <classes>:<jackson> im.hipe.server.LocalServer [port]      (default port 8080)
 */
package im.hipe.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalServer {
    private final HttpServer mServer;
    private final ExecutorService mThreads;
    private final ServerState mState;
    private final int mPort;

    private LocalServer(int port) throws IOException {
        mThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "hipe-local-server");
            t.setDaemon(true);
            return t;
        });
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mThreads);
        mServer.start();
        mPort = mServer.getAddress().getPort();
        mState = new ServerState("http://127.0.0.1:" + mPort);
    }


    /** While false, every connection is dropped unanswered, as if the network were gone. */
    private volatile boolean mReachable = true;

    public void setReachable(boolean reachable) {
        mReachable = reachable;
    }

    /** Starts a fresh, empty server on 127.0.0.1; port 0 takes a free port. */
    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port);
    }

    /** "http://127.0.0.1:<port>/api", the base the app appends its paths to. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mPort + "/api";
    }

    public int getPort() {
        return mPort;
    }

    /** The last code made by request_code / request_call for this phone, or null. */
    public String lastCode(String phone) {
        return mState.lastCode(phone);
    }

    /** Ends waiting long polls and stops listening. */
    public void stop() {
        mState.stop();
        mServer.stop(0);
        mThreads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Local server (in memory) at " + server.getBaseUrl());
        System.out.flush();
        Thread.currentThread().join(); // the server's threads are daemons; keep the JVM up
    }

    /**
     * Requests being answered now, long polls left out, and when the last answer went out (wall
     * clock millis): the host waits for the app's network work with them.
     */
    private final java.util.concurrent.atomic.AtomicInteger mBusy = new java.util.concurrent.atomic.AtomicInteger();
    private volatile long mLastAnswered;

    public boolean isBusy() {
        return mBusy.get() > 0;
    }

    public long lastAnswered() {
        return mLastAnswered;
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!mReachable) {
            ex.close();
            return;
        }
        boolean poll = ex.getRequestURI().getRawPath().startsWith("/api/polls/");
        if (!poll) {
            mBusy.incrementAndGet();
        }
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!path.equals("/api") && !path.startsWith("/api/")) {
                byte[] file = mState.file(path);
                if (file == null || !ex.getRequestMethod().equals("GET")) {
                    throw ServerState.error("API_ObjectNotFound", "no file " + path);
                }
                send(ex, 200, Placeholders.contentType(path), file);
                return;
            }
            ServerState.Req r = new ServerState.Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.lang = ex.getRequestHeaders().getFirst("Accept-Language");
            List<String> segments = new ArrayList<>();
            for (String s : path.substring(4).split("/")) if (!s.isEmpty()) segments.add(decode(s));
            r.path = segments.toArray(new String[0]);
            parseForm(uri.getRawQuery(), r.params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type.toLowerCase(Locale.ROOT);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), r.params);
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"), r);
            } else if (body.length > 0) {
                try {
                    r.body = ServerState.MAPPER.readTree(body);
                } catch (IOException e) {
                    r.body = null; // routes that need a JSON body answer API_BadParams
                }
            }
            JsonNode answer = mState.handle(r);
            send(ex, 200, "application/json; charset=utf-8", ServerState.MAPPER.writeValueAsBytes(answer));
        } catch (ServerState.ApiException e) {
            // The JDK's HttpURLConnection (the host's) drops the answer to a POST that gets 401
            // (HttpRetryException in streaming mode), so such a POST (a login with a wrong
            // password) gets 403 with the same error code.
            boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
            sendError(ex, post && e.status == 401 ? 403 : e.status, e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, 500, "API_ServerError", String.valueOf(e));
        } finally {
            ex.close();
            if (!poll) {
                mLastAnswered = System.currentTimeMillis();
                mBusy.decrementAndGet();
            }
        }
    }

    private static void sendError(HttpExchange ex, int status, String code, String message) throws IOException {
        ObjectNode o = ServerState.MAPPER.createObjectNode();
        o.put("ok", false);
        o.putObject("error").put("code", code).put("message", message);
        send(ex, status, "application/json; charset=utf-8", ServerState.MAPPER.writeValueAsBytes(o));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(decode(pair), "");
            else into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static final Pattern NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*(\\S+)");

    /** The part named "file" goes to fileBytes/fileName/fileType, other parts to params. */
    private static void parseMultipart(byte[] body, String contentType, ServerState.Req r) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) throw ServerState.error("API_BadParams", "multipart without boundary");
        String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delimiter = "--" + b.group(1);
        int pos = all.indexOf(delimiter);
        while (pos >= 0 && !all.startsWith("--", pos + delimiter.length())) {
            int start = pos + delimiter.length();
            int next = all.indexOf("\r\n" + delimiter, start);
            int split = all.indexOf("\r\n\r\n", start);
            if (next < 0 || split < 0 || split > next) break;
            String headers = all.substring(start, split);
            byte[] content = all.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                if (name.group(1).equals("file")) {
                    Matcher fileName = FILE_NAME.matcher(headers);
                    Matcher partType = PART_TYPE.matcher(headers);
                    r.fileName = fileName.find() ? fileName.group(1) : null;
                    r.fileType = partType.find() ? partType.group(1) : null;
                    r.fileBytes = content;
                } else {
                    r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }
}
