/*
 * Stand-in for the app's servers, which can't be had here: the REST API (with its OAuth token and
 * translation endpoints), the video-file server, and the chat server (Apache Vysper). One
 * in-memory state, loaded from a seed file (stubs/seed.json), changes as requests arrive; every
 * request is logged for inspection. Everything listens on 127.0.0.1 only.
 */
package com.zendaza.argo.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ArgoStandIn {

    // region <Seed: the shape of seed.json>
    public static class User {
        public String userCallNumber, userName, genderCode, countryCode, languageCode, timezone, modDateGMT;
        public boolean needThumbImg, needProfileImg;
        /** "#RRGGBB": the colour of the user's picture; none means no picture. */
        public String picture;
        /** SUSPEND: can't be added as a friend. */
        public String status;
    }

    public static class Friend {
        public String friendUserCallNumber, friendStatusCode, modDateGMT;
        public int relationStatus;
        public User friendUser;
    }

    public static class Video {
        public int videoNumber;
        public String userCallNumber, payDirectCallTokenId;
    }

    public static class Seed {
        public String chatPassword;
        public List<User> users = new ArrayList<>();
        public Map<String, List<Friend>> friends = new LinkedHashMap<>();
        public Map<String, Integer> tokenCosts = new LinkedHashMap<>();
        public Map<String, Integer> balances = new LinkedHashMap<>();
        public Map<String, Integer> products = new LinkedHashMap<>();
        public List<String> prohibitedWords = new ArrayList<>();
        public boolean recommendVideo;
        public List<Video> videos = new ArrayList<>();
    }
    // endregion

    /** A request as it arrived: its parameters come from the query, a form or multipart body. */
    public static class Request {
        public final String method, path, authorization, contentType;
        public final Map<String, String> params;

        Request(String method, String path, String authorization, String contentType, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.contentType = contentType;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private static final int PAGE_SIZE = 6;
    private static final Gson gson = new Gson();

    private final File seedFile;
    public Seed state;
    /** Safe to read while the servers add to it. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<String> tokens = new ArrayList<>();
    private HttpServer http;
    private XMPPServer chat;
    private int chatPort;

    public ArgoStandIn(File seedFile) throws IOException {
        this.seedFile = seedFile;
        reset();
    }

    /** Back to the seed's state, with an empty request log. */
    public synchronized void reset() throws IOException {
        state = gson.fromJson(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8), Seed.class);
        requests.clear();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int chatPort() {
        return chatPort;
    }

    /**
     * Starts the HTTP servers on a free port and the chat server on another, with an account per
     * seeded user; the keystore holds the chat server's certificate for 127.0.0.1.
     */
    public void start(File keystore, String keystorePassword) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();

        MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
        AccountManagement accounts = (AccountManagement) storage.retrieve(AccountManagement.class);
        for (User user : state.users) {
            accounts.addUser(EntityImpl.parseUnchecked(user.userCallNumber + "@127.0.0.1"), state.chatPassword);
        }
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0)) {
            chatPort = probe.getLocalPort();
        }
        chat = new XMPPServer("127.0.0.1");
        chat.setStorageProviderRegistry(storage);
        chat.setTLSCertificateInfo(keystore, keystorePassword);
        chat.addEndpoint(new LoopbackEndpoint(chatPort));
        chat.start();
    }

    /** Every access token handed out so far stops working: API calls answer 403. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    public void stop() {
        http.stop(0);
        chat.stop();
    }

    /** Vysper's TCP endpoint binds every interface; this one binds 127.0.0.1 alone. */
    private static class LoopbackEndpoint implements Endpoint {
        private final int port;
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;

        LoopbackEndpoint(int port) {
            this.port = port;
        }

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        @Override
        public void start() throws IOException {
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            // Vysper leaves a client's closing stream tag unanswered, so a client signing out would
            // wait out its reply timeout; this answers it and closes the connection.
            chain.addLast("streamEnd", new IoFilterAdapter() {
                @Override
                public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
                    boolean end = false;
                    if (message instanceof IoBuffer) {
                        IoBuffer buffer = (IoBuffer) message;
                        byte[] bytes = new byte[buffer.remaining()];
                        buffer.mark().get(bytes).reset();
                        String text = new String(bytes, StandardCharsets.UTF_8);
                        end = text.contains("</stream:stream>");
                        // Smack renews its parser only after it hands the SASL success on, so an
                        // instant answer to a restarted stream can reach the old parser, which fails
                        // on the new XML declaration: a restart is answered after a remote
                        // server's latency.
                        if (text.contains("<stream:stream") && session.setAttribute("streamOpened", true) != null) {
                            Thread.sleep(200);
                        }
                    }
                    next.messageReceived(session, message);
                    if (end) {
                        session.write(IoBuffer.wrap("</stream:stream>".getBytes(StandardCharsets.UTF_8)));
                        session.close(false);
                    }
                }
            });
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            acceptor.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter();
            adapter.setServerRuntimeContext(context);
            acceptor.setHandler(adapter);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress("127.0.0.1", port));
        }

        @Override
        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }

    // region <State>
    public synchronized User user(String callNumber) {
        for (User user : state.users) {
            if (user.userCallNumber.equals(callNumber)) {
                return user;
            }
        }
        return null;
    }

    public synchronized Friend friend(String owner, String callNumber) {
        for (Friend friend : friendsOf(owner)) {
            if (friend.friendUserCallNumber.equals(callNumber)) {
                return friend;
            }
        }
        return null;
    }

    private List<Friend> friendsOf(String owner) {
        return state.friends.computeIfAbsent(owner, k -> new ArrayList<>());
    }

    private List<Video> videos(String owner, boolean own) {
        List<Video> list = new ArrayList<>();
        for (Video video : state.videos) {
            if (video.userCallNumber.equals(owner) == own) {
                list.add(video);
            }
        }
        return list;
    }

    private Map<String, Object> videoInfo(Video video) {
        User host = user(video.userCallNumber);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("userCallNumber", host.userCallNumber);
        user.put("userName", host.userName);
        user.put("countryCode", host.countryCode);
        user.put("languageCode", host.languageCode);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("user", user);
        info.put("host", Collections.singletonMap("payDirectCallTokenId", video.payDirectCallTokenId));
        info.put("video", Collections.singletonMap("videoNumber", video.videoNumber));
        return info;
    }

    private static byte[] picture(String colour, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
    // endregion

    // region <HTTP>
    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex.getRequestBody());
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        requests.add(new Request(method, path, auth, contentType, params));

        // Any POST here gets a fresh random token; the stub checks no credentials or grant type,
        // as a real OAuth token endpoint would.
        if (path.equals("/oauth/token") && method.equals("POST")) {
            String token = UUID.randomUUID().toString();
            synchronized (this) {
                tokens.add(token);
            }
            JsonObject json = new JsonObject();
            json.addProperty("access_token", token);
            json.addProperty("token_type", "bearer");
            json(ex, 200, json);
            return;
        }
        if (path.equals("/translate") && method.equals("POST")) {
            // Answers with the text it was given, untranslated.
            json(ex, 200, Collections.singletonMap("translatedText", params.get("text")));
            return;
        }
        if (path.startsWith("/api/")) {
            synchronized (this) {
                if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                    send(ex, 403, "text/plain", new byte[0]);
                    return;
                }
            }
            synchronized (this) {
                api(ex, method, path.substring(4), params);
            }
            return;
        }
        if (path.startsWith("/vf/")) {
            synchronized (this) {
                videoFiles(ex, method, path.substring(3), params);
            }
            return;
        }
        send(ex, 404, "text/plain", new byte[0]);
    }

    private void api(HttpExchange ex, String method, String path, Map<String, String> params) throws IOException {
        Matcher m;
        if ((m = match("/user/([^/]+)", path)) != null) {
            User user = user(m.group(1));
            if (user == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else if (method.equals("PUT")) {
                if (params.containsKey("userName")) {
                    user.userName = params.get("userName");
                }
                json(ex, 200, user);
            } else {
                json(ex, 200, user);
            }
        } else if ((m = match("/user/([^/]+)/profile/image", path)) != null) {
            User user = user(m.group(1));
            if (user == null || user.picture == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "image/png", picture(user.picture, "THUMBNAIL".equals(params.get("mode")) ? 48 : 96));
            }
        } else if ((m = match("/user/([^/]+)/device", path)) != null) {
            json(ex, 200, params);
        } else if (path.equals("/token/info")) {
            List<Map<String, Object>> costs = new ArrayList<>();
            for (Map.Entry<String, Integer> e : state.tokenCosts.entrySet()) {
                Map<String, Object> cost = new LinkedHashMap<>();
                cost.put("tokenId", e.getKey());
                cost.put("cost", e.getValue());
                costs.add(cost);
            }
            json(ex, 200, costs);
        } else if ((m = match("/user/([^/]+)/token", path)) != null) {
            String owner = m.group(1);
            int balance = state.balances.getOrDefault(owner, 0);
            if (method.equals("POST")) {
                Integer coins = state.products.get(params.get("whereUseCode"));
                // Coins are credited for any non-null purchaseToken, which the stub never verifies
                // with a store.
                if (coins == null || params.get("purchaseToken") == null) {
                    send(ex, 400, "text/plain", new byte[0]);
                    return;
                }
                balance += coins;
                state.balances.put(owner, balance);
            }
            json(ex, 200, Collections.singletonMap("remainToken", balance));
        } else if ((m = match("/user/([^/]+)/friend", path)) != null) {
            List<Friend> list = new ArrayList<>();
            for (Friend friend : friendsOf(m.group(1))) {
                Friend joined = gson.fromJson(gson.toJson(friend), Friend.class);
                joined.friendUser = user(friend.friendUserCallNumber);
                list.add(joined);
            }
            json(ex, 200, list);
        } else if ((m = match("/user/([^/]+)/friend/beCutout", path)) != null) {
            List<String> owners = new ArrayList<>();
            for (String owner : state.friends.keySet()) {
                Friend me = friend(owner, m.group(1));
                if (me != null && "CUTOUT".equals(me.friendStatusCode)) {
                    owners.add(owner);
                }
            }
            json(ex, 200, owners);
        } else if ((m = match("/user/([^/]+)/friend/([^/]+)/request", path)) != null) {
            User user = user(m.group(2));
            if (user == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else if ("SUSPEND".equals(user.status)) {
                send(ex, 403, "text/plain", new byte[0]);
            } else {
                Friend friend = friend(m.group(1), user.userCallNumber);
                if (friend == null) {
                    friend = new Friend();
                    friend.friendUserCallNumber = user.userCallNumber;
                    friend.friendStatusCode = "NORMAL";
                    friend.modDateGMT = user.modDateGMT;
                    friendsOf(m.group(1)).add(friend);
                }
                friend.relationStatus = 0;
                json(ex, 200, friend);
            }
        } else if ((m = match("/user/([^/]+)/friend/([^/]+)/sync", path)) != null) {
            User user = user(m.group(2));
            if (user != null) {
                user.needThumbImg = false;
            }
            json(ex, 200, Collections.emptyMap());
        } else if ((m = match("/user/([^/]+)/friend/([^/]+)", path)) != null && method.equals("PUT")) {
            Friend friend = friend(m.group(1), m.group(2));
            if (friend == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                friend.friendStatusCode = params.get("friendStatusCode");
                json(ex, 200, friend);
            }
        } else if (match("/user/([^/]+)/report/([^/]+)", path) != null || path.equals("/appEvent")) {
            json(ex, 200, Collections.emptyMap());
        } else if (path.equals("/prohibited")) {
            json(ex, 200, state.prohibitedWords);
        } else if (path.equals("/server")) {
            json(ex, 200, Collections.singletonMap("vfServerUrl", baseUrl() + "/vf/"));
        } else if (path.equals("/recommendVideo/setting")) {
            json(ex, 200, Collections.singletonMap("useRecommendVideo", state.recommendVideo));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void videoFiles(HttpExchange ex, String method, String path, Map<String, String> params) throws IOException {
        Matcher m;
        if (path.equals("/recommend")) {
            String owner = params.get("userCallNumber");
            List<Video> all = videos(owner, false);
            int from = Math.min(all.size(), Integer.parseInt(params.getOrDefault("page", "0")) * PAGE_SIZE);
            List<Map<String, Object>> page = new ArrayList<>();
            for (Video video : all.subList(from, Math.min(all.size(), from + PAGE_SIZE))) {
                page.add(videoInfo(video));
            }
            json(ex, 200, page);
        } else if ((m = match("/user/([^/]+)/video", path)) != null) {
            List<Map<String, Object>> own = new ArrayList<>();
            for (Video video : videos(m.group(1), true)) {
                own.add(videoInfo(video));
            }
            json(ex, 200, own);
        } else if ((m = match("/user/([^/]+)/video/(\\d+)", path)) != null) {
            Video found = null;
            for (Video video : state.videos) {
                if (video.userCallNumber.equals(m.group(1)) && video.videoNumber == Integer.parseInt(m.group(2))) {
                    found = video;
                }
            }
            if (found == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else if (method.equals("DELETE")) {
                state.videos.remove(found);
                json(ex, 200, Collections.emptyMap());
            } else {
                // The body is a short line of text naming the video, not video data, though it is
                // sent as video/mp4.
                send(ex, 200, "video/mp4", ("argo video " + found.videoNumber).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Text parts give their value; a file part gives "file:<its file name>". */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            String value = part.substring(split + 4).replaceFirst("\r\n$", "");
            params.put(name.group(1), file.find() ? "file:" + file.group(1)
                    : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
    // endregion
}
