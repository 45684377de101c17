/*
 * Exercises the PC console over HTTP through LanHarness.http. It covers logging in with the
 * engine's password, using the session cookie for the JSON API, and sending a message that the
 * fake peer receives. It also covers the countdown and lockout after wrong passwords.
 */
package com.beltetec.lantalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ConsoleTest extends LanHarness {
    @Test public void loginStateAndSend() throws Exception {
        launch();
        peerJoins();
        String[] ok = http("POST", "/login", "password=" + engine.getPcPassword(), null);
        assertEquals("302", ok[0]);
        // Only the name=value part of Set-Cookie is sent back; a request without it gets 401.
        String cookie = ok[1].split(";")[0];
        assertEquals("401", http("GET", "/api/state", null, null)[0]);
        JSONObject state = new JSONObject(http("GET", "/api/state", null, cookie)[2]);
        assertEquals(engine.getSelfName(), state.getString("selfName"));
        assertEquals(PEER, state.getJSONArray("peers").getJSONObject(0).getString("id"));
        http("POST", "/api/send", "{\"text\":\"来自电脑\"}", cookie);
        assertEquals("来自电脑", peerReceives("msg").getString("text"));
    }

    @Test public void wrongPasswordsCountDownThenLock() throws Exception {
        launch();
        // Five wrong tries are allowed: after the first, the page says 4 remain, and the fifth
        // locks the login.
        assertTrue(http("POST", "/login", "password=000000", null)[2].contains("还可尝试 4 次"));
        for (int i = 0; i < 3; i++) http("POST", "/login", "password=000000", null);
        assertTrue(http("POST", "/login", "password=000000", null)[2].contains("已锁定"));
        String[] right = http("POST", "/login", "password=" + engine.getPcPassword(), null);
        assertEquals("200", right[0]);
        // While the login is locked, even the right password gets a 200 page that says to wait 5
        // minutes, instead of the 302 redirect.
        assertTrue(right[2].contains("请 5 分钟后再试"));
    }
}
