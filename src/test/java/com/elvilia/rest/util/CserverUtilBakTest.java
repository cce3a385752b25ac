/*
 * Checks that CserverUtilBak, after one getToken for soft id b1, still asks the server for
 * /center/getappid when given soft id b2. The request is detected in the lines the server prints
 * to the captured System.out.
 */
package com.elvilia.rest.util;

import com.elvilia.rest.stub.AuthCenterStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class CserverUtilBakTest {

    // CserverUtilBak 的地址写在代码里，经代理到达本机的替身(localhost 不走代理)
    @BeforeClass
    public static void startCenter() throws Exception {
        AuthCenterStub.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(AuthCenterStub.port()));
    }

    @AfterClass
    public static void dropProxy() {
        // Cleared so that later test classes in the same JVM connect without the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void eachSoftIdGetsItsOwnAppid() throws Exception {
        assertTrue(CserverUtilBak.getToken("bakplatform", "b1").getBooleanValue("success"));
        String printed = CserverUtilTest.capture(() -> CserverUtilBak.getToken("bakplatform", "b2"));
        assertTrue(printed, printed.contains("GET /center/getappid"));
    }
}
