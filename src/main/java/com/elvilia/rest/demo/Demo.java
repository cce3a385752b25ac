/*
 * Runs one pass over the CserverUtil API with fixed sample values, printing each JSONObject it
 * returns. The first call caches an access token, so later calls in the same run reuse it. The
 * user calls depend on order: the user is created, updated, closed and reopened for the system,
 * logged, checked and finally removed. Any exception from a call ends the run.
 */
package com.elvilia.rest.demo;

import com.alibaba.fastjson.JSONObject;
import com.elvilia.rest.util.CserverUtil;

import java.util.Date;

public class Demo {

    public static void main(String[] args) throws Exception {
        // These four values feed every call below; platformName and softId together form the cache
        // key for the token.
        String platformName = "cservercloudtest"; // 到统一认证中心分配的注册码
        String softId = "001"; // 到统一认证中心注册的软件id
        String loginName = "demo.user@mail.example"; // 用户登录名(邮箱)
        String sysId = "YOUR_SYSTEM_ID"; // 到统一认证中心注册的系统id

        // 获取accessToken
        JSONObject tokenObj = CserverUtil.getAccessToken(platformName, softId);
        // This first call fetches and caches the token, so later calls skip the token request
        // while it is younger than 90 minutes.
        System.out.println("====tokenObj=====" + tokenObj);

        // 获取单点登录地址
        JSONObject loginObj = CserverUtil.getLoginUrl(platformName, softId);
        // The login URL request needs no token; it sends platformName, softId and platformName
        // again as layout.
        System.out.println("====loginObj=====" + loginObj);

        // 根据用户登录名获取用户信息
        JSONObject userInfObject = CserverUtil.getUserInfo(platformName, softId, loginName);
        System.out.println("====userInfObject=====" + userInfObject);

        // 保存新用户
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sysid", sysId);
        jsonObject.put("loginName", loginName);
        jsonObject.put("name", "AAA");
        jsonObject.put("password", "123456");
        // The Date is stored as an object and only serialized when CserverUtil turns the
        // JSONObject into the request body.
        jsonObject.put("register_time", new Date());
        jsonObject.put("email", "contact.user@mail.example");
        jsonObject.put("gender", "1");
        jsonObject.put("birth", "1993-01-29");
        jsonObject.put("mobile_phone", "10000000000");
        jsonObject.put("company", "BBB");
        jsonObject.put("province", "陕西省");
        jsonObject.put("city", "西安市");
        jsonObject.put("address", "雁塔区高新二路");
        jsonObject.put("major", "计算机科学");
        jsonObject.put("education", "本科");
        // addPtUser writes sysId into the object's sysid field. The value is the same one already
        // put above, so the update below sends the same content.
        JSONObject addUserJson = CserverUtil.addPtUser(platformName, softId, sysId, jsonObject);
        System.out.println("====addUserJson=====" + addUserJson);

        // 根据登录名更新用户信息
        JSONObject updateUserJson = CserverUtil.updatePtUser(platformName, softId, sysId, jsonObject);
        System.out.println("====updateUserJson=====" + updateUserJson);

        // 关闭用户对某系统的访问权限
        JSONObject closeUserJson = CserverUtil.closeUserFromSystem(platformName, softId, sysId, loginName);
        System.out.println("====closeUserUserJson=====" + closeUserJson);

        // 开通用户对某系统的访问权限
        JSONObject openUserJson = CserverUtil.openUserFromSystem(platformName, softId, sysId, loginName);
        System.out.println("====openUserJson=====" + openUserJson);

        // 构造日志信息
        JSONObject logObject = new JSONObject();
        // loginName and sysid identify whose access is logged; writeLog overwrites sysid with its
        // sysId argument anyway.
        logObject.put("loginName", loginName); // 用户登录名
        logObject.put("sysid", sysId);  // 用户访问系统id
        logObject.put("operation", "查看");
        logObject.put("object", "进入系统");
        logObject.put("data", "进入系统首页");
        JSONObject writeLogJson = CserverUtil.writeLog(platformName, softId, sysId, logObject);
        System.out.println("====writeLogJson=====" + writeLogJson);

        // 检查用户
        JSONObject userExistsJson = CserverUtil.checkPtUser(platformName, softId, loginName);
        System.out.println("====userExistsJson=====" + userExistsJson);

        // 删除用户
        JSONObject delUserJson = CserverUtil.removePtUser(platformName, softId, sysId, loginName);
        System.out.println("====delUserJson=====" + delUserJson);

        // 获取系统信息
        JSONObject sysInfoJson = CserverUtil.getSystemInfo(platformName, softId, sysId);
        System.out.println("====sysInfoJson=====" + sysInfoJson);

        // 获取注销地址
        JSONObject loginOutJson = CserverUtil.getLogoutUrl(platformName, softId);
        System.out.println("====loginOutJson=====" + loginOutJson);
    }

}
