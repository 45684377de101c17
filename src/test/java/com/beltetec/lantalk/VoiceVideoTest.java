/*
 * Tests voice and video through LanHarness with a fake peer. Push-to-talk audio, started from the
 * on-screen button and from the PC web API, must reach the peer's audio UDP port. PCM arriving on
 * LanEngine.AUDIO_PORT must be played at 16 kHz. Call invite and end messages must flow both ways.
 * Camera preview frames must go out as JPEG, and incoming JPEG frames must be shown. Robolectric
 * shadows supply the recorder input, capture what is played, expose dialogs and drive the camera.
 */
package com.beltetec.lantalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class VoiceVideoTest extends LanHarness {
    /**
     * Searches start from the decor view, so find covers the whole window.
     */
    private View root() {
        return activity.get().getWindow().getDecorView();
    }

    private void touch(View view, int action) {
        // A single-pointer event at (1,1), dispatched straight to the view, is enough to press or
        // release the talk button.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /** Waits for a datagram of the recorded samples on the fake peer's audio port. */
    private static void hearsSamples(DatagramSocket audio) throws Exception {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        audio.receive(packet);
        // The recorder source fills every byte with 42, so a 1024-byte datagram holding 42 at both
        // ends shows the recorded samples were forwarded unchanged.
        assertEquals(1024, packet.getLength());
        assertEquals(42, buffer[0]);
        assertEquals(42, buffer[1023]);
    }

    @Test public void holdToTalkSendsRecordedPcm() throws Exception {
        // Each read fills the requested range with 42 and sleeps 32 ms, so reads are paced like
        // live capture instead of returning at once.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 42);
                try { Thread.sleep(32); } catch (InterruptedException ignored) {}
                return size;
            }
        });
        // Permission is granted before launch so recording is allowed from the start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        // The fake peer's audio port is PEER_PORT + 1 and is bound before the peer joins, so no
        // early datagram is lost.
        try (DatagramSocket audio = new DatagramSocket(new InetSocketAddress("127.0.0.1", PEER_PORT + 1))) {
            audio.setSoTimeout(5000);
            peerJoins();
            click("Fake");
            click("语音");
            Button talk = find(root(), Button.class, "按住说话"::equals);
            // In voice mode the talk button replaces the text field.
            assertTrue(talk.isShown() && !find(root(), EditText.class, any -> true).isShown());
            touch(talk, MotionEvent.ACTION_DOWN);
            hearsSamples(audio);
            touch(talk, MotionEvent.ACTION_UP);
            click("键盘");
            assertTrue(find(root(), EditText.class, any -> true).isShown());
            // Logs in to the PC web interface with the engine's password and keeps the cookie
            // header up to its first ';' as the session cookie.
            String cookie = http("POST", "/login", "password=" + engine.getPcPassword(), null)[1].split(";")[0];
            Thread.sleep(200);
            audio.setSoTimeout(100);
            // Drains datagrams left over from the button session, reading until a 100 ms timeout,
            // so the next check only sees audio started by /api/ptt.
            try { while (true) audio.receive(new DatagramPacket(new byte[2048], 2048)); } catch (java.net.SocketTimeoutException drained) {}
            audio.setSoTimeout(5000);
            // on=1 starts push-to-talk from the web side and on=0 stops it, mirroring the button's
            // down and up.
            http("GET", "/api/ptt?on=1", null, cookie);
            hearsSamples(audio);
            http("GET", "/api/ptt?on=0", null, cookie);
        }
    }

    @Test public void receivedPcmIsPlayed() throws Exception {
        LinkedBlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
        // Checks that each buffer written to an AudioTrack uses 16000 Hz and queues it for
        // comparison.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            assertEquals(16000, format.getSampleRate());
            played.add(data);
        });
        launch();
        byte[] pcm = new byte[640];
        Arrays.fill(pcm, (byte) 7);
        try (DatagramSocket peer = new DatagramSocket()) {
            // Sent from an ephemeral loopback socket; the same 640 bytes must come back out of the
            // player unchanged.
            peer.send(new DatagramPacket(pcm, pcm.length, InetAddress.getLoopbackAddress(), LanEngine.AUDIO_PORT));
        }
        waitFor(() -> !played.isEmpty());
        assertArrayEquals(pcm, played.poll(1, TimeUnit.SECONDS));
    }

    @Test public void videoCallInviteAnswerHangUpAndEnd() throws Exception {
        launch();
        peerJoins();
        click("Fake");
        click("视频通话");
        // The outgoing invite must be flagged as a video call.
        JSONObject invite = peerReceives("call");
        assertEquals("invite", invite.getString("action"));
        assertTrue(invite.getBoolean("video"));
        click("挂断");
        assertEquals("end", peerReceives("call").getString("action"));
        // After hanging up, the call button is back and the hang-up button is gone.
        assertTrue(shows("视频通话") && !shows("挂断"));
        // Leaves the chat screen before the peer's invite arrives, so the invite surfaces as a
        // dialog.
        activity.get().onBackPressed();
        peerSends(new JSONObject().put("type", "call").put("action", "invite").put("video", true));
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The prompt names the inviting peer by its display name.
        assertTrue(find(prompt.getWindow().getDecorView(), android.widget.TextView.class, "Fake 邀请你视频通话"::equals) != null);
        // Accepting must open the call screen and make the peer the engine's target.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shows("挂断"));
        assertEquals(PEER, engine.getTargetId());
        peerSends(new JSONObject().put("type", "call").put("action", "end"));
        waitFor(() -> !shows("挂断"));
    }

    /**
     * Native graphics mode lets Bitmap.compress produce real JPEG bytes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowYuvImage.class)
    public void liveVideoFramesGoOutAndComeIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        launch();
        peerJoins();
        find(root(), Switch.class, "实时视频"::equals).setChecked(true);
        // Reads the activity's private camera through reflection so a preview callback can be
        // fired by hand.
        Field field = MainActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        // 640 * 480 * 3 / 2 = 460800 bytes: one 4:2:0 YUV frame, with 307200 luma and 153600
        // chroma bytes.
        shadowOf((Camera) field.get(activity.get())).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        byte[] jpeg = Base64.decode(peerReceives("video").getString("data"), Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
        String cookie = http("POST", "/login", "password=" + engine.getPcPassword(), null)[1].split(";")[0];
        String[] frame = http("GET", "/frame.jpg", null, cookie);
        assertEquals("200", frame[0]);
        click("Fake");
        click("语音通话");
        // A 32 x 24 frame, so the width of the shown bitmap proves it was decoded from this frame.
        Bitmap sent = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sent.compress(Bitmap.CompressFormat.JPEG, 80, out);
        peerSends(new JSONObject().put("type", "video").put("data", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)));
        // The first ImageView in the window is taken as the remote video view.
        ImageView view = find(root(), ImageView.class, any -> true);
        waitFor(() -> view.getDrawable() != null);
        assertEquals(32, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }
}
