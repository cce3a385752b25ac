/*
 * Serves JSON over the JDK HTTP server on localhost at the port of baseUrl from url.properties,
 * keeping apps, tokens, users, per-user sysid sets and logs in static maps and lists that outlive
 * stop() and a later start(). handle() reads the whole body and answers 404 without a body unless
 * the request method matches the one METHODS registers for the path; otherwise answer() builds the
 * JSON that is sent with status 200. An appid/appkey pair, made once per platformname and softid,
 * buys an access_token. That token, together with platformname, is required for ssologout and for
 * every api call except access_token. Refusals come back as success false with a reason, still
 * with status 200.
 */
package com.elvilia.rest.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * 统一认证中心的替身(stand-in)：不是真正的认证中心，只用于运行和测试客户端 CserverUtil / CserverUtilBak。
 * 只实现客户端调用的接口，数据保存在内存中，每个应答都由请求和之前保存的数据算出。
 * 监听 url.properties 中 baseUrl 的端口，每个请求打印一行(方法和路径)，直到进程停止。
 */
public class AuthCenterStub {

    private static final String API = "/center/csaas/api/";
    private static final String UNLEGALPARAM = "参数不合法";

    private static HttpServer server;
    private static String baseUrl;

    // platformname + "\n" + softid -> {appid, appkey}
    private static final Map<String, JSONObject> APPS = new HashMap<>();
    private static final Set<String> TOKENS = new HashSet<>();
    // loginName -> 用户字段
    private static final Map<String, JSONObject> USERS = new HashMap<>();
    // loginName -> 可访问的sysid
    private static final Map<String, Set<String>> ACCESS = new HashMap<>();
    private static final List<JSONObject> LOGS = new ArrayList<>();
    // 路径 -> 客户端使用的请求方法
    private static final Map<String, String> METHODS = new HashMap<>();

    static {
        METHODS.put("/center/getappid", "GET");
        METHODS.put("/center/sso", "GET");
        METHODS.put("/center/sso3", "GET");
        METHODS.put("/center/ssologout", "POST");
        for (String path : new String[]{"access_token", "addPtUser", "openUserFromSystem", "removePtUser", "writeLog", "getSystemInfo"}) {
            METHODS.put(API + path, "POST");
        }
        METHODS.put(API + "getUserJson", "GET");
        METHODS.put(API + "checkPtUser", "GET");
        METHODS.put(API + "updatePtUser", "PUT");
        METHODS.put(API + "closeUserFromSystem", "PUT");
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("认证中心替身已启动: " + baseUrl);
    }

    /** 在 url.properties 的 baseUrl 端口上启动(已启动则不再启动) */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = AuthCenterStub.class.getClassLoader().getResourceAsStream("url.properties")) {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        baseUrl = props.getProperty("baseUrl");
        server = HttpServer.create(new InetSocketAddress("localhost", new URL(baseUrl).getPort()), 0);
        server.createContext("/center/", AuthCenterStub::handle);
        server.start();
    }

    /** 正在监听的端口 */
    public static synchronized int port() {
        return server.getAddress().getPort();
    }

    /** 停止(测试用)，之后可再 start()；内存中的数据保留 */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + path);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buf)) != -1; ) {
            body.write(buf, 0, n);
        }
        JSONObject json = JSONObject.parseObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        if (!exchange.getRequestMethod().equals(METHODS.get(path))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        JSONObject answer = answer(path, query, json == null ? new JSONObject() : json);
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject answer(String path, Map<String, String> query, JSONObject body) {
        if ("/center/getappid".equals(path)) {
            String platformName = query.get("platformname");
            String softId = query.get("softid");
            if (blank(platformName, softId)) {
                return refuse(UNLEGALPARAM);
            }
            JSONObject app = APPS.computeIfAbsent(platformName + "\n" + softId, k -> {
                JSONObject made = new JSONObject();
                made.put("appid", UUID.randomUUID().toString());
                made.put("appkey", UUID.randomUUID().toString());
                return made;
            });
            return ok().fluentPutAll(app);
        }
        if ((API + "access_token").equals(path)) {
            if (blank(body.getString("appid"), body.getString("appkey"))) {
                return refuse(UNLEGALPARAM);
            }
            JSONObject pair = new JSONObject();
            pair.put("appid", body.getString("appid"));
            pair.put("appkey", body.getString("appkey"));
            if (!APPS.containsValue(pair)) {
                return refuse("appid或appkey错误");
            }
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            return ok().fluentPut("access_token", token);
        }
        if ("/center/sso".equals(path) || "/center/sso3".equals(path)) {
            if (blank(query.get("platformname"), query.get("softid"), query.get("layout"))) {
                return refuse(UNLEGALPARAM);
            }
            return ok().fluentPut("jumpUrl", baseUrl + "/center/login?platformname=" + query.get("platformname")
                    + "&softid=" + query.get("softid") + "&layout=" + query.get("layout"));
        }
        // 其余接口都要带 access_token 和 platformname
        if (blank(query.get("access_token"), query.get("platformname"))) {
            return refuse(UNLEGALPARAM);
        }
        if (!TOKENS.contains(query.get("access_token"))) {
            return refuse("access_token无效");
        }
        if ("/center/ssologout".equals(path)) {
            return ok().fluentPut("jumpUrl", baseUrl + "/center/logout?platformname=" + query.get("platformname"));
        }
        // GET 接口的 loginName 在查询串中，其余在请求体中
        String loginName = "GET".equals(METHODS.get(path)) ? query.get("loginName") : body.getString("loginName");
        String sysId = body.getString("sysid");
        switch (path.substring(API.length())) {
            case "checkPtUser":
                if (blank(loginName)) {
                    return refuse(UNLEGALPARAM);
                }
                return ok().fluentPut("exists", USERS.containsKey(loginName));
            case "writeLog":
                // 日志须带所属系统的 sysid
                if (blank(sysId)) {
                    return refuse(UNLEGALPARAM);
                }
                LOGS.add(body);
                return ok().fluentPut("count", LOGS.size());
            case "getSystemInfo":
                if (blank(sysId)) {
                    return refuse(UNLEGALPARAM);
                }
                JSONArray loginNames = new JSONArray();
                ACCESS.forEach((name, sysIds) -> {
                    if (sysIds.contains(sysId)) {
                        loginNames.add(name);
                    }
                });
                return ok().fluentPut("sysid", sysId).fluentPut("loginNames", loginNames);
            case "addPtUser":
                if (blank(loginName, sysId)) {
                    return refuse(UNLEGALPARAM);
                }
                if (USERS.containsKey(loginName)) {
                    return refuse("用户已存在");
                }
                USERS.put(loginName, body);
                ACCESS.put(loginName, new TreeSet<>(Collections.singleton(sysId)));
                return ok();
            default:
                break;
        }
        // 以下接口针对已有用户
        boolean needsSysId = path.endsWith("closeUserFromSystem") || path.endsWith("openUserFromSystem")
                || path.endsWith("removePtUser");
        if (blank(loginName) || (needsSysId && blank(sysId))) {
            return refuse(UNLEGALPARAM);
        }
        if (!USERS.containsKey(loginName)) {
            return refuse("用户不存在");
        }
        switch (path.substring(API.length())) {
            case "getUserJson":
                return ok().fluentPut("user", USERS.get(loginName)).fluentPut("sysids", ACCESS.get(loginName));
            case "updatePtUser":
                USERS.get(loginName).putAll(body);
                return ok();
            case "closeUserFromSystem":
                ACCESS.get(loginName).remove(sysId);
                return ok();
            case "openUserFromSystem":
                ACCESS.get(loginName).add(sysId);
                return ok();
            default: // removePtUser
                USERS.remove(loginName);
                ACCESS.remove(loginName);
                return ok();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws java.io.UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    // 缺失、空串或只有空格都算不合法
    private static boolean blank(String... values) {
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("success", true).fluentPut("resultMessage", "成功");
    }

    private static JSONObject refuse(String reason) {
        return new JSONObject().fluentPut("success", false).fluentPut("resultMessage", reason);
    }
}
