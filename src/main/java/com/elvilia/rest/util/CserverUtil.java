/*
 * Wraps the HTTP API of a unified authentication server in static methods that each return a
 * JSONObject carrying a success flag. Every public call except getLoginUrl and getAccessToken
 * first rejects null or empty arguments, then obtains an access token through getAccessToken. It
 * then either returns the token failure unchanged or sends its request through HttpRequestUtil and
 * parses the reply. Tokens come from a two-step exchange: getAppidAndAppkey fetches an
 * appid/appkey pair, and access_token posts that pair for a token. Three static maps, shared by
 * all threads, cache the pair, the token and the token's fetch time.
 */
package com.elvilia.rest.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * cserver统一认证中心工具类
 */
public class CserverUtil  {
    // 配置服务器地址
    private static String BASE_URL = "";

    // 根据渠道号+软件id缓存appid和appkey
    private static ConcurrentHashMap<String, JSONObject> APPID_MAP;
    // 根据渠道号+软件id缓存access_token
    private static ConcurrentHashMap<String, String> ACCESS_TOKEN_MAP;
    // 根据access_token记录获取时间(秒)，用于判断是否过期
    private static ConcurrentHashMap<String, Long> ACCESS_TOKEN_TIME_MAP;

    static {
        // 从url.properties读取服务器地址
        System.out.println("START_BASE_URL====" + BASE_URL);
        String propertiesName = "url.properties";
        Properties ret = new Properties();
        // The file is looked up on the classpath through this class's loader. If it is absent,
        // getResourceAsStream yields null and the reader constructor throws an exception that is
        // not an IOException, so class initialization fails.
        try (InputStreamReader reader = new InputStreamReader(CserverUtil.class.getClassLoader().getResourceAsStream(propertiesName),"UTF-8")) {
            ret.load(reader);
        } catch (IOException e) {

            // A read error is only printed. BASE_URL then takes whatever baseUrl the partly loaded
            // Properties holds, or null if it holds none.
            e.printStackTrace();
        }
        // Every endpoint path below is appended to this value, so baseUrl followed by
        // "/center/sso" gives the login endpoint.
        BASE_URL =  ret.getProperty("baseUrl");
        System.out.println("END_BASE_URL====" + BASE_URL);

        // The caches start empty in each JVM, so the first token request for any platformName and
        // softId always goes to the server, first for the appid pair and then for the token.
        APPID_MAP = new ConcurrentHashMap<>();
        ACCESS_TOKEN_MAP = new ConcurrentHashMap<>();
        ACCESS_TOKEN_TIME_MAP = new ConcurrentHashMap<>();
    }

    /**
     * Relative paths: getappid, sso and ssologout sit directly under /center, while the other
     * endpoints sit under /center/csaas/api.
     */
    private static final String GET_APPID_URL = "/center/getappid";

    private static final String GET_ACCESS_TOKEN_URL = "/center/csaas/api/access_token";

    private static final String GET_USER_INFO_URL = "/center/csaas/api/getUserJson";

    private static final String ADD_USER_URL = "/center/csaas/api/addPtUser";

    private static final String UPDATE_USER_URL = "/center/csaas/api/updatePtUser";

    private static final String CLOSE_SYSTEM_URL = "/center/csaas/api/closeUserFromSystem";

    private static final String OPEN_SYSTEM_URL = "/center/csaas/api/openUserFromSystem";

    private static final String QUERY_USER_URL = "/center/csaas/api/checkPtUser";

    private static final String DEL_USER_URL = "/center/csaas/api/removePtUser";

    private static final String ADD_LOG_URL = "/center/csaas/api/writeLog";

    private static final String GET_SYSTEM_INFO_URL = "/center/csaas/api/getSystemInfo";

    private static final String SSO_URL = "/center/sso";

    private static final String LOGIN_OUT_URL = "/center/ssologout";

    /**
     * Used as resultMessage for locally rejected calls, both for blank arguments and for an appid
     * pair that could not be obtained.
     */
    private static final String UNLEGALPARAM = "参数不合法";

    /**
     * Set only on token answers built in this class, whether served from the cache or freshly
     * fetched.
     */
    private static final String SUCCESS_MSG = "成功";

    /**
     * 根据用户名获取用户信息
     * @param platformName
     * @param softId
     * @param loginName
     * @return
     * @throws Exception
     */
    public static JSONObject getUserInfo(String platformName, String softId, String loginName) throws  Exception {

        // hasBlankValue rejects only null or empty strings. The check runs before any network
        // call, so bad input costs no request.
        if(hasBlankValue(platformName, softId, loginName)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }
        // When nothing valid is cached, this can make up to two HTTP calls: one for the appid pair
        // and one for the token.
        JSONObject tokenJson = getAccessToken(platformName, softId);
        if(! tokenJson.getBooleanValue("success")) {
            // A token failure is returned as is, so the caller sees the token step's resultMessage
            // instead of a user lookup result.
            return tokenJson;
        }

        // 获取token成功后获取用户信息
        String jsonStr = HttpRequestUtil.sendGet(BASE_URL + GET_USER_INFO_URL,
                "loginName=" + URLEncoder.encode(loginName, "UTF-8") +
                        "&platformname=" + platformName +
                        "&access_token=" + tokenJson.getString("access_token")
        );
        // The GET query URL-encodes only loginName, while platformName and the token go in
        // unchanged. The reply is parsed and returned without looking at its success flag.
        return JSONObject.parseObject(jsonStr);
    }

    /**
     * 新增用户
     * @param platformName
     * @param softId
     * @param sysId
     * @param userInfo
     * @return
     * @throws Exception
     */
    public static JSONObject addPtUser(String platformName, String softId, String sysId, JSONObject userInfo) throws  Exception {

        // Only the ids are checked here. userInfo must be non-null because sysid is written into
        // it below.
        if(hasBlankValue(platformName, softId, sysId)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }
        JSONObject tokenJson = getAccessToken(platformName, softId);
        if(! tokenJson.getBooleanValue("success")) {
            return tokenJson;
        }
        // 获取token成功后新增用户
        userInfo.put("sysid", sysId);
        // The caller's userInfo is modified: its sysid is replaced with the sysId argument before
        // the whole object is serialized as the POST body. The token and platformName travel in
        // the query string.
        String jsonStr = HttpRequestUtil.sendPost(
                BASE_URL + ADD_USER_URL +
                        "?access_token=" + tokenJson.getString("access_token") +
                        "&platformname=" + platformName ,
                userInfo.toString());
        return JSONObject.parseObject(jsonStr);
    }

    /**
     * 根据用户名更新用户
     * @param platformName
     * @param softId
     * @param sysId
     * @param userInfo
     * @return
     * @throws Exception
     */
    public static JSONObject updatePtUser(String platformName, String softId, String sysId, JSONObject userInfo) throws  Exception {

        if(hasBlankValue(platformName, softId, sysId)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }
        JSONObject tokenJson = getAccessToken(platformName, softId);
        if(! tokenJson.getBooleanValue("success")) {
            return tokenJson;
        }
        // 获取token成功后更新用户信息
        userInfo.put("sysid", sysId);
        // Same query and body as addPtUser, but sent with PUT to the update endpoint; userInfo is
        // likewise modified in place.
        String jsonStr = HttpRequestUtil.sendPut(
                BASE_URL + UPDATE_USER_URL +
                        "?access_token=" + tokenJson.getString("access_token") +
                        "&platformname=" + platformName ,
                userInfo.toString());
        return JSONObject.parseObject(jsonStr);
    }

    /**
     * 关闭用户对某系统的权限
     * @param platformName
     * @param softId
     * @param sysId
     * @return
     * @throws Exception
     */
    public static JSONObject closeUserFromSystem(String platformName, String softId, String sysId, String loginName) throws Exception {
        if(hasBlankValue(platformName, softId, sysId, loginName)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }
        JSONObject tokenJson = getAccessToken(platformName, softId);
        if(! tokenJson.getBooleanValue("success")) {
            return tokenJson;
        }
        // A fresh two-field body is built here, so no object owned by the caller is changed.
        JSONObject paramJson = new JSONObject();
        paramJson.put("loginName",loginName);
        paramJson.put("sysid", sysId);
        // Sent with PUT, whereas openUserFromSystem sends the identical body with POST.
        String jsonStr = HttpRequestUtil.sendPut(
                BASE_URL + CLOSE_SYSTEM_URL +
                        "?access_token=" + tokenJson.getString("access_token") +
                        "&platformname=" + platformName ,
                paramJson.toString()
        );
        return JSONObject.parseObject(jsonStr);
    }

    /**
     * 开通用户对某系统的权限
     * @param platformName
     * @param softId
     * @param sysId
     * @return
     * @throws Exception
     */
    public static JSONObject openUserFromSystem(String platformName, String softId, String sysId, String loginName) throws Exception {
        if(hasBlankValue(platformName, softId, sysId, loginName)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }
        JSONObject tokenJson = getAccessToken(platformName, softId);
        if(! tokenJson.getBooleanValue("success")) {
            return tokenJson;
        }
        JSONObject paramJson = new JSONObject();
        paramJson.put("loginName",loginName);
        paramJson.put("sysid", sysId);
        // POSTs the same loginName/sysid body that closeUserFromSystem sends with PUT.
        String jsonStr = HttpRequestUtil.sendPost(
                BASE_URL + OPEN_SYSTEM_URL +
                        "?access_token=" + tokenJson.getString("access_token") +
                        "&platformname=" + platformName ,
                paramJson.toString()
        );
        return JSONObject.parseObject(jsonStr);
    }

    /**
     * 检查用户
     * @param platformName
     * @param softId
     * @param loginName
     * @return
     * @throws Exception
     */
    public static JSONObject checkPtUser(String platformName, String softId, String loginName) throws Exception {
        if(hasBlankValue(platformName, softId, loginName)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }
        JSONObject tokenJson = getAccessToken(platformName, softId);
        if(! tokenJson.getBooleanValue("success")) {
            return tokenJson;
        }
        // 获取token成功后检查用户
        String jsonStr = HttpRequestUtil.sendGet(BASE_URL + QUERY_USER_URL,
                "loginName=" + URLEncoder.encode(loginName, "UTF-8") +
                        "&platformname=" + platformName +
                        "&access_token=" + tokenJson.getString("access_token")
        );
        // Same encoded GET query as getUserInfo, sent to the checkPtUser endpoint, with the reply
        // passed back unchecked.
        return JSONObject.parseObject(jsonStr);
    }

    /**
     * 删除用户
     * @param platformName
     * @param softId
     * @param sysId
     * @return
     * @throws Exception
     */
    public static JSONObject removePtUser(String platformName, String softId, String sysId, String loginName) throws Exception {

        if(hasBlankValue(platformName, softId, sysId, loginName)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }
        JSONObject tokenJson = getAccessToken(platformName, softId);
        if(! tokenJson.getBooleanValue("success")) {
            return tokenJson;
        }
        JSONObject paramJson = new JSONObject();
        paramJson.put("loginName",loginName);
        paramJson.put("sysid", sysId);
        // Removal also goes out as a POST with a loginName/sysid body, and the token in the query.
        String jsonStr = HttpRequestUtil.sendPost(
                BASE_URL + DEL_USER_URL +
                        "?access_token=" + tokenJson.getString("access_token") +
                        "&platformname=" + platformName ,
                paramJson.toString()
        );
        return JSONObject.parseObject(jsonStr);
    }

    /**
     * 写日志
     * @param platformName
     * @param softId
     * @param sysId
     * @param logInfo
     * @return
     * @throws Exception
     */
    public static JSONObject writeLog(String platformName, String softId, String sysId, JSONObject logInfo) throws Exception {
        if(hasBlankValue(platformName, softId, sysId)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }
        JSONObject tokenJson = getAccessToken(platformName, softId);
        if(! tokenJson.getBooleanValue("success")) {
            return tokenJson;
        }
        // 获取token成功后写日志
        logInfo.put("sysid", sysId);
        // sysid in the caller's logInfo is overwritten with sysId. All other log fields are sent
        // exactly as the caller filled them.
        String jsonStr = HttpRequestUtil.sendPost(
                BASE_URL + ADD_LOG_URL +
                        "?access_token=" + tokenJson.getString("access_token") +
                        "&platformname=" + platformName ,
                logInfo.toString()
        );
        return JSONObject.parseObject(jsonStr);
    }

    /**
     * 获取系统信息
     * @param platformName
     * @param softId
     * @param sysId
     * @return
     * @throws Exception
     */
    public static JSONObject getSystemInfo(String platformName, String softId, String sysId) throws Exception {

        if(hasBlankValue(platformName, softId, sysId)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }

        JSONObject tokenJson = getAccessToken(platformName, softId);
        if(! tokenJson.getBooleanValue("success")) {
            return tokenJson;
        }
        // The body holds only sysid, so this call needs no user.
        JSONObject paramJson = new JSONObject();
        paramJson.put("sysid", sysId);
        String jsonStr = HttpRequestUtil.sendPost(
                BASE_URL + GET_SYSTEM_INFO_URL +
                        "?access_token=" + tokenJson.getString("access_token") +
                        "&platformname=" + platformName ,
                paramJson.toString()
        );
        return JSONObject.parseObject(jsonStr);
    }

    /**
     * 获取登录地址
     * @param platformName
     * @param softId
     * @return
     * @throws Exception
     */
    public static JSONObject getLoginUrl(String platformName, String softId) throws  Exception {

        // Unlike the other public calls, this one needs no token, so it works even when the appid
        // or token lookup fails.
        if(hasBlankValue(platformName, softId)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }

        // 获取统一认证中心登录地址
        String jsonStr = HttpRequestUtil.sendGet(BASE_URL + SSO_URL,
                "platformname=" + platformName +
                        "&softid=" + softId +
                        "&layout=" +  platformName
                );
        return JSONObject.parseObject(jsonStr);
    }

    /**
     * 获取注销地址
     * @param platformName
     * @param softId
     * @return
     * @throws Exception
     */
    public static JSONObject getLogoutUrl(String platformName, String softId) throws  Exception {

        if(hasBlankValue(platformName, softId)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }
        JSONObject tokenJson = getAccessToken(platformName, softId);
        if(! tokenJson.getBooleanValue("success")) {
            return tokenJson;
        }
        // 获取token成功后获取注销地址
        String jsonStr = HttpRequestUtil.sendPost(
                BASE_URL + LOGIN_OUT_URL +
                        "?access_token=" + tokenJson.getString("access_token") +
                        "&platformname=" + platformName ,
                "");
        // The token goes in the query of a POST whose body is an empty string.
        return JSONObject.parseObject(jsonStr);
    }

    // 获取appid和appkey，结果按渠道号+软件id缓存
    private static JSONObject getAppidAndAppkey(String platformName, String softId) throws Exception {

        if(hasBlankValue(platformName, softId)) {
            JSONObject retJson = new JSONObject();
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }

        // The cache key is the plain concatenation of the two ids: "cservercloudtest" and "001"
        // give "cservercloudtest001".
        JSONObject jsonObject = APPID_MAP.get(platformName + softId);
        if(null  == jsonObject) {
            // Two threads that miss the cache at the same moment both query the server; the later
            // put replaces the earlier entry.
            String jsonStr = HttpRequestUtil.sendGet(BASE_URL + GET_APPID_URL, "platformname=" + platformName + "&softid=" + softId);
            JSONObject jsonAppid = JSONObject.parseObject(jsonStr);
            // Failures and empty answers are not cached, so the next call asks the server again.
            // On failure this falls through and returns null unless another thread stored an entry
            // meanwhile.
            if(null != jsonAppid && jsonAppid.getBooleanValue("success")) {
                // Only appid and appkey are kept. access_token later posts this two-field object
                // as the token request body.
                JSONObject appJson = new JSONObject();
                appJson.put("appid", jsonAppid.getString("appid"));
                appJson.put("appkey", jsonAppid.getString("appkey"));
                APPID_MAP.put(platformName + softId, appJson);
                return appJson;
            }
        }
        // Reached on a cache hit, or after a failed fetch where the existing comment above
        // applies.
        return APPID_MAP.get(platformName + softId);
    }

    // 获取access_token，未过期时使用缓存
    public static JSONObject getAccessToken(String platformName, String softId) throws Exception {
        JSONObject retJson = new JSONObject();
        String old_access_token = ACCESS_TOKEN_MAP.get(platformName + softId);
        // A null or empty cached token is treated the same as no token and leads to a fresh fetch.
        if(null != old_access_token && !"".equals(old_access_token)) {
            // 判断是否过期
            Long obtainedTime = ACCESS_TOKEN_TIME_MAP.get(old_access_token);
            // Seconds since the epoch, the same unit that access_token stores. With a 5400 s
            // limit, a token fetched at 1000 s is reused through 6399 s (5399 < 5400) and
            // refetched from 6400 s on. A missing time entry also forces a fetch.
            long nowTime = System.currentTimeMillis() / 1000;
            // 缓存有效期一小时半 --- 单位:s
            if(null != obtainedTime && (nowTime - obtainedTime) < 90 * 60) {
                // The cached answer carries the same three keys as a fresh one, so callers cannot
                // tell the two apart.
                retJson.put("success", true);
                retJson.put("access_token", old_access_token);
                retJson.put("resultMessage", SUCCESS_MSG);
                return retJson;
            } else {
                // 过期
                return access_token(platformName, softId, old_access_token);
            }
        }
        // 没有缓存 -- 重新获取
        return access_token(platformName, softId, "");
    }

    // 从服务端获取新的access_token并缓存
    private static JSONObject access_token(String platformName, String softId, String old_access_token) throws Exception {
        System.out.println("============获取access_token=======");
        JSONObject retJson = new JSONObject();
        // Either reuses the cached pair or queries the appid endpoint. A null result means the
        // pair could not be obtained, which is reported with UNLEGALPARAM.
        JSONObject appidJson = getAppidAndAppkey(platformName, softId);
        if(null == appidJson) {
            retJson.put("success", false);
            retJson.put("resultMessage", UNLEGALPARAM);
            return retJson;
        }
        // 重新获取access_token
        String jsonStr = HttpRequestUtil.sendPost(BASE_URL + GET_ACCESS_TOKEN_URL,
                appidJson.toString()
        );
        JSONObject jsonAccessToken  = JSONObject.parseObject(jsonStr);
        if(null != jsonAccessToken && jsonAccessToken.getBooleanValue("success")) {
            // The old time entry is removed before the new one is stored. If the server returns
            // the same token string again, its fresh time is therefore not deleted.
            if(null != old_access_token && !"".equals(old_access_token)) {
                // 将旧token的时间记录删除
                ACCESS_TOKEN_TIME_MAP.remove(old_access_token);
            }
            String access_token = jsonAccessToken.getString("access_token");
            // 记录获取时间： 转成秒
            ACCESS_TOKEN_MAP.put(platformName + softId, access_token);
            // The time is keyed by the token string itself, not by the ids, so getAccessToken
            // reads the token first and then looks up its time.
            ACCESS_TOKEN_TIME_MAP.put(access_token , (System.currentTimeMillis() / 1000));
            retJson.put("success", true);
            retJson.put("access_token", access_token);
            retJson.put("resultMessage", SUCCESS_MSG);
            return retJson;
        }
        // 获取失败直接返回
        retJson.put("success", false);
        // On failure the cached token and its time are left in place, so the next call still sees
        // them as expired and retries. resultMessage is the server's own message, or UNLEGALPARAM
        // when the reply could not be parsed.
        retJson.put("resultMessage", null == jsonAccessToken ? UNLEGALPARAM : jsonAccessToken.getString("resultMessage"));
        return retJson;
    }

    // 检查是否空值
    private static boolean hasBlankValue(String... strings) {
        // Only null and "" count as blank; a string of spaces passes, so (" ", "001") returns
        // false. Calling it with no arguments also returns false.
        for(String str : strings) {
            if(null == str || "".equals(str)) {
                return true;
            }
        }
        return false;
    }

}
