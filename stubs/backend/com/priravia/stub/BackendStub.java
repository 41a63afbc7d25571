// Stand-in for the app's backend (accounts, codes, billing, tokens, feedback, AI query, app version, /auth/v1 sign-in):
// JDK-only HTTP server on 127.0.0.1 with in-memory state; it takes no payment, so orders stay "created" unless a test calls markPaid.
package com.priravia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Run: {@code java stubs/backend/com/priravia/stub/BackendStub.java [PORT]} (prints its URL and every code it issues).
 * In tests: {@code BackendStub s = BackendStub.start(0)}, point {@code stepview.api.base} at {@code s.baseUrl()},
 * drive it with the hooks below, {@code s.stop()} at the end. The paths are those in {@link #route}; an order's
 * web_url /pay/{id} is the payment service's cashier, which the stand-in does not serve.
 *
 * <p>Authentication: {@code Authorization: Bearer <token>} from a sign-in answer. A token the stub did not issue
 * (or revoked) gets 401 SESSION_INVALID; a missing token gets 401 LOGIN_REQUIRED on orders, trial, tokens;
 * entitlement, restore, feedback and AI query also serve signed-out callers (free entitlement, no orders).
 */
public final class BackendStub {

    private static final long CODE_TTL_SECONDS = 600;
    private static final long DAY = 86_400;

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;

    // state, guarded by this
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Integer> trialGrants = new LinkedHashMap<>();
    private final Map<String, Integer> redeemCodes = new LinkedHashMap<>();
    private final Set<String> redeemed = new HashSet<>();
    private final Map<String, String> inviteCodes = new LinkedHashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private int latestVersionCode = -1;
    private String latestVersionName = "";
    private String latestVersionUrl = "";
    private long nextAccountId = 1001;
    private int nextOrder = 1;

    private static final class Account {
        long id;
        String phone, email, username, password, referral, auth;
        boolean emailVerified;
        long trialEnd, proExpiresAt; // epoch seconds, 0 = never
        int balance;
    }

    private record Code(String code, long expiresAt) {}

    private static final class Order {
        String id, status = "created";
        Account buyer;
        long expiresAt;
        int days;
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        Fail(int status, String code) { super(code, null, false, false); this.status = status; }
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

    /** e.g. http://127.0.0.1:41234 (no trailing slash). */
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The verification code last issued to this phone or e-mail and still usable, or null. */
    public synchronized String codeFor(String phoneOrEmail) {
        Code c = codes.get(key(phoneOrEmail));
        return c == null || c.expiresAt() <= now() ? null : c.code();
    }

    /** Pays a "created" order as the payment service would: extends the buyer's Pro. False if unknown or not "created". */
    public synchronized boolean markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || !o.status.equals("created")) return false;
        o.status = "paid";
        o.buyer.proExpiresAt = Math.max(now(), o.buyer.proExpiresAt) + o.days * DAY;
        o.expiresAt = o.buyer.proExpiresAt;
        return true;
    }

    /** Lets the next trial start of the account with this phone or e-mail succeed; without a grant it is 409 TRIAL_USED. */
    public synchronized void grantTrial(String phoneOrEmail, int trialDays) {
        trialGrants.put(key(phoneOrEmail), trialDays);
    }

    /** Registers a one-time redeem code worth {@code value} tokens. */
    public synchronized void addRedeemCode(String code, int value) {
        redeemCodes.put(code.trim(), value);
    }

    /** Registers an invite code; the first account that uses it owns it. */
    public synchronized void addInviteCode(String code) {
        inviteCodes.put(code.trim(), null);
    }

    /** The version /api/app/version announces. Until set, the caller's own version is announced (no update). */
    public synchronized void setAppVersion(int versionCode, String versionName, String url) {
        latestVersionCode = versionCode;
        latestVersionName = versionName;
        latestVersionUrl = url;
    }

    /** Creates an account directly (for tests that sign in with a password); returns its id. */
    public synchronized long createAccount(String phone, String email, String password, boolean emailVerified) {
        Account a = newAccount(phone == null || phone.isBlank() ? null : key(phone), email == null || email.isBlank() ? null : key(email), "test");
        a.password = password;
        a.emailVerified = emailVerified && a.email != null;
        return a.id;
    }

    /** Snapshot of the account with this phone, e-mail or user name (null if none). */
    public synchronized Map<String, Object> account(String phoneEmailOrName) {
        Account a = find(phoneEmailOrName);
        if (a == null) return null;
        Map<String, Object> m = userJson(a);
        m.put("referral", a.referral);
        m.put("auth", a.auth);
        m.put("entitlement", entitlement(a));
        return m;
    }

    /** Ends every session of this account: its tokens get 401 SESSION_INVALID from now on. */
    public synchronized void revokeSessions(String phoneEmailOrName) {
        Account a = find(phoneEmailOrName);
        if (a != null) sessions.values().removeIf(s -> s == a);
    }

    /** Every feedback entry received, oldest first (the request fields plus account_id). */
    public synchronized List<Map<String, Object>> feedback() {
        return List.copyOf(feedback);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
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
        int status = 200;
        Object reply;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> body;
            try {
                @SuppressWarnings("unchecked") Map<String, Object> m = text.isEmpty() ? new LinkedHashMap<>() : (Map<String, Object>) Json.parse(text);
                body = m;
            } catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException e) {
                throw new Fail(400, "BAD_JSON");
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
            synchronized (this) {
                reply = route(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery(), "version_code"),
                        body, token.isEmpty() ? null : token);
            }
        } catch (Fail f) {
            status = f.status;
            reply = obj("error", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = obj("error", "INTERNAL_ERROR");
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Map<String, Object> route(String request, String versionCode, Map<String, Object> body, String token) {
        if (request.startsWith("GET /api/orders/")) return getOrder(session(token, true), request.substring("GET /api/orders/".length()));
        return switch (request) {
            case "GET /api/health" -> obj("ok", true, "server_time", now());
            case "POST /api/auth/send-code" -> sendCode(key(str(body, "phone")));
            case "POST /api/auth/email/send-code" -> sendCode(key(str(body, "email")));
            case "POST /api/auth/email/login" -> emailLogin(key(str(body, "email")), str(body, "code"));
            case "POST /api/auth/register" -> register(key(str(body, "phone")), str(body, "code"), str(body, "referral"), str(body, "invite_code"));
            case "POST /api/auth/login" -> signedIn(checkPassword(str(body, "account"), str(body, "password")));
            case "POST /api/auth/invite-login" -> inviteLogin(key(str(body, "email")), str(body, "invite_code"));
            // Any POST to this path is taken as a password sign-in, since only the raw path is
            // routed; GoTrue itself requires grant_type=password and also answers with
            // refresh_token, token_type and expires_in, which this stub omits.
            case "POST /auth/v1/token" -> goTrueSession(checkPassword(str(body, "email"), str(body, "password")));
            case "POST /auth/v1/signup" -> goTrueSignUp(key(str(body, "email")), str(body, "password"));
            case "POST /api/orders" -> createOrder(session(token, true), str(body, "product_id"));
            case "GET /api/entitlement" -> entitlement(session(token, false));
            case "POST /api/restore" -> restore(session(token, false));
            case "POST /api/trial/start" -> startTrial(session(token, true));
            case "POST /api/tokens/redeem" -> redeem(session(token, true), str(body, "code"));
            case "GET /api/tokens/balance" -> obj("balance", session(token, true).balance);
            case "POST /api/tokens/unlock" -> unlock(session(token, true), str(body, "product_id"));
            case "POST /api/feedback" -> addFeedback(session(token, false), body);
            case "POST /api/ai/query" -> {
                session(token, false);
                yield aiQuery(body);
            }
            case "GET /api/app/version" -> appVersion(versionCode);
            default -> throw new Fail(404, "NOT_FOUND");
        };
    }

    /** The signed-in account; null when signed out and {@code required} is false. */
    private Account session(String token, boolean required) {
        if (token == null) {
            if (required) throw new Fail(401, "LOGIN_REQUIRED");
            return null;
        }
        Account a = sessions.get(token);
        if (a == null) throw new Fail(401, "SESSION_INVALID");
        return a;
    }

    // ───────────────────────── accounts ─────────────────────────

    private Map<String, Object> sendCode(String target) {
        Code c = new Code(String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)), now() + CODE_TTL_SECONDS);
        codes.put(target, c);
        System.out.println("verification code for " + target + ": " + c.code());
        return obj("ok", true);
    }

    /** A code is good until it expires; the caller uses it up (removes it) once the sign-in succeeds. */
    private void checkCode(String target, String code) {
        Code c = codes.get(target);
        if (c == null || c.expiresAt() <= now() || code == null || !c.code().equals(code.trim())) {
            throw new Fail(400, "BAD_CODE_OR_EXPIRED");
        }
    }

    private Map<String, Object> emailLogin(String email, String code) {
        checkCode(email, code);
        codes.remove(email);
        Account a = find(email);
        if (a == null) a = newAccount(null, email, "email");
        a.emailVerified = true; // the code reached this address
        return signedIn(a);
    }

    private Map<String, Object> register(String phone, String code, String referral, String inviteCode) {
        boolean invited = inviteCode != null && !inviteCode.isBlank();
        checkCode(phone, code); // before the invite, so a wrong code does not tie the invite up
        if (invited) claimInvite(inviteCode.trim(), phone);
        codes.remove(phone);
        Account a = find(phone);
        if (a == null) {
            a = newAccount(phone, null, invited ? "invite" : "phone");
            a.referral = referral == null || referral.isBlank() ? null : referral.trim();
        }
        return signedIn(a);
    }

    private Map<String, Object> inviteLogin(String email, String inviteCode) {
        claimInvite(inviteCode == null ? "" : inviteCode.trim(), email);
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

    private Account checkPassword(String account, String password) {
        Account a = find(account);
        if (a == null || a.password == null || !a.password.equals(password)) throw new Fail(400, "INVALID_CREDENTIALS");
        return a;
    }

    private Map<String, Object> signedIn(Account a) {
        return obj("token", issueToken(a), "user", userJson(a));
    }

    private Map<String, Object> goTrueSignUp(String email, String password) {
        if (find(email) != null) throw new Fail(422, "USER_EXISTS");
        Account a = newAccount(null, email, "password");
        a.password = password;
        return goTrueSession(a);
    }

    private Map<String, Object> goTrueSession(Account a) {
        return obj("access_token", issueToken(a), "user", obj("id", String.valueOf(a.id), "email", a.email));
    }

    private String issueToken(Account a) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        sessions.put(token, a);
        return token;
    }

    private Account newAccount(String phone, String email, String auth) {
        Account a = new Account();
        a.id = nextAccountId++;
        a.phone = phone;
        a.email = email;
        a.auth = auth;
        a.username = email != null ? email.split("@")[0]
                : phone != null ? "user" + phone.substring(Math.max(0, phone.length() - 4)) : "user" + a.id;
        accounts.add(a);
        return a;
    }

    private static Map<String, Object> userJson(Account a) {
        return obj("id", a.id, "email", a.email, "phone", a.phone, "username", a.username);
    }

    private Account find(String phoneEmailOrName) {
        if (phoneEmailOrName == null || phoneEmailOrName.isBlank()) return null;
        String k = key(phoneEmailOrName);
        for (Account a : accounts) {
            if (k.equals(a.phone) || k.equals(a.email) || phoneEmailOrName.trim().equals(a.username)) return a;
        }
        return null;
    }

    /** Normal form of a phone (digits, leading +) or e-mail (lower case). */
    private static String key(String s) {
        if (s == null) return "";
        String t = s.trim();
        return t.contains("@") ? t.toLowerCase(Locale.ROOT) : t.replaceAll("[\\s-]", "");
    }

    // ───────────────────────── billing ─────────────────────────

    /** {days, token cost, amount in cents}, taken from the product id (year / quarter / month). */
    private static int[] product(String id) {
        String p = id == null ? "" : id.toLowerCase(Locale.ROOT);
        if (p.contains("year")) return new int[] {366, 300, 6800};
        if (p.contains("quarter")) return new int[] {92, 90, 2500};
        return new int[] {31, 30, 990};
    }

    private Map<String, Object> createOrder(Account a, String productId) {
        Order o = new Order();
        o.id = "ord_" + nextOrder++;
        o.buyer = a;
        int[] p = product(productId);
        o.days = p[0];
        orders.put(o.id, o);
        String amount = String.format(Locale.ROOT, "%d.%02d", p[2] / 100, p[2] % 100);
        // Unlike a real Alipay app-pay order string, which is signed with sign and sign_type and
        // carries out_trade_no and total_amount inside biz_content, this one is unsigned and has
        // those fields at top level.
        return obj("order_id", o.id, "channel", "alipay", "pay_params", obj("pay_mode", "app",
                "order_str", "app_id=stub&out_trade_no=" + o.id + "&total_amount=" + amount + "&subject=" + productId,
                "web_url", "/pay/" + o.id));
    }

    private Map<String, Object> getOrder(Account a, String id) {
        Order o = orders.get(id);
        if (o == null || o.buyer != a) throw new Fail(404, "ORDER_NOT_FOUND");
        return orderJson(o);
    }

    private static Map<String, Object> orderJson(Order o) {
        boolean paid = o.status.equals("paid");
        return obj("order_id", o.id, "status", o.status, "plan", paid ? "pro" : "free", "expires_at", paid ? o.expiresAt : null);
    }

    /** Entitlement of an account (signed out: free): pro while a paid period runs, else trial while it runs. */
    private static Map<String, Object> entitlement(Account a) {
        long now = now(), trialEnd = a == null ? 0 : a.trialEnd, proEnd = a == null ? 0 : a.proExpiresAt;
        return obj("plan", proEnd > now ? "pro" : trialEnd > now ? "trial" : "free", "trial_end", trialEnd > 0 ? trialEnd : null,
                "expires_at", proEnd > 0 ? proEnd : null, "server_time", now);
    }

    private Map<String, Object> restore(Account a) {
        return obj("orders", orders.values().stream().filter(o -> o.buyer == a).map(BackendStub::orderJson).toList(), "entitlement", entitlement(a));
    }

    private Map<String, Object> startTrial(Account a) {
        String grantKey = trialGrants.containsKey(a.phone) ? a.phone : a.email;
        if (!trialGrants.containsKey(grantKey)) throw new Fail(409, "TRIAL_USED");
        if (!a.emailVerified) throw new Fail(403, "VERIFIED_EMAIL_REQUIRED");
        int days = trialGrants.remove(grantKey);
        a.trialEnd = now() + days * DAY;
        Map<String, Object> e = entitlement(a);
        e.put("trial_days", days);
        return e;
    }

    private Map<String, Object> redeem(Account a, String code) {
        Integer value = code == null ? null : redeemCodes.get(code.trim());
        if (value == null) throw new Fail(404, "INVALID_CODE");
        if (!redeemed.add(code.trim())) throw new Fail(409, "CODE_USED");
        a.balance += value;
        return obj("balance", a.balance, "value", value);
    }

    private Map<String, Object> unlock(Account a, String productId) {
        int[] p = product(productId);
        if (a.balance < p[1]) throw new Fail(402, "INSUFFICIENT_TOKENS");
        a.balance -= p[1];
        a.proExpiresAt = Math.max(now(), a.proExpiresAt) + p[0] * DAY;
        return obj("balance", a.balance, "plan", "pro", "expires_at", a.proExpiresAt);
    }

    // ───────────────────────── feedback, AI, version ─────────────────────────

    private Map<String, Object> addFeedback(Account a, Map<String, Object> body) {
        Map<String, Object> entry = new LinkedHashMap<>(body);
        entry.put("account_id", a == null ? null : a.id);
        feedback.add(entry);
        return obj("ok", true);
    }

    private static Map<String, Object> aiQuery(Map<String, Object> body) {
        String question = str(body, "question");
        question = question == null || question.isBlank() ? Json.write(body) : question.trim();
        int words = question.isBlank() ? 0 : question.split("\\s+").length;
        String answer = "Stand-in answer: your question has " + question.codePointCount(0, question.length())
                + " characters and " + words + (words == 1 ? " word" : " words") + ". (" + question + ")";
        return obj("answer", answer, "confidence", Math.round(Math.min(0.9, 0.2 + 0.05 * words) * 100) / 100.0);
    }

    private Map<String, Object> appVersion(String versionCode) {
        int current = versionCode == null ? 0 : Integer.parseInt(versionCode.trim());
        return obj("has_update", latestVersionCode > current, "version_name", latestVersionName, "url", latestVersionUrl);
    }

    // ───────────────────────── helpers ─────────────────────────

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** A string field; numbers and booleans are given as text, other types or null as null. */
    private static String str(Map<String, Object> body, String key) {
        Object v = body.get(key);
        return v instanceof String || v instanceof Number || v instanceof Boolean ? String.valueOf(v) : null;
    }

    /** Ordered map from alternating keys and values. */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** One parameter of a raw query string (taken as it stands: the app sends digits), or null. */
    private static String query(String raw, String name) {
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing text at " + p.i);
            return v;
        }

        private void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }

        private boolean next(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!next(c)) throw new IllegalArgumentException("'" + c + "' expected at " + i);
        }

        /** A comma-separated list up to {@code close}, reading each element with {@code element}. */
        private void list(char close, Runnable element) {
            if (next(close)) return;
            do element.run(); while (next(','));
            expect(close);
        }

        private Object value() {
            ws();
            if (next('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                list('}', () -> {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                });
                return m;
            }
            if (next('[')) {
                List<Object> l = new ArrayList<>();
                list(']', () -> l.add(value()));
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return string();
            for (Object[] w : new Object[][] {{"true", Boolean.TRUE}, {"false", Boolean.FALSE}, {"null", null}}) {
                if (s.startsWith((String) w[0], i)) { i += ((String) w[0]).length(); return w[1]; }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i); // NumberFormatException is an IllegalArgumentException
            return t.matches("-?\\d{1,18}") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw new IllegalArgumentException("string expected at " + i);
            StringBuilder b = new StringBuilder();
            for (i++; ; ) {
                char c = s.charAt(i++); // past the end: StringIndexOutOfBoundsException, answered BAD_JSON
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                int at = "\"\\/bfnrt".indexOf(e);
                if (at >= 0) b.append("\"\\/\b\f\n\r\t".charAt(at));
                else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else throw new IllegalArgumentException("bad escape at " + i);
            }
        }

        static String write(Object v) {
            if (v == null || v instanceof Number || v instanceof Boolean) return String.valueOf(v);
            if (v instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, x) -> j.add(quote(String.valueOf(k)) + ":" + write(x)));
                return j.toString();
            }
            if (v instanceof Iterable<?> l) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                l.forEach(x -> j.add(write(x)));
                return j.toString();
            }
            return quote(v.toString());
        }

        private static String quote(String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}
