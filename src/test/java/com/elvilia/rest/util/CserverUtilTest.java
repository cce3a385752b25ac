/*
 * Exercises each CserverUtil call against the AuthCenterStub server, whose users, access sets,
 * tokens and logs stay in memory for the whole JVM and are shared by every test. Each test
 * therefore uses its own login name or sysid and checks relative changes rather than totals.
 * capture swaps System.out so a test can read the request lines the server prints, which shows
 * whether a request was sent.
 */
package com.elvilia.rest.util;

import com.alibaba.fastjson.JSONObject;
import com.elvilia.rest.stub.AuthCenterStub;
import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

public class CserverUtilTest {
    private static final String PLATFORM = "testplatform";
    private static final String SOFT = "t01";
    private static final String SYS = "SYS_T";

    @BeforeClass
    public static void startCenter() throws Exception {
        AuthCenterStub.start();
    }

    /** 运行 call，返回其间打印到 System.out 的内容 */
    public static String capture(Callable<?> call) throws Exception {
        // Kept so the finally block restores it even if call throws; otherwise later output would
        // go into a buffer nobody reads.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is one global field, so the server's handler threads print here too;
        // autoflush moves each line into the buffer at once.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            call.call();
        } finally {
            System.setOut(old);
        }
        // Decoded with the same UTF-8 charset used to encode it, so the Chinese messages survive.
        return out.toString("UTF-8");
    }

    /**
     * Returns the same object so a test can edit it and send it again, as the update and
     * duplicate-add tests do.
     */
    private static JSONObject added(String loginName, String sysId) throws Exception {
        JSONObject user = new JSONObject();
        user.put("loginName", loginName);
        user.put("name", "Old");
        assertTrue(CserverUtil.addPtUser(PLATFORM, SOFT, sysId, user).getBooleanValue("success"));
        return user;
    }

    private static boolean exists(String loginName) throws Exception {
        return CserverUtil.checkPtUser(PLATFORM, SOFT, loginName).getBooleanValue("exists");
    }

    @Test
    public void getAccessTokenIsCached() throws Exception {
        JSONObject first = CserverUtil.getAccessToken(PLATFORM, SOFT);
        assertTrue(first.getBooleanValue("success"));
        assertNotNull(first.getString("access_token"));
        // The server makes a fresh UUID for every access_token request, so an equal second token
        // shows the client did not ask again.
        assertEquals(first.getString("access_token"), CserverUtil.getAccessToken(PLATFORM, SOFT).getString("access_token"));
    }

    @Test
    public void getLoginUrl() throws Exception {
        String jumpUrl = CserverUtil.getLoginUrl(PLATFORM, SOFT).getString("jumpUrl");
        // Only the tail is checked because the host and port come from url.properties; the
        // expected layout equals the platform name.
        assertTrue(jumpUrl, jumpUrl.endsWith("/center/login?platformname=testplatform&softid=t01&layout=testplatform"));
    }

    @Test
    public void getUserInfo() throws Exception {
        added("info@test", SYS);
        JSONObject info = CserverUtil.getUserInfo(PLATFORM, SOFT, "info@test");
        assertEquals("Old", info.getJSONObject("user").getString("name"));
        // Compared with a one-element list, so the user must hold exactly SYS_T, the sysid given
        // when it was added.
        assertEquals(Collections.singletonList(SYS), info.getJSONArray("sysids"));
    }

    @Test
    public void loginNameWithPlusReachesServerUnchanged() throws Exception {
        // The server decodes the query with URLDecoder, which turns a raw plus into a space, so
        // both lookups succeed only if the client percent-encodes it as %2B.
        added("plus+tag@test", SYS);
        assertTrue(CserverUtil.getUserInfo(PLATFORM, SOFT, "plus+tag@test").getBooleanValue("success"));
        assertTrue(exists("plus+tag@test"));
    }

    @Test
    public void addPtUser() throws Exception {
        // Checked before adding; no other test uses this name, so nothing else can have stored it.
        assertFalse(exists("add@test"));
        added("add@test", SYS);
        assertTrue(exists("add@test"));
    }

    @Test
    public void updatePtUser() throws Exception {
        JSONObject user = added("update@test", SYS);
        // Only name changes; the server merges the sent fields into the stored user.
        user.put("name", "New");
        assertTrue(CserverUtil.updatePtUser(PLATFORM, SOFT, SYS, user).getBooleanValue("success"));
        assertEquals("New", CserverUtil.getUserInfo(PLATFORM, SOFT, "update@test").getJSONObject("user").getString("name"));
    }

    @Test
    public void closeUserFromSystem() throws Exception {
        added("close@test", SYS);
        assertTrue(CserverUtil.closeUserFromSystem(PLATFORM, SOFT, SYS, "close@test").getBooleanValue("success"));
        // The user held only SYS_T, so removing it leaves an empty set.
        assertTrue(CserverUtil.getUserInfo(PLATFORM, SOFT, "close@test").getJSONArray("sysids").isEmpty());
    }

    @Test
    public void openUserFromSystem() throws Exception {
        added("open@test", SYS);
        assertTrue(CserverUtil.openUserFromSystem(PLATFORM, SOFT, "SYS_OPEN", "open@test").getBooleanValue("success"));
        // The server keeps sysids in a TreeSet, so SYS_OPEN sorts before SYS_T because O precedes
        // T.
        assertEquals(Arrays.asList("SYS_OPEN", SYS), CserverUtil.getUserInfo(PLATFORM, SOFT, "open@test").getJSONArray("sysids"));
    }

    @Test
    public void checkPtUser() throws Exception {
        // nobody@test is never added, and an unknown name still gets a successful answer with
        // exists false.
        JSONObject answer = CserverUtil.checkPtUser(PLATFORM, SOFT, "nobody@test");
        assertTrue(answer.getBooleanValue("success"));
        assertFalse(answer.getBooleanValue("exists"));
    }

    @Test
    public void removePtUser() throws Exception {
        added("remove@test", SYS);
        assertTrue(CserverUtil.removePtUser(PLATFORM, SOFT, SYS, "remove@test").getBooleanValue("success"));
        assertFalse(exists("remove@test"));
    }

    @Test
    public void writeLog() throws Exception {
        // sysid 由参数给出，日志内容里没有
        JSONObject log = new JSONObject();
        log.put("content", "c");
        // count is the number of logs stored by all tests so far, so only the rise by one is
        // checked.
        int before = CserverUtil.writeLog(PLATFORM, SOFT, SYS, log).getIntValue("count");
        assertEquals(before + 1, CserverUtil.writeLog(PLATFORM, SOFT, SYS, log).getIntValue("count"));
    }

    @Test
    public void getSystemInfo() throws Exception {
        // No other test uses SYS_INFO, so the list holds only this user.
        added("system@test", "SYS_INFO");
        JSONObject info = CserverUtil.getSystemInfo(PLATFORM, SOFT, "SYS_INFO");
        assertEquals("SYS_INFO", info.getString("sysid"));
        assertEquals(Collections.singletonList("system@test"), info.getJSONArray("loginNames"));
    }

    @Test
    public void getLogoutUrl() throws Exception {
        String jumpUrl = CserverUtil.getLogoutUrl(PLATFORM, SOFT).getString("jumpUrl");
        assertTrue(jumpUrl, jumpUrl.endsWith("/center/logout?platformname=testplatform"));
    }

    @Test
    public void blankArgumentsAreRefusedWithoutRequest() throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        // Every call has one null or empty argument, and the client must refuse it itself, so the
        // server prints no line containing /center/.
        String printed = capture(() -> answers.addAll(Arrays.asList(
                CserverUtil.getUserInfo(PLATFORM, SOFT, null),
                CserverUtil.addPtUser(PLATFORM, "", SYS, new JSONObject()),
                CserverUtil.updatePtUser(null, SOFT, SYS, new JSONObject()),
                CserverUtil.closeUserFromSystem(PLATFORM, SOFT, SYS, ""),
                CserverUtil.openUserFromSystem(PLATFORM, SOFT, null, "x"),
                CserverUtil.checkPtUser(PLATFORM, null, "x"),
                CserverUtil.removePtUser(PLATFORM, SOFT, SYS, null),
                CserverUtil.writeLog(PLATFORM, SOFT, "", new JSONObject()),
                CserverUtil.getSystemInfo(PLATFORM, SOFT, null),
                CserverUtil.getLoginUrl("", SOFT),
                CserverUtil.getLogoutUrl(PLATFORM, null))));
        assertFalse(printed, printed.contains(" /center/"));
        for (JSONObject answer : answers) {
            assertFalse(answer.getBooleanValue("success"));
            assertEquals("参数不合法", answer.getString("resultMessage"));
        }
    }

    @Test
    public void emptyTokenAnswerIsRefusal() throws Exception {
        // Read before stop, since port() needs the running server and stop clears it.
        int port = AuthCenterStub.port();
        AuthCenterStub.stop();
        // 只答 getappid 的中心：access_token 请求得到 404，应答体为空
        HttpServer center = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        center.createContext("/center/getappid", exchange -> {
            byte[] bytes = "{\"success\":true,\"appid\":\"a\",\"appkey\":\"k\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        center.start();
        try {
            // No other test uses soft id empty; the failed token request must come back as success
            // false.
            assertFalse(CserverUtil.getAccessToken(PLATFORM, "empty").getBooleanValue("success"));
        } finally {
            center.stop(0);
            // Restarted in finally so later tests still find the shared server; its stored data
            // outlive the stop.
            AuthCenterStub.start();
        }
    }

    @Test
    public void softIdOfSpacesIsRefusedByServer() throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        // Spaces pass the client's check, but the server trims and refuses them; the printed
        // getappid line proves a request went out.
        String printed = capture(() -> answers.add(CserverUtil.getUserInfo(PLATFORM, "   ", "x")));
        assertTrue(printed, printed.contains("GET /center/getappid"));
        assertFalse(answers.get(0).getBooleanValue("success"));
        assertEquals("参数不合法", answers.get(0).getString("resultMessage"));
    }

    @Test
    public void addingStoredLoginNameHandsBackRefusal() throws Exception {
        JSONObject user = added("twice@test", SYS);
        // The server refuses a second add of the same login name, and the test expects that
        // message to be passed back unchanged.
        JSONObject answer = CserverUtil.addPtUser(PLATFORM, SOFT, SYS, user);
        assertFalse(answer.getBooleanValue("success"));
        assertEquals("用户已存在", answer.getString("resultMessage"));
    }
}
