package com.elvilia.rest.util;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 平台对接工具类
 */
public class CserverUtilBak {
    /**
     * Base address that every endpoint path in this class is appended to by plain string
     * concatenation.
     */
    private static final String BASEURL = "http://sso-center.example";
    /**
     * Access tokens cached per key, where the key is platformName followed directly by softid with
     * no separator, so ("ab","c") and ("a","bc") share the key "abc"; the ConcurrentHashMap
     * backing lets concurrent callers read and write it.
     */
    private static JSONObject TOKEN_JSON = new JSONObject(new ConcurrentHashMap<String, Object>()); // <platformName+softid,token>
    /**
     * Epoch seconds at which the token under the same key was fetched; getToken compares the age
     * against 90 * 60 = 5400 seconds.
     */
    private static JSONObject TOKEN_TIME_JSON = new JSONObject(new ConcurrentHashMap<String, Object>()); // <platformName+softid,获取时间(秒)>
    /**
     * The appid and appkey pair for each key, filled once by getAppidJson and not removed anywhere
     * in this class.
     */
    private static JSONObject APPID_JSON = new JSONObject(new ConcurrentHashMap<String, Object>()); // <platformName+softid,{appid,appkey}>
    /* 获取单点登录的token（总是重新获取）
      platformName	模板名
      softid	企业用户id
      return jsonReturn.get("token")	单点登录token
     */
    public static JSONObject getToken(String platformName, String softid) {
        // Passing true skips the cache check, so a new token is always requested and it replaces
        // the cached one that later calls reuse.
        return getToken(platformName, softid, true);
    }

    /*
    单点登陆获取返回jumpUrl ： 后面+token拼成登录地址 ， 返回loginSystem 登录验证系统
    platformName	模板名
    softid	企业用户id
     */
    public static JSONObject getLoginUrl(String platformName, String softid) {
        String url = BASEURL + "/center/sso3";
        // Values are joined without URL encoding, and platformName is sent twice, as platformname
        // and as layout.
        String param = "softid=" + softid + "&platformname=" + platformName + "&layout=" + platformName ;
        String jsonStr = HttpRequestUtil.sendGet(url, param);
        return JSONObject.parseObject(jsonStr);
    }

    /*
    单点登陆获取返回jumpUrl ： 后面+token拼成登出地址 ，可选参数 appSessionId, returnUrl ,返回 logoutCenter 登出中心，logoutSystems 登出验证系统
    platformName	模板名
    softid	企业用户id
     */
    public static JSONObject getLogoutUrl(String platformName, String softid) {
        JSONObject info = new JSONObject();
        // Reuses the cached token while it is under 90 minutes old; if that fails, the failure
        // object with success false and resultMessage is handed back to the caller unchanged.
        JSONObject token = getToken(platformName, softid, false);
        if(!token.getBoolean("success")) {
            return token;
        }

        String url = BASEURL + "/center/ssologout?";
        // The query string is appended straight onto the URL, and the POST body is the empty JSON
        // object created at the start of the method.
        String param = "access_token=" + token.getString("token")  + "&platformname="+ platformName + "&layout=" + platformName;
        url += param;

        String jsonStr = HttpRequestUtil.sendPost(url, info.toString());
        return JSONObject.parseObject(jsonStr);
    }
    /*
    创建平台用户
    platformName	模板名
    softid	企业用户id
    sysid	用户id
    userinfo	用户信息，必须包含loginname（登录用户名），token（基于用户的标记） ，可选adminphone，adminemail，

     */
    public static JSONObject addPtUser(String platformName, String softid, String sysid, JSONObject userInfo) {
        String url = BASEURL + "/center/csaas/api/addPtUser?";
        JSONObject token = getToken(platformName, softid, false);
        if(!token.getBoolean("success")) {
            return token;
        }
        //需要userinfo包含loginname（登录用户名），token（基于用户的标记） ，可选adminphone，adminemail，
        userInfo.put("sysid",  sysid);
        String param = "access_token=" + token.getString("token")  + "&platformname="+ platformName;
        url += param;
        // The body is the caller's own userInfo object, which the put above has already changed by
        // adding sysid.
        String jsonStr = HttpRequestUtil.sendPost(url, userInfo.toString());
        return JSONObject.parseObject(jsonStr);
    }

    /*
    写入日志到内网，在平台中显示
    platformName	模板名
    softid	企业用户id
    sysid	用户id
    logInfo	日志内容包括userid, byuserid(被操作的用户id),pointid, pageid, opertype，实例和取值范围在文档上，必须，需要在logInfo里加入、content(留言内容)，其他可选
     */
    public static JSONObject writeLog(String platformName, String softid, String sysid, JSONObject logInfo) {
        String url = BASEURL + "/center/csaas/api/writeLog?";
        JSONObject token = getToken(platformName, softid, false);
        if(!token.getBoolean("success")) {
            return token;
        }
        // Adds sysid to the caller's logInfo object itself, so the caller sees the extra field
        // after the call.
        logInfo.put("sysid", sysid);
        String param = "access_token=" + token.getString("token")  + "&platformname="+ platformName;
        url += param;
        String jsonStr = HttpRequestUtil.sendPost(url, logInfo.toString());
        return JSONObject.parseObject(jsonStr);
    }

    /*
    根据systemId查询系统信息，包括信任列表等
    platformName	模板名
    softid	企业用户id
    sysid	用户id
     */
    public static JSONObject getSystemInfo(String platformName, String softid, String sysid) {
        JSONObject info = new JSONObject();
        String url = BASEURL + "/center/csaas/api/getSystemInfo?";
        JSONObject token = getToken(platformName, softid, false);
        if(!token.getBoolean("success")) {
            return token;
        }
        // The body of this request carries only sysid, and the token travels in the query string.
        info.put("sysid", sysid);
        String param = "access_token=" + token.getString("token")  + "&platformname="+ platformName;
        url += param;
        String jsonStr = HttpRequestUtil.sendPost(url, info.toString());
        return JSONObject.parseObject(jsonStr);
    }

    /*
    获取token，缓存中没有、已过期(一小时半)或timeOut为true时重新请求
     */
    private static JSONObject getToken(String platformName, String softid, boolean timeOut) {
        JSONObject jsonReturn = new JSONObject();
        String token =TOKEN_JSON.getString(platformName + softid);
        // Worked example: a token fetched at 1000 s is reused at 6399 s (age 5399) and refetched
        // at 6400 s (age 5400 ≥ 5400); a true timeOut forces the fetch at any age.
        if (token == null || timeOut || System.currentTimeMillis() / 1000 - TOKEN_TIME_JSON.getLongValue(platformName + softid) >= 90 * 60) {
            String url = BASEURL + "/center/csaas/api/access_token";
            JSONObject appidJson = getAppidJson(platformName, softid);
            if (appidJson == null) {
                jsonReturn.put("success", false);
                jsonReturn.put("resultMessage", "失败，参数不合法");
                return jsonReturn;
            }
            // The cached appid and appkey JSON is posted as the body to obtain a new token.
            String jsonStr = HttpRequestUtil.sendPost(url, appidJson.toString());
            JSONObject jsonAccessToken = JSONObject.parseObject(jsonStr);
            // Both an unparseable response (null) and one without access_token lead to the failure
            // result, and the cache keeps its previous token in either case.
            String access_token = null == jsonAccessToken ? null : jsonAccessToken.getString("access_token");
            if (access_token == null) {
                jsonReturn.put("success", false);
                jsonReturn.put("resultMessage", "失败，参数不合法");
                return jsonReturn;
            }
            // Time and token are written only after a successful fetch, so a failed request never
            // updates the cached age.
            TOKEN_TIME_JSON.put(platformName + softid, System.currentTimeMillis() / 1000);
            TOKEN_JSON.put(platformName + softid, access_token);
        }

        jsonReturn.put("success", true);
        jsonReturn.put("resultMessage", "成功");
        // Read back from the cache rather than the local variable, so the cached path and the
        // fresh path return the same stored value.
        jsonReturn.put("token", TOKEN_JSON.getString(platformName + softid));
        return jsonReturn;
    }

    /*
    获取平台appid
    platformName 平台名，如demo
    softid 企业用系统id
    */
    private static JSONObject getAppidJson(String platformName, String softid) {

        // On a cache hit the pair is returned with no network request.
        JSONObject jsonObject =  APPID_JSON.getJSONObject(platformName + softid);

        if (jsonObject == null) {
            String url = BASEURL + "/center/getappid";
            String param = "platformname=" + platformName + "&softid=" + softid;
            String jsonStr = HttpRequestUtil.sendGet(url, param);
            JSONObject jsonAppid = JSONObject.parseObject(jsonStr);
            // When the response fails to parse or success is not true, null is returned and
            // nothing is cached, so the next call repeats the lookup.
            if(jsonAppid == null || !jsonAppid.getBooleanValue("success")) {
                return null;
            }
            JSONObject appjson = new JSONObject();
            // Only appid and appkey are kept; any other fields in the response are dropped.
            appjson.put("appid", jsonAppid.getString("appid"));
            appjson.put("appkey", jsonAppid.getString("appkey"));
            APPID_JSON.put(platformName + softid, appjson);
        }
        // Returned from the cache, so the first caller and every later caller for this key get the
        // same object instance.
        return APPID_JSON.getJSONObject(platformName + softid);
    }


    public static void main(String[] args) {
    }


}
