/*
 * Drives the settings screen through its views: renaming the device, choosing the theme, replacing
 * the PC console password, entering licence and exchange codes, and the diagnostics block. The
 * enter helper finds a settings field by its current text or hint, types into it and clicks a
 * button. Each call must therefore name the value the field shows at that moment. Results are
 * checked in the engine, in Prefs, in the engine's network announces and on screen.
 */
package com.beltetec.lantalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;
import android.widget.EditText;
import android.widget.TextView;

import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class SettingsTest extends LanHarness {
    /** Types text into the settings field that shows or hints current, then clicks the button. */
    private void enter(String current, String text, String button) {
        // find also matches on the hint, so an empty field can be found by its hint, such as 授权码.
        find(activity.get().getWindow().getDecorView(), EditText.class, current::equals).setText(text);
        click(button);
    }

    @Test public void renameIsAnnouncedCutAndNeverEmpty() throws Exception {
        launch();
        try (MulticastSocket listen = hearAnnounces()) {
            click("设置");
            enter(engine.getSelfName(), "  客厅平板  ", "保存");
            // The new name must appear, trimmed, within six of the engine's own announces.
            for (int heard = 0; !ownAnnounce(listen).getString("name").equals("客厅平板"); heard++) assertTrue(heard < 5);
        }
        // A 26-character name is cut to its first 24 characters.
        enter("  客厅平板  ", "一二三四五六七八九十一二三四五六七八九十一二三四五六", "保存");
        assertEquals("一二三四五六七八九十一二三四五六七八九十一二三四", engine.getSelfName());
        // The field still holds the 26 characters that were typed, so it is found by that text; a
        // blank name is not saved, and Prefs keeps the 24-character name.
        enter("一二三四五六七八九十一二三四五六七八九十一二三四五六", "   ", "保存");
        assertEquals("一二三四五六七八九十一二三四五六七八九十一二三四", Prefs.get(app).name());
    }

    @Test public void themeIsKeptAndApplied() {
        launch();
        click("设置");
        // Theme 1 is the dark choice; after the activity is recreated, its theme must report
        // isLightTheme as false.
        click("深色");
        assertEquals(1, Prefs.get(app).theme());
        activity.recreate();
        TypedArray light = activity.get().obtainStyledAttributes(new int[] {android.R.attr.isLightTheme});
        assertFalse(light.getBoolean(0, true));
    }

    @Test public void newPasswordReplacesTheOldOneAndItsSession() throws Exception {
        launch();
        String old = engine.getPcPassword();
        // Logging in with the old password first holds a live session, so the test can check that
        // the new password ends it.
        String cookie = http("POST", "/login", "password=" + old, null)[1].split(";")[0];
        click("换一个密码");
        String fresh = engine.getPcPassword();
        assertTrue(!fresh.equals(old) && fresh.equals(Prefs.get(app).pcPassword()));
        assertTrue(shows("访问密码：" + fresh));
        // The old session gets 401 and the old password is refused, while the new password logs
        // in.
        assertEquals("401", http("GET", "/api/state", null, cookie)[0]);
        assertTrue(http("POST", "/login", "password=" + old, null)[2].contains("密码不正确"));
        assertEquals("302", http("POST", "/login", "password=" + fresh, null)[0]);
    }

    @Test public void licenceAndExchangeCodesAreRefused() throws Exception {
        launch();
        click("设置");
        // A fresh install shows its device code and the free status.
        assertTrue(shows("设备码：" + ProManager.get(app).deviceCode()) && shows("状态：免费版"));
        enter("授权码", "KM1.abc", "激活");
        assertTrue(shows("授权码未被接受"));
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // A code in the KM1.payload.signature shape, with 70 filler bytes as its signature part,
        // must still be refused.
        String other = "KM1." + url.encodeToString("1|pro|KM-AAAA-BBBB-CCCC||0".getBytes(StandardCharsets.UTF_8)) + "." + url.encodeToString(new byte[70]);
        // The refusal text is cleared so the next assertion sees only the new outcome.
        find(activity.get().getWindow().getDecorView(), TextView.class, "授权码未被接受"::equals).setText("");
        enter("授权码", other, "激活");
        assertTrue(shows("授权码未被接受"));
        assertFalse(engine.isPro() || ProManager.get(app).isPro());
        enter("兑换码", "12-34", "兑换");
        // Exchange codes need three dash-separated groups of four; a code of that shape goes on to
        // the network, and the test expects the network-error notice.
        assertTrue(shows("兑换码格式应为 XXXX-XXXX-XXXX"));
        enter("兑换码", "abcd efgh jkmn", "兑换");
        waitFor(() -> shows("网络异常，请检查网络后重试"));
        assertFalse(engine.isPro() || ProManager.get(app).isPro());
    }

    @Test public void diagnosticsShowPortsAndCounters() {
        launch();
        engine.sendText("一条");
        click("设置");
        // One sent text counts as one transmitted message with none received, shown next to the
        // UDP and TCP ports 45678 and 45679.
        assertTrue(shows("UDP 发现: 45678") && shows("TCP 消息: 45679") && shows("消息 TX 1 / RX 0"));
    }
}
