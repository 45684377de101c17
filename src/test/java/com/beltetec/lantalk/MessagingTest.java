/*
 * Covers the chat protocol between the engine and the fake peer, which exchange newline-delimited
 * JSON lines of type msg and ack that carry a msgId. A sent text is trimmed, carries the engine's
 * self id and reaches status 2 once acked. Received texts and files are stored under the sender
 * and acked with the same msgId.
 */
package com.beltetec.lantalk;

import static org.junit.Assert.assertEquals;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

public class MessagingTest extends LanHarness {
    @Test public void sentTextIsDeliveredAndAcked() throws Exception {
        launch();
        peerJoins();
        engine.setTarget(PEER);
        engine.sendText("  你好  ");
        JSONObject line = peerReceives("msg");
        assertEquals("你好", line.getString("text"));
        assertEquals(engine.getSelfId(), line.getString("from"));
        long id = line.getLong("msgId");
        peerSends(new JSONObject().put("type", "ack").put("msgId", id));
        // Status 2 is the delivered state that the ack produces.
        waitFor(() -> engine.messagesFor(PEER, 0).get(0).status == 2);
    }

    @Test public void receivedTextAndFileAreStoredAndAcked() throws Exception {
        launch();
        peerJoins();
        peerSends(new JSONObject().put("type", "msg").put("kind", "text").put("text", "在吗").put("msgId", 7));
        assertEquals(7, peerReceives("ack").getLong("msgId"));
        LanEngine.ChatMessage message = engine.messagesFor(PEER, 0).get(0);
        assertEquals("在吗", message.text);
        assertEquals("Fake", message.fromName);
        // a Pro sender may send files up to 8 MB
        String file = "big.bin\n" + Base64.getEncoder().encodeToString(new byte[4 * 1024 * 1024]);
        peerSends(new JSONObject().put("type", "msg").put("kind", "file").put("text", file).put("msgId", 8));
        assertEquals(8, peerReceives("ack").getLong("msgId"));
        assertEquals(file, engine.messagesFor(PEER, 0).get(1).text);
    }
}
