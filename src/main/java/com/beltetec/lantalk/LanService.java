/*
 * Keeps the shared LanEngine running inside a started, unbound foreground service. onCreate
 * registers a low-importance notification channel, starts the engine and moves the service to the
 * foreground. Each later start request calls start again and replaces the notification text, and
 * onDestroy stops the engine. Both startForeground and notify use notification id 1, so the later
 * text overwrites the first notification rather than adding a second one.
 */
package com.beltetec.lantalk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service that keeps the LAN engine running while LanTalk is in
 * the background.
 */
public final class LanService extends Service {
    /**
     * Channel id used both by the channel created in onCreate and by every Notification.Builder; a
     * builder naming any other id would post to a channel that is never created.
     */
    private static final String CHANNEL = "lantalk_service";

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "LanTalk", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("局域网发现、消息与 PC 控制台");
            nm.createNotificationChannel(channel);
        }
        LanEngine engine = LanEngine.get(this);
        engine.setAudioController(new PttRecorder(engine));
        engine.start();
        startForeground(1, notification("局域网服务已启动"));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        LanEngine engine = LanEngine.get(this);
        engine.start();
        updateNotification(engine);
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // this method may run again with a null intent, which is never read here.
        return START_STICKY;
    }

    private void updateNotification(LanEngine engine) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(1, notification("点按查看 PC 控制台地址和访问密码"));
    }

    private Notification notification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("LanTalk正在运行")
                .setContentText(text)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
    }

    @Override public void onDestroy() {
        // Uses peek rather than get so that tearing the service down does not obtain an engine
        // only to stop it.
        LanEngine engine = LanEngine.peek();
        if (engine != null) engine.stop();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
