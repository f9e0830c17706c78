/*
 * Stand-in for the app's forum and account server, which can't be had here: a small working
 * replacement on the JDK's HTTP server, with its state (users, tokens, posts, likes) in memory.
 * It answers the app's POST form requests with JSON {code, msg, data} on 127.0.0.1, http on port
 * 80 and https on port 443, for every host name the app uses; the test JVM's hosts file points
 * those names at this machine and its trust store holds the certificate made here with keytool.
 */
package forum;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ForumServer implements HttpHandler {
    /** Keystore with the server's key and certificate; the test JVM trusts it (see pom.xml). */
    private static final String KEYSTORE = "target/server.p12";
    private static final String PASSWORD = "changeit";
    private static final String[] NAMES = {"api.example", "v.server.example", "publish-server.example", "localhost"};
    private static final int PAGE_SIZE = 10;
    private static final int EXP_PER_POST = 20;
    private static final int EXP_PER_LIKE = 10;

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final HttpServer http;
    private final HttpsServer https;

    private static class User {
        final int id;
        final String name;
        final String email;
        final String password;

        User(int id, String name, String email, String password) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.password = password;
        }
    }

    private static class Post {
        final int id;
        final User author;
        final String title;
        final String context;
        final String piano;
        final Date time = new Date();
        final Set<User> likes = new LinkedHashSet<>();

        Post(int id, User author, String title, String context, String piano) {
            this.id = id;
            this.author = author;
            this.title = title;
            this.context = context;
            this.piano = piano;
        }
    }

    private ForumServer(int httpPort, int httpsPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/index.php/index/", this);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** Starts a server with no users and no posts on ports 80 and 443. */
    public static ForumServer start() throws Exception {
        return new ForumServer(80, 443);
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public static SSLContext sslContext() throws Exception {
        File file = new File(KEYSTORE);
        if (!file.exists()) {
            makeKeystore(file);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void makeKeystore(File file) throws Exception {
        file.getParentFile().mkdirs();
        StringBuilder san = new StringBuilder("SAN=");
        for (String name : NAMES) {
            san.append(san.length() > 4 ? "," : "").append("dns:").append(name);
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + NAMES[0], "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String path = exchange.getRequestURI().getPath();
        Object answer;
        synchronized (this) {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), form);
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private Map<String, Object> answer(String action, Map<String, String> form) {
        switch (action) {
            case "login":
                return login(form.getOrDefault("user", ""), form.getOrDefault("pw", ""));
            case "register":
                return register(form.getOrDefault("user", ""), form.getOrDefault("email", ""), form.getOrDefault("pw", ""));
            case "forum":
                return forum(form.getOrDefault("page", "1"));
            case "me":
                return me(form.getOrDefault("token", ""));
            case "like":
                return like(form.getOrDefault("token", ""), form.getOrDefault("id", ""));
            case "publish":
                return publish(form.getOrDefault("token", ""), form.getOrDefault("title", ""),
                        form.getOrDefault("context", ""), form.getOrDefault("piano", ""));
            default:
                return null;
        }
    }

    private static Map<String, Object> reply(int code, String msg, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    /** The user of token; null when there is no token (code 105) or it is unknown (code 104). */
    private Map<String, Object> refuse(String token) {
        if (token.isEmpty()) {
            return reply(105, "请先登录", null);
        }
        return tokens.containsKey(token) ? null : reply(104, "身份验证过期，请重新登录", null);
    }

    private Map<String, Object> tokenFor(User user, String msg) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        Map<String, String> data = new HashMap<>();
        data.put("token", token);
        return reply(0, msg, data);
    }

    private Map<String, Object> login(String name, String password) {
        User user = users.get(name);
        if (user == null || !user.password.equals(password)) {
            return reply(101, "用户名或密码错误", null);
        }
        return tokenFor(user, "登录成功");
    }

    private Map<String, Object> register(String name, String email, String password) {
        if (name.isEmpty() || password.isEmpty()) {
            return reply(102, "用户名和密码不能为空", null);
        }
        if (users.containsKey(name)) {
            return reply(102, "用户名已存在", null);
        }
        User user = new User(users.size() + 1, name, email, password);
        users.put(name, user);
        return tokenFor(user, "注册成功");
    }

    private Map<String, Object> forum(String pageText) {
        int page;
        try {
            page = Integer.parseInt(pageText);
        } catch (NumberFormatException e) {
            page = 0;
        }
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || from >= posts.size()) {
            return reply(103, "空空如也", null);
        }
        List<Map<String, String>> data = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (int i = posts.size() - 1 - from; i >= 0 && data.size() < PAGE_SIZE; i--) {
            Post post = posts.get(i);
            Map<String, String> row = new LinkedHashMap<>();
            row.put("id", String.valueOf(post.id));
            row.put("title", post.title);
            row.put("context", post.context);
            row.put("piano", post.piano);
            row.put("nickname", post.author.name);
            row.put("head", "default.png");
            row.put("btime", format.format(post.time));
            row.put("hot", String.valueOf(post.likes.size()));
            row.put("post", "0");
            // the forum request carries no token, so no one's like can be shown
            row.put("uid", "unlike");
            data.add(row);
        }
        return reply(0, "", data);
    }

    private Map<String, Object> me(String token) {
        Map<String, Object> refused = refuse(token);
        if (refused != null) {
            return refused;
        }
        User user = tokens.get(token);
        int threads = 0;
        int exp = 0;
        for (Post post : posts) {
            if (post.author == user) {
                threads++;
                exp += EXP_PER_POST + EXP_PER_LIKE * post.likes.size();
            }
        }
        Map<String, String> data = new HashMap<>();
        data.put("nickname", user.name);
        data.put("exp", String.valueOf(exp));
        // the server has no follow feature, so no one follows and no one is followed
        data.put("follow", "0");
        data.put("fan", "0");
        data.put("thread", String.valueOf(threads));
        data.put("head", "default.png");
        return reply(0, "", data);
    }

    private Map<String, Object> like(String token, String id) {
        Map<String, Object> refused = refuse(token);
        if (refused != null) {
            return refused;
        }
        User user = tokens.get(token);
        for (Post post : posts) {
            if (String.valueOf(post.id).equals(id)) {
                boolean unliked = post.likes.remove(user);
                if (!unliked) {
                    post.likes.add(user);
                }
                Map<String, String> data = new HashMap<>();
                data.put("likes", String.valueOf(post.likes.size()));
                data.put("result", post.likes.contains(user) ? String.valueOf(user.id) : "unlike");
                return reply(0, unliked ? "已取消" : "已点赞", data);
            }
        }
        return reply(106, "帖子不存在", null);
    }

    private Map<String, Object> publish(String token, String title, String context, String piano) {
        if (!tokens.containsKey(token)) {
            return reply(105, "请先登录", null);
        }
        if (piano.isEmpty()) {
            return reply(107, "钢琴码为空，无法发布", null);
        }
        posts.add(new Post(posts.size() + 1, tokens.get(token), title, context, piano));
        return reply(0, "发布成功", null);
    }
}
