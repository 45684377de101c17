/*
 * Keeps the chat history, the read state of incoming messages, the last time each device was seen
 * and the aliases the user gives devices, in one private SQLite database. Every value reaches SQL
 * as a parameter. Message texts are read back in pieces, because an image sent as Base64 text is
 * larger than one cursor window holds.
 */
package com.beltetec.lantalk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class ChatStore extends SQLiteOpenHelper {
    /**
     * Character count of a single substr read; loadAll and conversations read at most this much of
     * a body, and body() fetches the rest in pieces of this size.
     */
    private static final String CHUNK = "500000";

    ChatStore(Context context) {
        // Schema version 1; onUpgrade does nothing, so the tables are only ever made by onCreate.
        super(context, "lantalk.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // conv is never null in storage: insert, unreadCount, markRead and deleteConversation all
        // map a null conv to "", the id the everyone conversation uses.
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, conv TEXT NOT NULL, sender TEXT, sender_name TEXT, kind TEXT, body TEXT, time INTEGER, own INTEGER, status INTEGER, unread INTEGER)");
        db.execSQL("CREATE TABLE presence (peer TEXT PRIMARY KEY, last_seen INTEGER)");
        db.execSQL("CREATE TABLE alias (peer TEXT PRIMARY KEY, name TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns null when the insert fails or throws. Own messages are stored as already read, so
     * only incoming ones count toward unreadCount.
     */
    LanEngine.ChatMessage insert(String conv, String from, String fromName, String kind, String text, long time, boolean own, int status) {
        try {
            ContentValues values = new ContentValues();
            values.put("conv", conv == null ? "" : conv);
            values.put("sender", from);
            values.put("sender_name", fromName);
            values.put("kind", kind);
            values.put("body", text);
            values.put("time", time);
            values.put("own", own ? 1 : 0);
            values.put("status", status);
            values.put("unread", own ? 0 : 1);
            long id = getWritableDatabase().insert("messages", null, values);
            if (id < 0) return null;
            return new LanEngine.ChatMessage(id, conv, from, fromName, kind, text, time, own, status);
        } catch (Exception e) {
            return null;
        }
    }

    void updateStatus(long id, int status) {
        getWritableDatabase().execSQL("UPDATE messages SET status = ? WHERE id = ?", new Object[] {status, id});
    }

    /** The newest limit messages, oldest first. */
    List<LanEngine.ChatMessage> loadAll(int limit) {
        List<LanEngine.ChatMessage> out = new ArrayList<>();
        // The inner query takes the newest limit rows by id and the outer one puts them back in
        // ascending order. Only the first CHUNK characters come back, along with the full length,
        // so one row stays small enough for the cursor.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM (SELECT id, conv, sender, sender_name, kind, substr(body, 1, ?), length(body), time, own, status FROM messages ORDER BY id DESC LIMIT ?) ORDER BY id",
                new String[] {CHUNK, String.valueOf(limit)})) {
            while (c.moveToNext()) {
                // A null body stays null; otherwise body() completes the truncated text using the
                // stored length.
                String text = c.isNull(5) ? null : body(c.getLong(0), c.getString(5), c.getInt(6));
                out.add(new LanEngine.ChatMessage(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), text, c.getLong(7), c.getInt(8) == 1, c.getInt(9)));
            }
        }
        return out;
    }

    /**
     * Appends CHUNK-sized substr reads until the full length is reached. For 1 200 000 characters:
     * 500 000 come in first, then reads start at 500 001 and at 1 000 001, the last returning 200
     * 000. The loop stops early if the row no longer exists.
     */
    private String body(long id, String first, int length) {
        StringBuilder text = new StringBuilder(first);
        while (text.length() < length) {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT substr(body, ?, ?) FROM messages WHERE id = ?",
                    new String[] {String.valueOf(text.length() + 1), CHUNK, String.valueOf(id)})) {
                if (!c.moveToFirst()) break;
                text.append(c.getString(0));
            }
        }
        return text.toString();
    }

    /** One entry a conversation, newest first, from its last message. */
    List<LanEngine.Conversation> conversations() {
        List<LanEngine.Conversation> out = new ArrayList<>();
        // Picks each conversation's newest message by MAX(id). Its preview is cut to CHUNK
        // characters, and two subqueries fetch the alias and the sender name of the latest
        // incoming message.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT m.conv, m.kind, substr(m.body, 1, ?), m.time,"
                + " (SELECT name FROM alias WHERE peer = m.conv),"
                + " (SELECT sender_name FROM messages i WHERE i.conv = m.conv AND i.own = 0 ORDER BY i.id DESC LIMIT 1)"
                + " FROM messages m WHERE m.id IN (SELECT MAX(id) FROM messages GROUP BY conv) ORDER BY m.time DESC, m.id DESC",
                new String[] {CHUNK})) {
            while (c.moveToNext()) {
                // An alias, when set, wins over the sender name; a conversation with only own
                // messages and no alias gets a null name.
                String name = c.isNull(4) ? c.getString(5) : c.getString(4);
                out.add(new LanEngine.Conversation(c.getString(0), name, c.getString(1), c.getString(2), c.getLong(3)));
            }
        }
        return out;
    }

    int unreadCount(String conv) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages WHERE conv = ? AND unread = 1", new String[] {conv == null ? "" : conv})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    void markRead(String conv) {
        getWritableDatabase().execSQL("UPDATE messages SET unread = 0 WHERE conv = ?", new Object[] {conv == null ? "" : conv});
    }

    void deleteConversation(String conv) {
        getWritableDatabase().execSQL("DELETE FROM messages WHERE conv = ?", new Object[] {conv == null ? "" : conv});
    }

    void touchPresence(String peer, long time) {
        // peer is the primary key, so INSERT OR REPLACE keeps one row per device, holding its
        // latest time.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO presence (peer, last_seen) VALUES (?, ?)", new Object[] {peer, time});
    }

    long lastSeen(String peer) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT last_seen FROM presence WHERE peer = ?", new String[] {peer == null ? "" : peer})) {
            // A device never seen gives 0, which the list screen treats as no last-seen time.
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    String alias(String peer) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM alias WHERE peer = ?", new String[] {peer == null ? "" : peer})) {
            // An empty string means no alias; callers test isEmpty rather than null.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    void setAlias(String peer, String name) {
        // A blank or whitespace-only name deletes the alias instead of storing an empty one.
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty()) getWritableDatabase().execSQL("DELETE FROM alias WHERE peer = ?", new Object[] {peer});
        else getWritableDatabase().execSQL("INSERT OR REPLACE INTO alias (peer, name) VALUES (?, ?)", new Object[] {peer, clean});
    }
}
