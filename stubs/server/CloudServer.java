/*
 * Stand-in for the app's cloud, which can't be had here: a small working replacement of the REST API behind
 * ApiService (accounts, tokens, members, device binding, SMS codes, readings, habits), of the token refresh and of
 * the telemetry insert, with Apple's token endpoint and its form-post callback as a plain sign-in stand-in. It runs
 * in-process on the address that the system property "server" names (the same setting that points the app at it),
 * keeps its state in memory and answers in the envelope the app reads: {"code", "message", "data"}.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Every HTTP call goes through one synchronized handle, so requests from the app and the
 * world-side methods above take turns on the same instance and its maps. When the server is down,
 * handle answers 503 before reading anything else. Otherwise a few fixed paths come first:
 * telemetry, Apple's token endpoint and callback, and token refresh. The rest are matched on
 * "METHOD path" with any "/api/" prefix removed. The first switch serves calls that need no token;
 * every later route needs an access_token header that maps to an unexpired entry, or it gets code
 * 401. Envelope replies always carry HTTP 200, with the app-level code inside the JSON, while a
 * thrown exception becomes a plain-text 500.
 */
public class CloudServer {
    /** An account: an OMRON login (loginId and password) or one made through the vivo account, with its members. */
    public static class Account {
        public int id;
        public String loginId, password, cell, openid, appleUser, phoneId, deviceInfo;
        public String boundMember = "-1";
        public final List<JsonObject> members = new ArrayList<>();
        public final Map<String, String> devices = new HashMap<>();
    }

    private static CloudServer instance;
    private static final long TOKEN_LIFE_MS = 2 * 3600 * 1000L;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final HttpServer http;
    public final List<Account> accounts = new ArrayList<>();
    /** Access token to {account id, expiry}; refresh token to account id. */
    private final Map<String, long[]> accessTokens = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    /** The account host's users (openid to profile) and the OAuth codes it gave out. */
    private final Map<String, JsonObject> vivoUsers = new HashMap<>();
    private final Map<String, String> vivoCodes = new HashMap<>();
    private final Map<String, Account> weChatCodes = new HashMap<>();
    private final Map<String, String> appleCodes = new HashMap<>(), appleIdTokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    public final Map<String, JsonObject> readings = new LinkedHashMap<>();
    public final Map<String, JsonObject> habits = new LinkedHashMap<>();
    public final List<String> telemetry = new ArrayList<>();
    private int nextId = 1000;
    private boolean down;

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        http.start();
    }

    /** Starts the server once, on the port of the "server" setting (http://127.0.0.1:PORT), and returns it. */
    public static synchronized CloudServer start() throws IOException {
        if (instance == null) {
            instance = new CloudServer(URI.create(System.getProperty("server")).getPort());
        }
        return instance;
    }

    // ---- what the world around the app does: people make accounts, read SMS, sign in elsewhere, time passes

    public synchronized Account addAccount(String loginId, String password, String cell, String... memberNames) {
        Account account = new Account();
        account.id = nextId++;
        account.loginId = loginId;
        account.password = password;
        account.cell = cell;
        for (String name : memberNames) {
            addMember(account, name);
        }
        accounts.add(account);
        return account;
    }

    /** The SMS the server last sent to this phone, as its owner reads it. */
    public synchronized String smsCode(String cell) {
        return smsCodes.get(cell);
    }

    /** The account host signs its user in and gives the app an OAuth code for them. */
    public synchronized String vivoCode(String openid, String phone, String nickname) {
        JsonObject user = new JsonObject();
        user.addProperty("openid", openid);
        user.addProperty("nickname", nickname);
        user.addProperty("avatar", "");
        user.addProperty("phone", phone);
        user.addProperty("empowerDate", now());
        user.addProperty("location", "");
        user.addProperty("gender", "");
        vivoUsers.put(openid, user);
        String code = token();
        vivoCodes.put(code, openid);
        return code;
    }

    /** WeChat signs in a user whose WeChat is tied to this account and hands the app a code. */
    public synchronized String weChatCode(Account account) {
        String code = token();
        weChatCodes.put(code, account);
        return code;
    }

    /** Apple signs in the account's Apple user; the code is what Apple form-posts to the callback. */
    public synchronized String appleCode(Account account) {
        if (account.appleUser == null) account.appleUser = token();
        String code = token();
        appleCodes.put(code, account.appleUser);
        return code;
    }

    /** Time passes beyond the access tokens' life. */
    public synchronized void expireAccessTokens() {
        for (long[] value : accessTokens.values()) value[1] = 0;
    }

    /** Takes the server off the network (every call is refused) or brings it back. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    public synchronized Account account(String loginId) {
        for (Account account : accounts) if (loginId.equals(account.loginId)) return account;
        return null;
    }

    // ---- the HTTP side

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (down) {
            send(exchange, 503, "text/plain", "down");
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(buffer);
        String body = buffer.toString("UTF-8");
        // Unlike BigQuery's insertAll, which requires an OAuth bearer token, checks each row
        // against the table schema and reports rejected rows in insertErrors, this stub checks no
        // credentials, validates nothing, keeps the raw body and always answers with only the kind
        // field.
        if (path.startsWith("/bigquery/v2/projects/") && path.endsWith("/insertAll")) {
            telemetry.add(body);
            send(exchange, 200, "application/json", "{\"kind\":\"bigquery#tableDataInsertAllResponse\"}");
            return;
        }
        if (path.equals("/auth/token")) {
            appleToken(exchange, form(body));
            return;
        }
        if (path.equals("/api/v1/Apple/Callback") && method.equals("POST")) {
            Map<String, String> post = form(body);
            String code = post.get("code");
            String location = System.getProperty("server") + path + (appleCodes.containsKey(code)
                    ? "?success=true&code=" + code + "&client_secret=" + token() : "?success=false");
            exchange.getResponseHeaders().add("Location", location);
            send(exchange, 302, "text/plain", "");
            return;
        }
        if (path.equals("/api/v1/RefreshToken")) {
            Integer accountId = refreshTokens.get(form(body).get("refreshToken"));
            if (accountId == null) {
                reply(exchange, 405, "登录已过期，请重新登录", null);
            } else {
                reply(exchange, 200, "success", issueTokens(find(accountId)));
            }
            return;
        }
        String api = path.startsWith("/api/") ? path.substring(5) : path;
        String route = method + " " + api;
        switch (route) {
            case "POST v1/Token/AccessToken/": {
                JsonObject user = json(body).getAsJsonObject();
                Account account = account(str(user, "loginId"));
                if (account == null || account.password == null || !account.password.equals(str(user, "password"))) {
                    reply(exchange, 400, "账号或密码错误", null);
                } else {
                    reply(exchange, 200, "success", issueTokens(account));
                }
                return;
            }
            case "POST v1/Token/VivoAccessToken": {
                Account account = byOpenid(form(body).get("openid"));
                if (account == null) reply(exchange, 500, "该vivo账号未绑定", null);
                else reply(exchange, 200, "success", issueTokens(account));
                return;
            }
            case "POST v1/Token/WeChatAccessToken": {
                Account account = weChatCodes.remove(query.get("code"));
                if (account == null) reply(exchange, 400, "微信授权无效", null);
                else reply(exchange, 200, "success", issueTokens(account));
                return;
            }
            case "POST v1/Token/AppleAccessToken": {
                String appleUser = appleIdTokens.get(query.get("identityToken"));
                Account account = null;
                for (Account each : accounts) if (appleUser != null && appleUser.equals(each.appleUser)) account = each;
                if (account == null) reply(exchange, 400, "Apple授权无效", null);
                else reply(exchange, 200, "success", issueTokens(account));
                return;
            }
            case "GET v1/VivoUser/GetUserInfoFromVivo": {
                String openid = vivoCodes.remove(query.get("code"));
                if (openid == null) reply(exchange, 400, "授权码无效", null);
                else reply(exchange, 200, "success", vivoUsers.get(openid));
                return;
            }
            case "GET v1/Account/GetUserDeviceStatus": {
                Account account = byCell(query.get("cell"));
                JsonObject status = new JsonObject();
                status.addProperty("userStatus", account == null ? 0 : account.password != null ? 1 : 2);
                boolean phoneKnown = false;
                for (Account each : accounts) phoneKnown |= query.get("phoneid") != null && query.get("phoneid").equals(each.phoneId);
                status.addProperty("phoneStatus", phoneKnown ? 1 : 0);
                status.addProperty("bindingStatus", account != null && account.openid != null ? 1 : 0);
                status.addProperty("bpDeviceStatus", account != null && account.devices.containsValue(query.get("bpInfo")) ? 1 : 0);
                reply(exchange, 200, "success", status);
                return;
            }
            case "POST v1/VivoUser/RegisterBinding":
            case "POST v1/VivoUser/ReRegisterBinding": {
                JsonObject info = json(body).getAsJsonObject();
                Account old = byCell(str(info, "cell"));
                if (old != null && route.endsWith("/RegisterBinding")) {
                    reply(exchange, 400, "该手机号已注册", null);
                    return;
                }
                if (old != null) old.cell = null;
                Account account = addAccount(null, null, str(info, "cell"), str(info, "name"));
                link(account, str(info, "userIdentifier"));
                reply(exchange, 200, "success", "ok");
                return;
            }
            case "POST v1/VivoUser/OplusBinding": {
                // Sent before the app holds a token: links the account host's user to the account of the sent phone.
                JsonObject info = json(body).getAsJsonObject();
                Account account = byCell(str(info, "cell"));
                if (account == null) reply(exchange, 400, "该手机号未注册", null);
                else {
                    link(account, str(info, "userIdentifier"));
                    reply(exchange, 200, "success", "ok");
                }
                return;
            }
            case "POST v1/Account/checkAccount":
                if (account(query.get("account")) == null) reply(exchange, 400, "账号不存在", null);
                else reply(exchange, 200, "success", "ok");
                return;
            case "POST v1/Account/checkCell": {
                Account account = account(query.get("account"));
                if (account == null || !query.get("cell").equals(account.cell)) reply(exchange, 400, "手机号与账号不匹配", null);
                else reply(exchange, 200, "success", "ok");
                return;
            }
            case "POST v1/Sms": {
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(query.get("cell"), code);
                reply(exchange, 200, "success", "ok");
                return;
            }
            case "POST v1/Sms/checkVerifyCode": {
                JsonObject info = json(body).getAsJsonObject();
                String code = smsCodes.get(str(info, "cell"));
                if (code == null || !code.equals(str(info, "verifyCode"))) reply(exchange, 400, "验证码错误", null);
                else reply(exchange, 200, "success", "ok");
                return;
            }
            case "POST v1/Account/resetPassword": {
                JsonObject info = json(body).getAsJsonObject();
                Account account = account(str(info, "loginId"));
                if (account == null || !str(info, "cell").equals(account.cell) || smsCodes.remove(account.cell) == null) {
                    reply(exchange, 400, "请先验证手机号", null);
                } else {
                    account.password = str(info, "password");
                    reply(exchange, 200, "success", "ok");
                }
                return;
            }
            default:
        }
        // Every call below needs a live access token.
        long[] token = accessTokens.get(exchange.getRequestHeaders().getFirst("access_token"));
        if (token == null || token[1] < System.currentTimeMillis()) {
            reply(exchange, 401, "token已过期", null);
            return;
        }
        Account account = find((int) token[0]);
        switch (route) {
            case "GET v1/VivoUser/GetMemberID":
                reply(exchange, 200, "success", account.boundMember);
                return;
            case "GET v1/Member/VivoInfo": {
                JsonObject info = new JsonObject();
                info.addProperty("memberId", account.members.isEmpty() ? 0 : account.members.get(0).get("id").getAsInt());
                JsonArray list = new JsonArray();
                for (JsonObject member : account.members) list.add(member);
                info.add("memberList", list);
                reply(exchange, 200, "success", info);
                return;
            }
            case "POST v1/VivoUser/Binding": {
                JsonObject info = json(body).getAsJsonObject();
                if (!ownsMember(account, str(info, "memberId"))) {
                    reply(exchange, 400, "成员不存在", null);
                    return;
                }
                account.boundMember = str(info, "memberId");
                if (info.has("openid")) link(account, str(info, "openid"));
                reply(exchange, 200, "success", "ok");
                return;
            }
            case "DELETE v1/VivoUser/OplusUnbound":
                if (!ownsMember(account, form(body).get("memberId"))) {
                    reply(exchange, 400, "成员不存在", null);
                    return;
                }
                account.openid = null;
                account.boundMember = "-1";
                reply(exchange, 200, "success", "ok");
                return;
            case "POST v1/member/cAppMemberDevice/Binding": {
                JsonObject info = json(body).getAsJsonObject();
                account.devices.put(str(info, "memberId"), str(info, "deviceDigitalId"));
                reply(exchange, 200, "success", "ok");
                return;
            }
            case "POST v1/AndroidLatestInfo":
                account.deviceInfo = str(json(body).getAsJsonObject(), "deviceInfo");
                reply(exchange, 200, "success", "ok");
                return;
            case "POST v3/VivoUser/synchronizationPhone":
                account.cell = query.get("cell");
                account.phoneId = query.get("phoneid");
                reply(exchange, 200, "success", "ok");
                return;
            case "POST v1/Bp/Bps": {
                int saved = 0;
                for (JsonElement each : json(body).getAsJsonArray()) {
                    JsonObject reading = each.getAsJsonObject();
                    if (!ownsMember(account, str(reading, "memberId"))) continue;
                    String id = String.valueOf(nextId++);
                    reading.addProperty("id", id);
                    reading.addProperty("status", "1");
                    reading.addProperty("uploadAt", now());
                    readings.put(id, reading);
                    saved++;
                }
                reply(exchange, 200, "success", String.valueOf(saved));
                return;
            }
            case "PUT v1/Bp/Index": {
                JsonArray updated = new JsonArray();
                for (JsonElement each : json(body).getAsJsonArray()) {
                    JsonObject change = each.getAsJsonObject();
                    JsonObject reading = readings.get(str(change, "id"));
                    if (reading == null || !ownsMember(account, str(reading, "memberId"))) continue;
                    for (String key : new String[]{"sbp", "dbp", "pulse", "measureAt"}) reading.add(key, change.get(key));
                    reading.addProperty("uploadAt", now());
                    updated.add(change);
                }
                reply(exchange, 200, "success", updated);
                return;
            }
            case "DELETE v1/Bp/Index": {
                String ids = form(body).get("data");
                int deleted = 0;
                for (String id : ids.replaceAll("[\\[\\]\\s]", "").split(",")) {
                    JsonObject reading = readings.get(id);
                    if (reading == null || !ownsMember(account, str(reading, "memberId"))) continue;
                    reading.addProperty("status", "0");
                    reading.addProperty("uploadAt", now());
                    deleted++;
                }
                reply(exchange, 200, "success", String.valueOf(deleted));
                return;
            }
            case "GET v1/Bp/Index": {
                String memberId = query.get("memberId");
                if (!ownsMember(account, memberId)) {
                    reply(exchange, 400, "成员不存在", null);
                    return;
                }
                List<JsonObject> since = new ArrayList<>();
                for (JsonObject reading : readings.values()) {
                    if (memberId.equals(str(reading, "memberId")) && str(reading, "uploadAt").compareTo(query.get("startAt")) >= 0) since.add(reading);
                }
                since.sort((a, b) -> str(a, "uploadAt").compareTo(str(b, "uploadAt")));
                int size = Integer.parseInt(query.get("pageSize"));
                int page = Integer.parseInt(query.get("currentPage"));
                JsonObject index = new JsonObject();
                index.addProperty("totalPage", (since.size() + size - 1) / size);
                JsonArray list = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(since.size(), page * size); i++) list.add(since.get(i));
                index.add("list", list);
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(index.toString().getBytes(StandardCharsets.UTF_8));
                }
                reply(exchange, 200, "success", Base64.getEncoder().encodeToString(zipped.toByteArray()));
                return;
            }
            case "GET v1/Habits": {
                String from = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - Long.parseLong(query.get("days")) * 86400000L));
                JsonArray list = new JsonArray();
                for (JsonObject habit : habits.values()) {
                    if (ownsMember(account, str(habit, "memberId")) && (query.get("memberId") == null || query.get("memberId").equals(str(habit, "memberId")))
                            && str(habit, "recordDate").compareTo(from) >= 0) list.add(habit);
                }
                reply(exchange, 200, "success", list);
                return;
            }
            case "POST v1/Habits":
            case "PUT v1/Habits": {
                JsonObject habit = json(body).getAsJsonObject();
                if (!ownsMember(account, str(habit, "memberId")) || (method.equals("PUT") && !habits.containsKey(str(habit, "id")))) {
                    reply(exchange, 400, "记录不存在", null);
                    return;
                }
                if (method.equals("POST")) habit.addProperty("id", String.valueOf(nextId++));
                habits.put(str(habit, "id"), habit);
                reply(exchange, 200, "success", habit);
                return;
            }
            default:
                send(exchange, 404, "text/plain", "no such call: " + route);
        }
    }

    /** Apple's token endpoint: an authorization code it gave out becomes an identity token for its user. */
    private void appleToken(HttpExchange exchange, Map<String, String> post) throws IOException {
        // Unlike Apple's token endpoint, which also requires client_id and a signed client_secret,
        // this stub ignores every form field except code and grant_type; as at Apple, a code works
        // once, because remove drops it on its first use even when grant_type is wrong.
        String appleUser = appleCodes.remove(post.get("code"));
        if (appleUser == null || !"authorization_code".equals(post.get("grant_type"))) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        // Apple returns id_token as a JWT signed by Apple that carries the user in its sub claim;
        // here it is a random string that can be resolved only through appleIdTokens, which
        // AppleAccessToken later looks up.
        String idToken = token();
        appleIdTokens.put(idToken, appleUser);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token());
        answer.addProperty("expires_in", 3600);
        answer.addProperty("refresh_token", token());
        answer.addProperty("id_token", idToken);
        send(exchange, 200, "application/json", answer.toString());
    }

    private JsonObject issueTokens(Account account) {
        String access = token(), refresh = token();
        accessTokens.put(access, new long[]{account.id, System.currentTimeMillis() + TOKEN_LIFE_MS});
        refreshTokens.put(refresh, account.id);
        JsonObject tokens = new JsonObject();
        tokens.addProperty("accessToken", access);
        tokens.addProperty("refreshToken", refresh);
        tokens.addProperty("expiresIn", String.valueOf(TOKEN_LIFE_MS / 1000));
        tokens.addProperty("accessDate", now());
        tokens.addProperty("accountId", account.id);
        return tokens;
    }

    private void addMember(Account account, String name) {
        JsonObject member = new JsonObject();
        member.addProperty("id", String.valueOf(nextId++));
        member.addProperty("name", name);
        member.addProperty("photo", "");
        account.members.add(member);
    }

    /** Ties an account host user to this account, and to no other. */
    private void link(Account account, String openid) {
        for (Account each : accounts) if (openid != null && openid.equals(each.openid)) each.openid = null;
        account.openid = openid;
    }

    private boolean ownsMember(Account account, String memberId) {
        for (JsonObject member : account.members) if (member.get("id").getAsString().equals(memberId)) return true;
        return false;
    }

    private Account find(int id) {
        for (Account account : accounts) if (account.id == id) return account;
        return null;
    }

    private Account byOpenid(String openid) {
        for (Account account : accounts) if (openid != null && openid.equals(account.openid)) return account;
        return null;
    }

    private Account byCell(String cell) {
        for (Account account : accounts) if (cell != null && cell.equals(account.cell)) return account;
        return null;
    }

    private void reply(HttpExchange exchange, int code, String message, Object data) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("message", message);
        envelope.add("data", gson.toJsonTree(data));
        send(exchange, 200, "application/json; charset=utf-8", envelope.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JsonElement json(String body) {
        return JsonParser.parseString(body);
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
