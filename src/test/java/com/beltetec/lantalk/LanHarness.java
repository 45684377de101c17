package com.beltetec.lantalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: the app launched as Android would launch it, and a fake peer, a plain
 * socket on PEER_PORT that announces itself to the engine like a device on the network. The
 * process-wide singletons are dropped before each test, so every test starts a fresh app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LanHarness {
    static final String PEER = "fake-peer";
    static final int PEER_PORT = 46001;
    Application app;
    LanEngine engine;
    ActivityController<MainActivity> activity;
    final BlockingQueue<JSONObject> peerInbox = new LinkedBlockingQueue<>();
    private ServerSocket peerServer;
    private volatile boolean peerRunning;

    @Before public void freshApp() throws Exception {
        for (Class<?> type : new Class<?>[] {LanEngine.class, Prefs.class, ProManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    @After public void stopAll() throws Exception {
        peerRunning = false;
        if (peerServer != null) peerServer.close();
        LanEngine running = LanEngine.peek();
        if (running != null) running.stop();
    }

    /** Launches MainActivity and runs the LanService it asks for, until the console answers. */
    MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LanService.class, service).create().startCommand(0, 1);
        engine = LanEngine.peek();
        waitFor(() -> !engine.getPcUrl().isEmpty());
        return activity.get();
    }

    /** Pumps the main looper until the condition holds, for ten seconds at most. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the fake peer: it collects the lines sent to it and announces itself every 2 s. */
    void peerJoins() throws Exception {
        peerServer = new ServerSocket();
        peerServer.setReuseAddress(true);
        peerServer.bind(new InetSocketAddress("127.0.0.1", PEER_PORT));
        peerRunning = true;
        new Thread(() -> {
            while (peerRunning) {
                try (Socket s = peerServer.accept(); BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) peerInbox.add(new JSONObject(line));
                } catch (Exception ignored) {
                }
            }
        }).start();
        new Thread(() -> {
            while (peerRunning) {
                try {
                    announce(new JSONObject().put("id", PEER).put("name", "Fake").put("ip", "127.0.0.1").put("chat", PEER_PORT).put("audio", PEER_PORT + 1));
                    Thread.sleep(2000);
                } catch (Exception ignored) {
                }
            }
        }).start();
        waitFor(() -> engine.peers().stream().anyMatch(p -> PEER.equals(p.id)) && (activity == null || shows("Fake")));
    }

    static void announce(JSONObject discovery) throws Exception {
        byte[] data = discovery.toString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), LanEngine.DISCOVERY_PORT));
        }
    }

    /** A socket that hears the discovery announces on the namespace's network. */
    static MulticastSocket hearAnnounces() throws Exception {
        MulticastSocket listen = new MulticastSocket(null);
        listen.setReuseAddress(true);
        listen.bind(new InetSocketAddress(LanEngine.DISCOVERY_PORT));
        listen.setSoTimeout(6000);
        return listen;
    }

    /** The next announce of the engine itself. */
    JSONObject ownAnnounce(MulticastSocket listen) throws Exception {
        byte[] buffer = new byte[8192];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            listen.receive(packet);
            JSONObject announce = new JSONObject(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
            if (engine.getSelfId().equals(announce.getString("id"))) return announce;
        }
    }

    /** The next line of the given type that reached the fake peer. */
    JSONObject peerReceives(String type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject line = peerInbox.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && type.equals(line.optString("type"))) return line;
        }
        throw new AssertionError("the fake peer received no " + type);
    }

    /** Sends one line to the engine's chat port as the fake peer. */
    static void peerSends(JSONObject line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", LanEngine.CHAT_PORT); OutputStream out = s.getOutputStream()) {
            out.write((line.put("from", PEER).put("name", "Fake") + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The first view of the given type under root whose text or hint, if it has one, passes the test. */
    static <T extends View> T find(View root, Class<T> type, Predicate<String> text) {
        if (type.isInstance(root) && (!(root instanceof TextView) || text.test(((TextView) root).getText().toString())
                || ((TextView) root).getHint() != null && text.test(((TextView) root).getHint().toString()))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view of the launched screen whose text is text, or starts with it and a space. */
    void click(String text) {
        find(activity.get().getWindow().getDecorView(), TextView.class, shown -> shown.matches("(?s)" + Pattern.quote(text) + "(\\s.*)?")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean shows(String text) {
        return find(activity.get().getWindow().getDecorView(), TextView.class, shown -> shown.contains(text)) != null;
    }

    /** One request to the PC console; gives the status, the Set-Cookie header and the body. */
    String[] http(String method, String path, String body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(engine.getPcUrl() + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        byte[] bytes = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return new String[] {String.valueOf(status), c.getHeaderField("Set-Cookie"), new String(bytes, StandardCharsets.UTF_8)};
    }
}
