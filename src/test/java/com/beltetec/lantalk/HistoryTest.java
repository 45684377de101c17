/*
 * Tests the conversation history kept by LanEngine and ChatStore. It covers list order and
 * previews, unread counts, aliases, marking read and deletion. It also covers reloading stored
 * messages from a fresh ChatStore, including one with an image text of 8 M characters.
 */
package com.beltetec.lantalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class HistoryTest extends LanHarness {
    @Test public void conversationsUnreadReadDeleteAndAlias() throws Exception {
        launch();
        peerJoins();
        peerSends(new JSONObject().put("type", "msg").put("text", "一"));
        waitFor(() -> engine.unreadCount(PEER) == 1);
        peerSends(new JSONObject().put("type", "msg").put("kind", "image").put("text", "AAAA"));
        waitFor(() -> engine.unreadCount(PEER) == 2);
        // An empty target id is the conversation sent to everyone; its message is the newest, so
        // it is listed first.
        engine.setTarget("");
        engine.sendText("大家好");
        List<LanEngine.Conversation> list = engine.conversations();
        assertEquals("", list.get(0).id);
        assertEquals("大家好", list.get(0).preview);
        assertEquals(PEER, list.get(1).id);
        assertEquals("Fake", list.get(1).name);
        // Image messages preview as [图片] rather than as their Base64 text.
        assertEquals("[图片]", list.get(1).preview);
        assertEquals(0, engine.unreadCount(""));
        // Aliases are trimmed, and setting an empty alias clears the alias.
        engine.setAlias(PEER, " 小王 ");
        assertEquals("小王", engine.alias(PEER));
        assertEquals("小王", engine.conversations().get(1).name);
        engine.setAlias(PEER, "");
        assertEquals("", engine.alias(PEER));
        engine.markRead(PEER);
        assertEquals(0, engine.unreadCount(PEER));
        engine.deleteConversation(PEER);
        assertEquals(1, engine.conversations().size());
        assertTrue(engine.messagesFor(PEER, 0).isEmpty());
        // Deleting with null removes the remaining conversations as well.
        engine.deleteConversation(null);
        assertTrue(engine.conversations().isEmpty());
    }

    @Test public void historyLoadsAgainWithALargeImage() {
        ChatStore store = new ChatStore(app);
        // 8 × 1024 × 1024 = 8388608 characters, so loading must cope with a very large row.
        char[] image = new char[8 * 1024 * 1024];
        Arrays.fill(image, 'Q');
        store.insert("p", "p", "P", "image", new String(image), 1, false, 0);
        LanEngine.ChatMessage text = store.insert("p", "me", "Me", "text", "好", 2, true, 0);
        store.updateStatus(text.id, 2);
        // A new ChatStore reads back from storage; the messages come back oldest first, and the
        // text keeps its updated status 2.
        List<LanEngine.ChatMessage> loaded = new ChatStore(app).loadAll(500);
        assertEquals(2, loaded.size());
        assertEquals(image.length, loaded.get(0).text.length());
        assertEquals("好", loaded.get(1).text);
        assertEquals(2, loaded.get(1).status);
        // The argument caps how many messages are loaded.
        assertEquals(1, new ChatStore(app).loadAll(1).size());
    }
}
