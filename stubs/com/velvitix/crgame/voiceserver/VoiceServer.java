// Stand-in for the game's voice servers (the HTTP login, event and upload endpoints, and the TCP
// signaling server whose address the login returns). They are not rebuilt here: this is a plain server
// on 127.0.0.1 that speaks the project's protocol with the project's own generated classes and
// EncryptionUtil, so that the voice chat can run from the start example and the tests. No media flows.
package com.velvitix.crgame.voiceserver;

import com.ixtefen.android.vodka.utils.EncryptionUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import protocommon.Common;
import protohttp.Http;

/**
 * POST /MajorLogin answers a token, the signaling address and the net configs; /LogEvent,
 * /ReportedUpload and /PcmDumpUpload keep what arrives under the data folder. Standard input takes
 * the commands drop, kick and list.
 */
public class VoiceServer {
    /** The app key and secret that MajorLogin accepts. */
    public String appKey = "k1";
    public String appSecret = "s1";
    /** The net-config name/value list sent with each login (VodkaNetConfigs' @ConfigKey names). */
    public final Map<String, String> configs = new LinkedHashMap<>();

    final Map<String, String[]> sessions = new ConcurrentHashMap<>(); // token -> {account id, platform}
    private final File dir;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SignalingServer signaling;

    public VoiceServer(int httpPort, int tcpPort, File dir) throws IOException {
        this.dir = dir;
        InetAddress local = InetAddress.getLoopbackAddress();
        signaling = new SignalingServer(this, tcpPort);
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.setExecutor(executor);
        http.createContext("/MajorLogin", this::majorLogin);
        http.createContext("/LogEvent", this::logEvent);
        http.createContext("/ReportedUpload", this::upload);
        http.createContext("/PcmDumpUpload", this::upload);
        http.start();
        String self = httpUrl();
        configs.put("EVENT_REPORT_ADDRESS", self);
        configs.put("REPORT_ADDRESS", self);
        configs.put("EVENT_REPORT_INTERNAL", "10000");
        configs.put("TCP_TIMEOUT", "5000");
        configs.put("TCP_HEARTBEAT_INTERNAL", "2000");
        configs.put("TCP_RETRY_DELAY_MS", "1000");
        configs.put("TCP_MAX_RETRY_DELAY_MS", "3000");
        configs.put("AUDIO_PCM_DUMP_ENABLE", "1");
        configs.put("STATS_SKIP_MEMBER_THRESHOLD", "16");
        configs.put("1_AUDIO_NS_ALG", "2");
        log("http " + self + ", signaling 127.0.0.1:" + signaling.port() + ", files under " + dir.getAbsolutePath());
    }

    public static void main(String[] args) throws IOException {
        VoiceServer server = new VoiceServer(Integer.getInteger("http.port", 39001),
                Integer.getInteger("tcp.port", 39002), new File("target/voice-server"));
        log("commands: list | drop <account> | kick <account> [code 1-5]");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            log(server.command(line));
        }
        // Standard input closed (e.g. started in the background): keep serving.
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int signalingPort() {
        return signaling.port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        signaling.stop();
    }

    /** list | drop <account> (closes its signaling socket) | kick <account> [code] (account message). */
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "list":
                return signaling.list();
            case "drop":
                return w.length > 1 ? "dropped " + signaling.drop(w[1]) : "drop <account>";
            case "kick":
                return w.length > 1 ? "kicked " + signaling.kick(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1) : "kick <account> [code]";
            default:
                return "unknown command: " + line;
        }
    }

    private void majorLogin(HttpExchange ex) throws IOException {
        Http.CSMajorLoginReq req;
        try {
            req = Http.CSMajorLoginReq.parseFrom(EncryptionUtil.decrypt(ex.getRequestBody().readAllBytes()));
        } catch (Exception e) {
            log("MajorLogin: unreadable request: " + e);
            reply(ex, 400, new byte[0]);
            return;
        }
        if (!appKey.equals(req.getAppKey()) || !appSecret.equals(req.getAppSecret()) || req.getAccountId().isEmpty()) {
            log("MajorLogin refused: appKey=" + req.getAppKey() + " account=" + req.getAccountId());
            reply(ex, 403, new byte[0]);
            return;
        }
        String platform = "";
        for (Common.SDK.ParamFilterValue v : req.getFilterValuesList()) {
            if (v.getParamFilterType() == Common.SDK.EParamFilterType.EParamFilterType_SDK_PLATFORM) {
                platform = v.getValue();
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new String[] {req.getAccountId(), platform});
        Http.CSMajorLoginResp.Builder resp = Http.CSMajorLoginResp.newBuilder()
                .setToken(token)
                .setVoiceServiceAddress("127.0.0.1:" + signaling.port())
                .setServerTimestamp(System.currentTimeMillis());
        configs.forEach((name, value) -> resp.addValues(Common.SDK.Value.newBuilder().setName(name).setValue(value)));
        log("MajorLogin " + req.getAccountId() + " (" + platform + ", region " + req.getRegion() + ", server "
                + req.getServerId() + ", " + req.getFilterValuesCount() + " filter values)");
        try {
            reply(ex, 200, EncryptionUtil.encrypt(resp.build().toByteArray()));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void logEvent(HttpExchange ex) throws IOException {
        String[] session = session(ex);
        if (session == null) {
            return;
        }
        String event;
        try {
            event = new String(EncryptionUtil.decrypt(ex.getRequestBody().readAllBytes()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            reply(ex, 400, new byte[0]);
            return;
        }
        dir.mkdirs();
        Files.write(new File(dir, "events.log").toPath(), (session[0] + " " + event + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        log("LogEvent from " + session[0] + ": " + event.replaceFirst("(?s).*\"event_type\":\"([^\"]*)\".*", "$1"));
        reply(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the multipart "file" part as <data folder>/<path>/<its file name>. */
    private void upload(HttpExchange ex) throws IOException {
        String[] session = session(ex);
        if (session == null) {
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        int name = text.indexOf("filename=\"");
        int boundary = type.indexOf("boundary=");
        int start = name < 0 ? -1 : text.indexOf("\r\n\r\n", name);
        int end = start < 0 || boundary < 0 ? -1 : text.indexOf("\r\n--" + type.substring(boundary + 9), start);
        if (end < 0) {
            reply(ex, 400, new byte[0]);
            return;
        }
        String fileName = new File(text.substring(name + 10, text.indexOf('"', name + 10))).getName();
        File folder = new File(dir, ex.getHttpContext().getPath().substring(1));
        folder.mkdirs();
        File file = new File(folder, fileName);
        Files.write(file.toPath(), Arrays.copyOfRange(body, start + 4, end));
        log(ex.getHttpContext().getPath().substring(1) + " from " + session[0] + ": " + file + " (" + file.length() + " bytes)");
        reply(ex, 200, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
    }

    /** The session of the request's "bearer <token>", or null after answering 401. */
    private String[] session(HttpExchange ex) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String[] session = auth.startsWith("bearer ") ? sessions.get(auth.substring(7)) : null;
        if (session == null) {
            log(ex.getRequestURI().getPath() + ": unknown token");
            reply(ex, 401, new byte[0]);
        }
        return session;
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void log(String line) {
        System.out.println("[voice-server] " + line);
    }
}
