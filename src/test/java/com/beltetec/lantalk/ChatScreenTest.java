/*
 * Drives the chat screens of MainActivity through their views, with the engine and fake peer from
 * LanHarness standing in for the network. Each test launches the app, usually lets the fake peer
 * join, and then clicks, types or answers dialogs as a user would. It checks both what the engine
 * holds and what the screen shows. The private helpers answer the latest AlertDialog, open a row's
 * long-press menu, write picker files into the cache directory and return chosen uris to the
 * activity as a picker result. The dialog and picker helpers must run right after the click that
 * opens them, because they act on the latest dialog or the next started activity.
 */
package com.beltetec.lantalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

public class ChatScreenTest extends LanHarness {
    /**
     * Fills the first EditText of the most recently shown dialog and presses the button whose text
     * equals button. The waitFor(() -> true) call only drains the main looper, so the dialog's
     * handler has run before the caller asserts.
     */
    private void dialogInput(String text, String button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, any -> true).setText(text);
        find(dialog.getWindow().getDecorView(), android.widget.Button.class, button::equals).performClick();
        waitFor(() -> true);
    }

    /**
     * Long-presses the first TextView whose text starts with row, then picks entry item, counted
     * from zero, in the dialog the long press opens. The looper is drained afterwards so the
     * chosen action has finished.
     */
    private void menuItem(String row, int item) {
        find(activity.get().getWindow().getDecorView(), android.widget.TextView.class, shown -> shown.startsWith(row)).performLongClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        waitFor(() -> true);
    }

    /**
     * Writes bytes to a file named name under the app cache directory and returns a file uri for
     * it, so the picker result points at real content the activity can read.
     */
    private Uri fileOf(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    /** Clicks the button and answers the content picker it opens with the given uris. */
    private Intent pickWith(String button, Uri... uris) {
        click(button);
        ShadowActivity screen = shadowOf(activity.get());
        // Captures the request the button started; it is returned so tests can check what the
        // picker was asked for, such as its MIME type or whether multiple selection was allowed.
        ShadowActivity.IntentForResult asked = screen.getNextStartedActivityForResult();
        Intent result = new Intent().setData(uris[0]);
        // With two or more uris, the second goes into ClipData next to the first, as a
        // multi-select picker reports its choice; any uris past the second are ignored.
        if (uris.length > 1) {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            clip.addItem(new ClipData.Item(uris[1]));
            result.setClipData(clip);
        }
        // Delivers RESULT_OK for the captured request, so the activity's result handling runs as
        // if the user had chosen these files.
        screen.receiveResult(asked.intent, Activity.RESULT_OK, result);
        return asked.intent;
    }

    @Test public void addDeviceByHand() {
        launch();
        click("添加设备");
        // A blank address is expected to be ignored, which leaves the peer list empty.
        dialogInput("  ", "添加");
        assertTrue(engine.peers().isEmpty());
        click("添加设备");
        dialogInput("127.0.0.1:46009", "添加");
        waitFor(() -> shows("手动 127.0.0.1:46009"));
        // The manual entry keeps the port typed after the colon.
        assertEquals(46009, engine.peers().get(0).chatPort);
    }

    @Test public void typedTextIsSentAndShownDelivered() throws Exception {
        launch();
        peerJoins();
        click("Fake");
        assertEquals(PEER, engine.getTargetId());
        find(activity.get().getWindow().getDecorView(), EditText.class, any -> true).setText("你好");
        click("发送");
        JSONObject line = peerReceives("msg");
        assertEquals("你好", line.getString("text"));
        // The message must not be marked delivered until the ack arrives.
        assertFalse(shows("✓已送达"));
        // Acking the msgId that the peer received turns the row into delivered.
        peerSends(new JSONObject().put("type", "ack").put("msgId", line.getLong("msgId")));
        waitFor(() -> shows("✓已送达"));
    }

    @Test public void incomingMessageShowsOrCountsUnread() throws Exception {
        launch();
        peerJoins();
        click("Fake");
        peerSends(new JSONObject().put("type", "msg").put("text", "第一条"));
        waitFor(() -> shows("第一条"));
        // A message that arrives in the open conversation counts as read at once.
        assertEquals(0, engine.unreadCount(PEER));
        activity.get().onBackPressed();
        // Opening the manual peer's conversation leaves Fake's chat, so Fake's next message must
        // count as unread and must not appear on screen.
        engine.addManualPeer("127.0.0.1:46009");
        waitFor(() -> shows("手动"));
        click("手动 127.0.0.1:46009");
        peerSends(new JSONObject().put("type", "msg").put("text", "第二条"));
        waitFor(() -> engine.unreadCount(PEER) == 1);
        assertFalse(shows("第二条"));
        activity.get().onBackPressed();
        // The device list shows the unread count after the name; opening the conversation and
        // going back clears it.
        assertTrue(shows("Fake  未读 1"));
        click("Fake");
        activity.get().onBackPressed();
        assertTrue(shows("Fake") && !shows("未读"));
    }

    @Test public void imagesAreSentAndShown() throws Exception {
        launch();
        peerJoins();
        click("Fake");
        // A 4×4 solid red bitmap gives a tiny PNG whose bytes can be compared exactly after the
        // round trip.
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals("image/*", pickWith("图片", fileOf("red.png", png.toByteArray())).getType());
        JSONObject line = peerReceives("msg");
        assertEquals("image", line.getString("kind"));
        // The image travels as Base64 of the picked file's bytes, unchanged.
        assertArrayEquals(png.toByteArray(), Base64.decode(line.getString("text"), Base64.DEFAULT));
        // Clearing the sent copy first means the ImageView found below can only come from the
        // incoming message.
        engine.deleteConversation(PEER);
        peerSends(new JSONObject().put("type", "msg").put("kind", "image").put("text", line.getString("text")));
        waitFor(() -> find(activity.get().getWindow().getDecorView(), ImageView.class, any -> true) != null);
        ImageView shown = find(activity.get().getWindow().getDecorView(), ImageView.class, any -> true);
        // Pixel (1,1) of the decoded bitmap must still be opaque red.
        assertEquals(0xffff0000, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(1, 1));
    }

    @Test public void filesWithinTheLimitAreSentAndSaved() throws Exception {
        launch();
        peerJoins();
        click("Fake");
        Intent asked = pickWith("文件", fileOf("a.txt", "内容".getBytes("UTF-8")));
        // The file picker must be single-select.
        assertFalse(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        JSONObject line = peerReceives("msg");
        assertEquals("file", line.getString("kind"));
        assertEquals("a.txt", line.getString("name"));
        // A file one byte over 1 MiB (1048577 bytes) must be refused with the size-limit notice
        // instead of being sent.
        pickWith("文件", fileOf("big.bin", new byte[1024 * 1024 + 1]));
        waitFor(() -> shows("文件超过当前版本单文件上限"));
        // Two files in one pick are refused with the one-file-at-a-time notice.
        pickWith("文件", fileOf("b.txt", new byte[] {1}), fileOf("c.txt", new byte[] {2}));
        assertTrue(shows("一次最多发送 1 个文件"));
        byte[] data = {5, 6, 7};
        // An incoming file's text is its name, a newline, and then the Base64 of its bytes.
        peerSends(new JSONObject().put("type", "msg").put("kind", "file").put("text", "x.bin\n" + Base64.encodeToString(data, Base64.NO_WRAP)));
        waitFor(() -> shows("[文件] x.bin"));
        // Clicking the file row saves it under the app's external Download directory with the sent
        // name, and the screen reports the full path.
        click("[文件] x.bin");
        File saved = new File(app.getExternalFilesDir("Download"), "x.bin");
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        assertTrue(shows("已保存到 " + saved.getAbsolutePath()));
    }

    @Test public void aliasAndDeleteFromTheLongPressMenu() throws Exception {
        launch();
        peerJoins();
        peerSends(new JSONObject().put("type", "msg").put("text", "嗨"));
        waitFor(() -> engine.unreadCount(PEER) == 1);
        // Entry 0 of the long-press menu sets the alias; the list then shows the alias in place of
        // the peer name and keeps the unread count.
        menuItem("Fake", 0);
        dialogInput("小王", "保存");
        assertTrue(shows("小王  未读 1"));
        // Entry 1 deletes the conversation, and the unread marker goes with it, but the peer row
        // keeps its alias.
        menuItem("小王", 1);
        assertTrue(engine.conversations().isEmpty());
        assertTrue(shows("小王") && !shows("未读"));
    }
}
