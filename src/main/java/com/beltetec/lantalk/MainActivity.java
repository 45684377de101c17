/*
 * The app's only screen, built in code. Launching it starts LanService, which keeps the shared
 * LanEngine running, and makes the activity the engine's listener. The 「PC 控制台」 area shows
 * the console's address and password once the engine reports that it has started.
 */
package com.beltetec.lantalk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class MainActivity extends Activity implements LanEngine.Listener {
    private LanEngine engine;
    private TextView pcInfo;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = LanEngine.get(this);
        engine.setListener(this);
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        startForegroundService(new Intent(this, LanService.class));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView pcTitle = new TextView(this);
        pcTitle.setText("PC 控制台");
        root.addView(pcTitle);
        pcInfo = new TextView(this);
        root.addView(pcInfo);
        setContentView(root);
        showPcConsole();
    }

    @Override protected void onDestroy() {
        engine.setListener(null);
        super.onDestroy();
    }

    private void showPcConsole() {
        String url = engine.getPcUrl();
        pcInfo.setText(url.isEmpty() ? "PC 控制台未启动" : "电脑浏览器打开：" + url + "\n访问密码：" + engine.getPcPassword());
    }

    @Override public void onPeersChanged(List<LanEngine.Peer> peers) {
    }

    @Override public void onMessage(LanEngine.ChatMessage message) {
    }

    @Override public void onMessageStatus(long messageId, int status) {
    }

    @Override public void onAudio(byte[] pcm, String from) {
    }

    @Override public void onVideo(byte[] jpg, String from) {
    }

    @Override public void onStatus(String text) {
        showPcConsole();
    }

    @Override public void onCall(String from, String name, boolean video) {
    }

    @Override public void onCallEnd() {
    }
}
