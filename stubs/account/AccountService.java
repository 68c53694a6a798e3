/*
 * Serves signup, login, me and logout as JSON over HTTP from in-memory maps: signup and login
 * create a session with a random 64-hex-character token that expires thirty days later, me looks
 * the session up by its Bearer token, and logout removes it. Passwords are kept as PBKDF2-SHA256
 * hashes with a random 16-byte salt. A taken username gets 409, an exception while handling gives
 * 400, and any other path or method gives 404.
 */
package account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the account service that AuthApi calls (a sign-in service that can't be had here): a plain
 * HTTP server on loopback with JSON bodies for signup, login, me and logout under /api/auth/. Accounts and
 * sessions live in memory; passwords are kept as salted PBKDF2 hashes. Started with approval, a signup is
 * answered {"status": "pending"} and that account cannot sign in.
 * Alone: java -cp ... account.AccountService [port] [--approval]
 */
public final class AccountService {
    static final long SESSION_MS = 30L * 24 * 60 * 60 * 1000;
    final Map<String, JSONObject> accounts = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    public volatile boolean approval;
    final HttpServer server;

    public AccountService(String host, int port, boolean approval) throws IOException {
        this.approval = approval;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/api/auth/", this::handle);
    }

    public AccountService start() { server.start(); return this; }
    public void stop() { server.stop(0); }

    void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/auth/".length());
        boolean post = exchange.getRequestMethod().equals("POST");
        JSONObject reply;
        int status = 200;
        try {
            JSONObject body = post ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            String token = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
            if (post && endpoint.equals("signup")) {
                String name = body.getString("username"), salt = Base64.getEncoder().encodeToString(bytes(16));
                JSONObject account = new JSONObject().put("id", UUID.randomUUID().toString()).put("username", name).put("salt", salt).put("hash", hash(body.getString("password"), salt)).put("approved", !approval);
                if (accounts.putIfAbsent(name, account) != null) { status = 409; reply = error("That username is taken."); }
                else reply = approval ? new JSONObject().put("status", "pending") : session(account);
            } else if (post && endpoint.equals("login")) {
                JSONObject account = accounts.get(body.optString("username"));
                if (account == null || !account.getString("hash").equals(hash(body.optString("password"), account.getString("salt")))) { status = 401; reply = error("Wrong username or password."); }
                else if (!account.getBoolean("approved")) { status = 403; reply = error("Your account is waiting for approval."); }
                else reply = session(account);
            } else if (!post && endpoint.equals("me")) {
                JSONObject session = sessions.get(token);
                if (session == null || session.getLong("expires") <= System.currentTimeMillis()) { status = 401; reply = error("Please sign in again."); }
                else reply = new JSONObject().put("user", session.getJSONObject("user"));
            } else if (post && endpoint.equals("logout")) {
                sessions.remove(token);
                reply = new JSONObject();
            } else { status = 404; reply = error("Not found"); }
        } catch (Exception e) { status = 400; reply = error("Bad request"); }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    JSONObject session(JSONObject account) throws Exception {
        StringBuilder token = new StringBuilder();
        for (byte b : bytes(32)) token.append(String.format("%02x", b & 255));
        JSONObject user = new JSONObject().put("id", account.getString("id")).put("username", account.getString("username"));
        JSONObject session = new JSONObject().put("user", user).put("token", token.toString()).put("expires", System.currentTimeMillis() + SESSION_MS);
        sessions.put(token.toString(), session);
        return session;
    }

    byte[] bytes(int count) { byte[] out = new byte[count]; random.nextBytes(out); return out; }
    static JSONObject error(String message) { return new JSONObject(Map.of("error", message)); }
    static String hash(String password, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 65536, 256);
        return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18181;
        new AccountService("127.0.0.1", port, args.length > 1 && args[1].equals("--approval")).start();
        System.out.println("Account service stand-in on http://127.0.0.1:" + port + "/api/auth/");
    }
}
