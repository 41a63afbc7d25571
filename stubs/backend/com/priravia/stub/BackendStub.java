// Stand-in for the app's backend (accounts, codes, billing, tokens, feedback, AI query, app version, /auth/v1 sign-in):
// JDK-only HTTP server on 127.0.0.1 with in-memory state; it takes no payment, so orders stay "created" unless a test calls markPaid.
package com.priravia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Run: {@code java stubs/backend/com/priravia/stub/BackendStub.java [PORT]} (prints its URL and every code it issues).
 * In tests: {@code BackendStub s = BackendStub.start(0)}, point {@code -Dstepview.api.base} (or the system property)
 * at {@code s.baseUrl()}, drive it with the hooks below, {@code s.stop()} at the end.
 *
 * <p>Paths: GET /api/health; POST /api/auth/send-code {phone}; POST /api/auth/email/send-code {email};
 * POST /api/auth/email/login {email, code}; POST /api/auth/register {phone, code, referral?, invite_code?};
 * POST /api/auth/login {account, password}; POST /api/auth/invite-login {email, invite_code};
 * POST /auth/v1/token?grant_type=password {email, password}; POST /auth/v1/signup {email, password};
 * POST /api/orders; GET /api/orders/{id}; GET /api/entitlement; POST /api/restore; POST /api/trial/start;
 * POST /api/tokens/redeem {code}; GET /api/tokens/balance; POST /api/tokens/unlock {product_id};
 * POST /api/feedback; POST /api/ai/query; GET /api/app/version?version_code=N; GET /pay/{id} (cashier page).
 *
 * <p>Authentication: {@code Authorization: Bearer <token>} from a sign-in answer. A token the stub did not issue
 * (or revoked) gets 401 {"error":"SESSION_INVALID"} on every /api path; a missing token gets 401
 * {"error":"LOGIN_REQUIRED"} on orders, trial, tokens; entitlement, restore, feedback and AI query also serve
 * signed-out callers (free entitlement, no orders).
 */
public final class BackendStub {

    private static final long CODE_TTL_SECONDS = 600;
    private static final int CODE_MAX_ATTEMPTS = 5;
    private static final long DAY = 86_400;

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile boolean verbose;

    // state, guarded by this
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final Map<String, Long> sessions = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Integer> trialGrants = new LinkedHashMap<>();
    private final Map<String, RedeemCode> redeemCodes = new LinkedHashMap<>();
    private final Map<String, String> inviteCodes = new LinkedHashMap<>();
    private final Map<String, int[]> products = new LinkedHashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final Map<String, Integer> aiQueries = new LinkedHashMap<>();
    private int latestVersionCode = -1;
    private String latestVersionName = "";
    private String latestVersionUrl = "";
    private long clockOffset;
    private long nextAccountId = 1001;
    private int nextOrder = 1;

    private static final class Account {
        long id;
        String phone, email, username, passwordHash, salt, referral, auth;
        boolean emailVerified;
        long trialEnd, proExpiresAt; // epoch seconds, 0 = never
        int balance;
    }

    private static final class Code {
        String code;
        long expiresAt;
        int attempts;
    }

    private static final class Order {
        String id, productId, deviceId, channel, surface, status = "created";
        long accountId, createdAt, paidAt, expiresAt;
        int days, amountCents;
    }

    private static final class RedeemCode {
        int value;
        long usedBy;
    }

    /** An answer: HTTP status, JSON body (Map/List) or HTML text. */
    private record Reply(int status, Object json, String html) {
        static Reply ok(Map<String, Object> body) { return new Reply(200, body, null); }
        static Reply error(int status, String code) { return new Reply(status, obj("error", code), null); }
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Reply reply;
        Fail(int status, String code) { super(code, null, false, false); this.reply = Reply.error(status, code); }
    }

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
    }

    // ───────────────────────── public API (tests) ─────────────────────────

    /** Starts a stand-in on 127.0.0.1; port 0 picks a free port. */
    public static BackendStub start(int port) throws IOException {
        BackendStub stub = new BackendStub(port);
        stub.server.start();
        return stub;
    }

    public int port() { return server.getAddress().getPort(); }

    /** e.g. http://127.0.0.1:41234 (no trailing slash). */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The verification code last issued to this phone or e-mail and still usable, or null. */
    public synchronized String codeFor(String phoneOrEmail) {
        Code c = codes.get(key(phoneOrEmail));
        return c == null || c.expiresAt <= now() ? null : c.code;
    }

    /** Pays a "created" order as the payment service would: extends the buyer's Pro. False if unknown or not "created". */
    public synchronized boolean markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || !o.status.equals("created")) return false;
        Account a = accountById(o.accountId);
        long now = now();
        o.status = "paid";
        o.paidAt = now;
        if (a != null) {
            a.proExpiresAt = Math.max(now, a.proExpiresAt) + o.days * DAY;
            o.expiresAt = a.proExpiresAt;
        } else {
            o.expiresAt = now + o.days * DAY;
        }
        return true;
    }

    /**
     * Lets one trial start succeed: for the account with this phone or e-mail, or for a request carrying this
     * device_id. The next successful POST /api/trial/start consumes it; without a grant the answer is 409 TRIAL_USED.
     */
    public synchronized void grantTrial(String phoneEmailOrDeviceId, int trialDays) {
        if (trialDays <= 0) throw new IllegalArgumentException("trialDays must be > 0");
        trialGrants.put(key(phoneEmailOrDeviceId), trialDays);
    }

    /** Registers a one-time redeem code worth {@code value} tokens. */
    public synchronized void addRedeemCode(String code, int value) {
        RedeemCode r = new RedeemCode();
        r.value = value;
        redeemCodes.put(code.trim(), r);
    }

    /** Registers an invite code; the first account that uses it owns it. */
    public synchronized void addInviteCode(String code) {
        inviteCodes.put(code.trim(), null);
    }

    /** Sets the product's Pro days and its price in tokens (/api/tokens/unlock). */
    public synchronized void setProduct(String productId, int days, int tokenCost) {
        products.put(productId, new int[] {days, tokenCost, products.getOrDefault(productId, derived(productId))[2]});
    }

    /** The version /api/app/version announces. Until set, the caller's own version is announced (no update). */
    public synchronized void setAppVersion(int versionCode, String versionName, String url) {
        latestVersionCode = versionCode;
        latestVersionName = versionName;
        latestVersionUrl = url;
    }

    /** Creates an account directly (for tests that sign in with a password); returns its id. */
    public synchronized long createAccount(String phone, String email, String password, boolean emailVerified) {
        if (find(phone) != null || find(email) != null) throw new IllegalArgumentException("account exists");
        Account a = newAccount(phone == null || phone.isBlank() ? null : key(phone), email == null || email.isBlank() ? null : key(email), "test");
        if (password != null) setPassword(a, password);
        a.emailVerified = emailVerified && a.email != null;
        return a.id;
    }

    /** Snapshot of the account with this phone, e-mail or user name (null if none). */
    public synchronized Map<String, Object> account(String phoneEmailOrName) {
        Account a = find(phoneEmailOrName);
        if (a == null) return null;
        Map<String, Object> m = userJson(a);
        m.put("balance", a.balance);
        m.put("referral", a.referral);
        m.put("auth", a.auth);
        m.put("entitlement", entitlement(a));
        return m;
    }

    /** Ends every session of this account: its tokens get 401 SESSION_INVALID from now on. */
    public synchronized void revokeSessions(String phoneEmailOrName) {
        Account a = find(phoneEmailOrName);
        if (a != null) sessions.values().removeIf(id -> id == a.id);
    }

    /** The order ids in creation order. */
    public synchronized List<String> orderIds() { return new ArrayList<>(orders.keySet()); }

    /** Snapshot of one order as GET /api/orders/{id} shows it, or null. */
    public synchronized Map<String, Object> order(String orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : orderJson(o);
    }

    /** Every feedback entry received, oldest first (the request fields plus id, account_id, received_at). */
    public synchronized List<Map<String, Object>> feedback() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> f : feedback) copy.add(new LinkedHashMap<>(f));
        return copy;
    }

    /** Moves the stand-in's clock (server_time, expiries, code lifetimes) forward by this many seconds. */
    public synchronized void advanceClock(long seconds) { clockOffset += seconds; }

    /** Log every request to stdout (on when run from main). */
    public void setVerbose(boolean verbose) { this.verbose = verbose; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        BackendStub stub = start(port);
        stub.setVerbose(true);
        System.out.println("backend stand-in listening on " + stub.baseUrl());
        // the executor threads are daemons: keep the JVM alive until killed
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            stub.stop();
        }
    }

    // ───────────────────────── HTTP plumbing ─────────────────────────

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        try {
            byte[] raw = readAll(ex.getRequestBody());
            Map<String, Object> body = new LinkedHashMap<>();
            if (raw.length > 0 && !method.equals("GET")) {
                Object parsed;
                try {
                    parsed = Json.parse(new String(raw, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    throw new Fail(400, "BAD_JSON");
                }
                if (!(parsed instanceof Map)) throw new Fail(400, "BAD_JSON");
                @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) parsed;
                body = m;
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
            if (token != null && token.isEmpty()) token = null;
            synchronized (this) {
                reply = route(method, path, query, body, token);
            }
        } catch (Fail f) {
            reply = f.reply;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(500, "INTERNAL_ERROR");
        }
        byte[] out;
        if (reply.html() != null) {
            out = reply.html().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else {
            out = Json.write(reply.json()).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        if (verbose) System.out.println(method + " " + ex.getRequestURI() + " -> " + reply.status());
        ex.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, Map<String, Object> body, String token) {
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.startsWith("/api/orders/") && path.length() > "/api/orders/".length()) {
            need(method, "GET");
            return getOrder(session(token, true), decode(path.substring("/api/orders/".length())));
        }
        if (path.startsWith("/pay/") && path.length() > "/pay/".length()) {
            need(method, "GET");
            return payPage(decode(path.substring("/pay/".length())), query.getOrDefault("surface", "web"));
        }
        switch (path) {
            case "/api/health":
                need(method, "GET");
                return Reply.ok(obj("ok", true, "server_time", now()));
            case "/api/auth/send-code":
                need(method, "POST");
                return sendCode(phone(str(body, "phone")), "phone");
            case "/api/auth/email/send-code":
                need(method, "POST");
                return sendCode(email(str(body, "email")), "email");
            case "/api/auth/email/login":
                need(method, "POST");
                return emailLogin(email(str(body, "email")), str(body, "code"));
            case "/api/auth/register":
                need(method, "POST");
                return register(phone(str(body, "phone")), str(body, "code"), str(body, "referral"), str(body, "invite_code"));
            case "/api/auth/login":
                need(method, "POST");
                return passwordLogin(str(body, "account"), str(body, "password"));
            case "/api/auth/invite-login":
                need(method, "POST");
                return inviteLogin(email(str(body, "email")), str(body, "invite_code"));
            case "/auth/v1/token":
                need(method, "POST");
                if (!"password".equals(query.get("grant_type"))) throw new Fail(400, "UNSUPPORTED_GRANT_TYPE");
                return goTrueSignIn(str(body, "email"), str(body, "password"));
            case "/auth/v1/signup":
                need(method, "POST");
                return goTrueSignUp(str(body, "email"), str(body, "password"));
            case "/api/orders":
                need(method, "POST");
                return createOrder(session(token, true), body);
            case "/api/entitlement":
                need(method, "GET");
                return Reply.ok(entitlement(session(token, false)));
            case "/api/restore":
                need(method, "POST");
                return restore(session(token, false), str(body, "device_id"));
            case "/api/trial/start":
                need(method, "POST");
                return startTrial(session(token, true), str(body, "device_id"));
            case "/api/tokens/redeem":
                need(method, "POST");
                return redeem(session(token, true), str(body, "code"));
            case "/api/tokens/balance":
                need(method, "GET");
                return Reply.ok(obj("balance", session(token, true).balance));
            case "/api/tokens/unlock":
                need(method, "POST");
                return unlock(session(token, true), str(body, "product_id"));
            case "/api/feedback":
                need(method, "POST");
                return addFeedback(session(token, false), body);
            case "/api/ai/query":
                need(method, "POST");
                return aiQuery(session(token, false), body);
            case "/api/app/version":
                need(method, "GET");
                return appVersion(query.get("version_code"));
            default:
                return Reply.error(404, "NOT_FOUND");
        }
    }

    private static void need(String method, String expected) {
        if (!method.equals(expected)) throw new Fail(405, "METHOD_NOT_ALLOWED");
    }

    /** The signed-in account; null when signed out and {@code required} is false. */
    private Account session(String token, boolean required) {
        if (token == null) {
            if (required) throw new Fail(401, "LOGIN_REQUIRED");
            return null;
        }
        Long id = sessions.get(token);
        Account a = id == null ? null : accountById(id);
        if (a == null) throw new Fail(401, "SESSION_INVALID");
        return a;
    }

    // ───────────────────────── accounts ─────────────────────────

    private Reply sendCode(String target, String kind) {
        Code c = new Code();
        c.code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        c.expiresAt = now() + CODE_TTL_SECONDS;
        codes.put(target, c);
        System.out.println("verification code for " + target + ": " + c.code);
        return Reply.ok(obj("ok", true, kind, target, "expires_in", CODE_TTL_SECONDS));
    }

    private void checkCode(String target, String code) {
        Code c = codes.get(target);
        if (c == null || c.expiresAt <= now()) {
            codes.remove(target);
            throw new Fail(400, "BAD_CODE_OR_EXPIRED");
        }
        if (code == null || !c.code.equals(code.trim())) {
            if (++c.attempts >= CODE_MAX_ATTEMPTS) codes.remove(target);
            throw new Fail(400, "BAD_CODE_OR_EXPIRED");
        }
        codes.remove(target); // one use
    }

    private Reply emailLogin(String email, String code) {
        checkCode(email, code);
        Account a = find(email);
        if (a == null) a = newAccount(null, email, "email");
        a.emailVerified = true; // the code reached this address
        return signedIn(a);
    }

    private Reply register(String phone, String code, String referral, String inviteCode) {
        if (inviteCode != null && !inviteCode.isBlank()) claimInvite(inviteCode.trim(), phone);
        checkCode(phone, code);
        Account a = find(phone);
        if (a == null) {
            a = newAccount(phone, null, inviteCode != null && !inviteCode.isBlank() ? "invite" : "phone");
            a.referral = blankToNull(referral);
        }
        return signedIn(a);
    }

    private Reply passwordLogin(String account, String password) {
        Account a = account == null ? null : find(account);
        if (a == null || password == null || a.passwordHash == null || !a.passwordHash.equals(hash(a.salt, password))) {
            throw new Fail(400, "INVALID_CREDENTIALS");
        }
        return signedIn(a);
    }

    private Reply inviteLogin(String email, String inviteCode) {
        if (inviteCode == null || inviteCode.isBlank()) throw new Fail(400, "INVITE_REQUIRED");
        claimInvite(inviteCode.trim(), email);
        Account a = find(email);
        if (a == null) a = newAccount(null, email, "invite");
        return signedIn(a);
    }

    /** An invite code belongs to the first phone/e-mail that uses it. */
    private void claimInvite(String inviteCode, String owner) {
        if (!inviteCodes.containsKey(inviteCode)) throw new Fail(400, "INVALID_INVITE");
        String holder = inviteCodes.get(inviteCode);
        if (holder != null && !holder.equals(owner)) throw new Fail(409, "INVITE_USED");
        inviteCodes.put(inviteCode, owner);
    }

    private Reply signedIn(Account a) {
        return Reply.ok(obj("token", issueToken(a), "user", userJson(a)));
    }

    private Reply goTrueSignIn(String email, String password) {
        Account a = email == null ? null : find(email);
        if (a == null || password == null || a.passwordHash == null || !a.passwordHash.equals(hash(a.salt, password))) {
            throw new Fail(400, "INVALID_CREDENTIALS");
        }
        return Reply.ok(goTrueSession(a));
    }

    private Reply goTrueSignUp(String rawEmail, String password) {
        String email = email(rawEmail);
        if (password == null || password.length() < 6) throw new Fail(422, "WEAK_PASSWORD");
        if (find(email) != null) throw new Fail(422, "USER_EXISTS");
        Account a = newAccount(null, email, "password");
        setPassword(a, password);
        return Reply.ok(goTrueSession(a));
    }

    private Map<String, Object> goTrueSession(Account a) {
        return obj("access_token", issueToken(a), "token_type", "bearer", "expires_in", 3600,
                "user", obj("id", String.valueOf(a.id), "email", a.email, "email_verified", a.emailVerified));
    }

    private String issueToken(Account a) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        sessions.put(token, a.id);
        return token;
    }

    private Account newAccount(String phone, String email, String auth) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.phone = phone;
        a.email = email;
        a.auth = auth;
        a.username = email != null ? email.substring(0, email.indexOf('@'))
                : phone != null ? "user" + phone.substring(Math.max(0, phone.length() - 4)) : "user" + a.id;
        accounts.add(a);
        return a;
    }

    private void setPassword(Account a, String password) {
        byte[] s = new byte[8];
        random.nextBytes(s);
        a.salt = HexFormat.of().formatHex(s);
        a.passwordHash = hash(a.salt, password);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> userJson(Account a) {
        return obj("id", a.id, "email", a.email, "phone", a.phone, "username", a.username, "email_verified", a.emailVerified);
    }

    private Account find(String phoneEmailOrName) {
        if (phoneEmailOrName == null || phoneEmailOrName.isBlank()) return null;
        String k = key(phoneEmailOrName);
        for (Account a : accounts) {
            if (k.equals(a.phone) || k.equals(a.email) || phoneEmailOrName.trim().equals(a.username)) return a;
        }
        return null;
    }

    private Account accountById(long id) {
        for (Account a : accounts) if (a.id == id) return a;
        return null;
    }

    /** Normal form of a phone (digits, leading +) or e-mail (lower case). */
    private static String key(String s) {
        if (s == null) return "";
        String t = s.trim();
        return t.contains("@") ? t.toLowerCase(Locale.ROOT) : t.replaceAll("[\\s-]", "");
    }

    private static String phone(String raw) {
        String p = key(raw);
        if (!p.matches("\\+?[0-9]{5,20}")) throw new Fail(400, "INVALID_PHONE");
        return p;
    }

    private static String email(String raw) {
        String e = key(raw);
        if (!e.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(400, "INVALID_EMAIL");
        return e;
    }

    // ───────────────────────── billing ─────────────────────────

    /** {days, token cost, amount in cents}: set by a test, else taken from the id (year / quarter / month). */
    private int[] product(String id) {
        return products.computeIfAbsent(id, BackendStub::derived);
    }

    private static int[] derived(String id) {
        String p = id.toLowerCase(Locale.ROOT);
        if (p.contains("year")) return new int[] {366, 300, 6800};
        if (p.contains("quarter")) return new int[] {92, 90, 2500};
        if (p.contains("week")) return new int[] {7, 8, 300};
        return new int[] {31, 30, 990};
    }

    private Reply createOrder(Account a, Map<String, Object> body) {
        String productId = str(body, "product_id");
        if (productId == null || productId.isBlank()) productId = "pro_month_202610";
        String surface = str(body, "payment_surface");
        if (surface == null || surface.isBlank()) surface = "app";
        Order o = new Order();
        byte[] r = new byte[4];
        random.nextBytes(r);
        o.id = String.format(Locale.ROOT, "ord_%05d_%s", nextOrder++, HexFormat.of().formatHex(r));
        o.productId = productId;
        o.deviceId = str(body, "device_id");
        o.channel = surface.equals("qr") ? "alipay_qr" : "alipay";
        o.surface = surface;
        o.accountId = a.id;
        o.createdAt = now();
        int[] p = product(productId);
        o.days = p[0];
        o.amountCents = p[2];
        orders.put(o.id, o);
        Map<String, Object> pay = new LinkedHashMap<>();
        String amount = String.format(Locale.ROOT, "%d.%02d", o.amountCents / 100, o.amountCents % 100);
        if (surface.equals("qr")) {
            pay.put("pay_mode", "qr");
            pay.put("cashier_url", "/pay/" + o.id + "?surface=qr");
            pay.put("qr_text", baseUrl() + "/pay/" + o.id);
        } else {
            pay.put("pay_mode", "app");
            pay.put("order_str", "app_id=stub&out_trade_no=" + o.id + "&total_amount=" + amount + "&subject=" + productId);
            pay.put("web_url", "/pay/" + o.id);
        }
        return Reply.ok(obj("order_id", o.id, "channel", o.channel, "trial", false, "status", o.status,
                "product_id", productId, "amount", amount, "pay_params", pay));
    }

    private Reply getOrder(Account a, String id) {
        Order o = orders.get(id);
        if (o == null || o.accountId != a.id) throw new Fail(404, "ORDER_NOT_FOUND");
        return Reply.ok(orderJson(o));
    }

    private Map<String, Object> orderJson(Order o) {
        boolean paid = o.status.equals("paid");
        return obj("order_id", o.id, "status", o.status, "plan", paid ? "pro" : "free", "product_id", o.productId,
                "channel", o.channel, "device_id", o.deviceId, "trial_end", null,
                "expires_at", paid ? o.expiresAt : null, "created_at", o.createdAt, "paid_at", paid ? o.paidAt : null);
    }

    private Reply payPage(String id, String surface) {
        Order o = orders.get(id);
        if (o == null) return new Reply(404, null, "<!doctype html><meta charset=utf-8><title>Order not found</title><p>Order not found.</p>");
        String amount = String.format(Locale.ROOT, "%d.%02d", o.amountCents / 100, o.amountCents % 100);
        String html = "<!doctype html><html><head><meta charset=utf-8><meta name=viewport content=\"width=device-width\">"
                + "<title>Cashier (stand-in)</title></head><body>"
                + "<h1>Cashier (stand-in)</h1><p>Order <b>" + esc(o.id) + "</b> &middot; " + esc(o.productId) + " &middot; " + amount
                + "</p><p>Status: <b>" + esc(o.status) + "</b></p><p>Surface: " + esc(surface)
                + "</p><p>This stand-in takes no payment; the order stays unpaid.</p></body></html>";
        return new Reply(200, null, html);
    }

    /** Entitlement of an account (signed out: free): pro while a paid period runs, else trial while it runs. */
    private Map<String, Object> entitlement(Account a) {
        long now = now();
        String plan = "free";
        Long trialEnd = null, expiresAt = null;
        if (a != null) {
            if (a.trialEnd > 0) trialEnd = a.trialEnd;
            if (a.proExpiresAt > 0) expiresAt = a.proExpiresAt;
            if (a.proExpiresAt > now) plan = "pro";
            else if (a.trialEnd > now) plan = "trial";
        }
        return obj("plan", plan, "trial_end", trialEnd, "expires_at", expiresAt, "server_time", now);
    }

    private Reply restore(Account a, String deviceId) {
        List<Object> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (a != null && o.accountId == a.id) list.add(orderJson(o));
        }
        return Reply.ok(obj("orders", list, "entitlement", entitlement(a), "device_id", deviceId));
    }

    private Reply startTrial(Account a, String deviceId) {
        String grantKey = null;
        for (String k : new String[] {a.phone, a.email, deviceId == null ? null : key(deviceId)}) {
            if (k != null && trialGrants.containsKey(k)) { grantKey = k; break; }
        }
        if (grantKey == null) throw new Fail(409, "TRIAL_USED");
        if (!a.emailVerified) throw new Fail(403, "VERIFIED_EMAIL_REQUIRED");
        int days = trialGrants.remove(grantKey);
        a.trialEnd = now() + days * DAY;
        Map<String, Object> e = entitlement(a);
        e.put("trial_days", days);
        return Reply.ok(e);
    }

    private Reply redeem(Account a, String code) {
        RedeemCode r = code == null ? null : redeemCodes.get(code.trim());
        if (r == null) throw new Fail(404, "INVALID_CODE");
        if (r.usedBy != 0) throw new Fail(409, "CODE_USED");
        r.usedBy = a.id;
        a.balance += r.value;
        return Reply.ok(obj("balance", a.balance, "value", r.value));
    }

    private Reply unlock(Account a, String productId) {
        if (productId == null || productId.isBlank()) productId = "pro_month_202610";
        int[] p = product(productId);
        if (a.balance < p[1]) throw new Fail(402, "INSUFFICIENT_TOKENS");
        a.balance -= p[1];
        a.proExpiresAt = Math.max(now(), a.proExpiresAt) + p[0] * DAY;
        return Reply.ok(obj("balance", a.balance, "plan", "pro", "expires_at", a.proExpiresAt, "cost", p[1]));
    }

    // ───────────────────────── feedback, AI, version ─────────────────────────

    private Reply addFeedback(Account a, Map<String, Object> body) {
        String content = str(body, "content");
        if (content == null || content.isBlank()) throw new Fail(400, "CONTENT_REQUIRED");
        Map<String, Object> entry = new LinkedHashMap<>(body);
        entry.put("id", feedback.size() + 1);
        entry.put("account_id", a == null ? null : a.id);
        entry.put("received_at", now());
        feedback.add(entry);
        return Reply.ok(obj("ok", true, "id", feedback.size()));
    }

    private Reply aiQuery(Account a, Map<String, Object> body) {
        String question = null;
        for (String k : new String[] {"question", "query", "q", "prompt", "text", "message"}) {
            String v = str(body, k);
            if (v != null && !v.isBlank()) { question = v.trim(); break; }
        }
        if (question == null) {
            if (body.isEmpty()) throw new Fail(400, "EMPTY_QUERY");
            question = Json.write(body);
        }
        String who = a == null ? "guest" : String.valueOf(a.id);
        int count = aiQueries.merge(who, 1, Integer::sum);
        String[] words = question.split("\\s+");
        int wordCount = question.isBlank() ? 0 : words.length;
        int numbers = 0;
        double sum = 0;
        for (String w : question.split("[^0-9.eE+\\-]+")) {
            try {
                if (!w.isEmpty() && w.chars().anyMatch(Character::isDigit)) { sum += Double.parseDouble(w); numbers++; }
            } catch (NumberFormatException ignored) {
                // not a number
            }
        }
        String answer = "Stand-in answer: your question has " + question.codePointCount(0, question.length())
                + " characters and " + wordCount + (wordCount == 1 ? " word" : " words") + (numbers > 0 ? "; its " + numbers + " number(s) sum to " + fmt(sum) : "")
                + ". (" + question + ")";
        double confidence = Math.min(0.9, 0.2 + 0.05 * wordCount + 0.1 * numbers);
        confidence = Math.round(confidence * 100) / 100.0;
        return Reply.ok(obj("answer", answer, "confidence", confidence, "query_count", count));
    }

    private Reply appVersion(String versionCode) {
        int current;
        try {
            current = versionCode == null ? 0 : Integer.parseInt(versionCode.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "BAD_VERSION_CODE");
        }
        if (latestVersionCode < 0) {
            return Reply.ok(obj("has_update", false, "version_code", current, "version_name", "", "url", ""));
        }
        return Reply.ok(obj("has_update", latestVersionCode > current, "version_code", latestVersionCode,
                "version_name", latestVersionName, "url", latestVersionUrl));
    }

    // ───────────────────────── helpers ─────────────────────────

    private long now() { return System.currentTimeMillis() / 1000 + clockOffset; }

    private static String fmt(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static String blankToNull(String s) { return s == null || s.isBlank() ? null : s.trim(); }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A string field; numbers and booleans are given as text, other types or null as null. */
    private static String str(Map<String, Object> body, String key) {
        Object v = body.get(key);
        if (v instanceof String s) return s;
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        return null;
    }

    /** Ordered map from alternating keys and values. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static Map<String, String> parseQuery(String raw) {
        if (raw == null || raw.isEmpty()) return Collections.emptyMap();
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) m.put(decode(part), "");
            else m.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            p.ws();
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.err("trailing text");
            return v;
        }

        private IllegalArgumentException err(String what) { return new IllegalArgumentException(what + " at " + i); }

        private void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }

        private Object value() {
            if (i >= s.length()) throw err("end of input");
            char c = s.charAt(i);
            switch (c) {
                case '{': {
                    i++;
                    Map<String, Object> m = new LinkedHashMap<>();
                    ws();
                    if (peek('}')) { i++; return m; }
                    while (true) {
                        ws();
                        if (!peek('"')) throw err("key expected");
                        String k = string();
                        ws();
                        expect(':');
                        ws();
                        m.put(k, value());
                        ws();
                        if (peek(',')) { i++; continue; }
                        expect('}');
                        return m;
                    }
                }
                case '[': {
                    i++;
                    List<Object> l = new ArrayList<>();
                    ws();
                    if (peek(']')) { i++; return l; }
                    while (true) {
                        ws();
                        l.add(value());
                        ws();
                        if (peek(',')) { i++; continue; }
                        expect(']');
                        return l;
                    }
                }
                case '"':
                    return string();
                case 't': word("true"); return Boolean.TRUE;
                case 'f': word("false"); return Boolean.FALSE;
                case 'n': word("null"); return null;
                default:
                    return number();
            }
        }

        private boolean peek(char c) { return i < s.length() && s.charAt(i) == c; }

        private void expect(char c) {
            if (!peek(c)) throw err("'" + c + "' expected");
            i++;
        }

        private void word(String w) {
            if (!s.startsWith(w, i)) throw err(w + " expected");
            i += w.length();
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw err("control character in string");
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw err("bad escape");
                char e = s.charAt(i++);
                switch (e) {
                    case '"': case '\\': case '/': b.append(e); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw err("bad \\u escape");
                        try {
                            b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException x) {
                            throw err("bad \\u escape");
                        }
                        i += 4;
                        break;
                    default: throw err("bad escape");
                }
            }
        }

        private Object number() {
            int start = i;
            if (peek('-')) i++;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            boolean integral = true;
            if (peek('.')) { integral = false; i++; while (i < s.length() && Character.isDigit(s.charAt(i))) i++; }
            if (peek('e') || peek('E')) {
                integral = false;
                i++;
                if (peek('+') || peek('-')) i++;
                while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            }
            String t = s.substring(start, i);
            if (t.isEmpty() || t.equals("-")) throw err("value expected");
            try {
                if (integral) {
                    try { return Long.parseLong(t); } catch (NumberFormatException big) { return Double.parseDouble(t); }
                }
                return Double.parseDouble(t);
            } catch (NumberFormatException x) {
                throw err("bad number");
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof String str) {
                quote(b, str);
            } else if (v instanceof Double || v instanceof Float) {
                double d = ((Number) v).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) b.append("null");
                else b.append(fmt(d));
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Iterable<?> l) {
                b.append('[');
                boolean first = true;
                for (Object o : l) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else {
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
