/*
 * Checks what a launch brings up: the foreground notification with its text and launcher icon, and
 * a listening chat port. It also checks the PC console, which must answer on an 8080 to 8087
 * address with its login page. Finally it checks the console address and password on screen, and
 * that the voice icon decodes to a bitmap.
 */
package com.beltetec.lantalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;

import java.net.Socket;

import org.junit.Test;

public class StartTest extends LanHarness {
    @Test public void launchStartsServiceEngineAndConsole() throws Exception {
        launch();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The service's notification is expected under id 1.
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals("点按查看 PC 控制台地址和访问密码", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
        try (Socket chat = new Socket("127.0.0.1", LanEngine.CHAT_PORT)) {
            assertTrue(chat.isConnected());
        }
        // The console port must fall in 8080–8087, as the regex requires.
        assertTrue(engine.getPcUrl().matches("http://[0-9.]+:808[0-7]"));
        String[] login = http("GET", "/login", null, null);
        assertEquals("200", login[0]);
        assertTrue(login[2].contains("PC 控制台"));
        assertTrue(shows("电脑浏览器打开：" + engine.getPcUrl()) && shows("访问密码：" + engine.getPcPassword()));
        assertNotNull(((BitmapDrawable) app.getDrawable(R.drawable.ic_chat_voice)).getBitmap());
    }
}
