/*
 * Runs Demo.main against the AuthCenterStub server and parses each printed line of the form
 * ====name===== followed by JSON. It expects twelve answers, all successful except the third, with
 * the ninth reporting an existing user and the eleventh returning sysid YOUR_SYSTEM_ID.
 */
package com.elvilia.rest.demo;

import com.alibaba.fastjson.JSONObject;
import com.elvilia.rest.stub.AuthCenterStub;
import com.elvilia.rest.util.CserverUtilTest;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class DemoTest {

    @Test
    public void mainRunsEveryCallOnce() throws Exception {
        AuthCenterStub.start();
        String printed = CserverUtilTest.capture(() -> {
            Demo.main(new String[0]);
            return null;
        });
        List<JSONObject> answers = new ArrayList<>();
        for (String line : printed.split("\\R")) {
            if (line.matches("====\\w+=====\\{.*")) {
                // Parsing starts at the first brace, which drops the name prefix.
                answers.add(JSONObject.parseObject(line.substring(line.indexOf('{'))));
            }
        }
        assertEquals(12, answers.size());
        for (int i = 0; i < answers.size(); i++) {
            // 用户信息在新增用户之前查询，用户不存在
            assertEquals(answers.get(i).toString(), i != 2, answers.get(i).getBooleanValue("success"));
        }
        assertTrue(answers.get(8).getBooleanValue("exists"));
        assertEquals("YOUR_SYSTEM_ID", answers.get(10).getString("sysid"));
    }
}
