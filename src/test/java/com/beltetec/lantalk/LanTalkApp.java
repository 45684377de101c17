package com.beltetec.lantalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start off a device: does the Android host's part and no more. Launches MainActivity,
 * runs the LanService it asks for, pumps the main looper for -Dseconds seconds (60 by default),
 * prints the PC console's address and password, and writes the screen to target/screen.png every
 * five seconds. Left out of the normal test run; run it with -Dtest=LanTalkApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LanTalkApp {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(LanService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        LanEngine engine = LanEngine.peek();
        boolean printed = false;
        for (long tick = 0; tick < Long.getLong("seconds", 60) * 10; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (!printed && !engine.getPcUrl().isEmpty()) {
                System.out.println("PC 控制台：" + engine.getPcUrl() + "  访问密码：" + engine.getPcPassword());
                printed = true;
            }
            if (tick % 50 == 0) screen(main);
        }
        screen(main);
        engine.stop();
    }

    private static void screen(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
