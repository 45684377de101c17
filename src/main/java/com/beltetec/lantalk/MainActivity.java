/*
 * The app's only screen, built in code. Launching it starts LanService, which keeps the shared
 * LanEngine running, and makes the activity the engine's listener. The list page shows the
 * 「PC 控制台」 area, the everyone conversation, the online devices and past conversations; tapping
 * one opens its chat page, and back returns to the list. A status line above both pages shows the
 * engine's status texts. Calls and push-to-talk go through the engine; the call page shows the
 * received video frames, and the camera sends preview frames while 「实时视频」 is on or a video call
 * runs. 「设置」 opens the settings page: name, theme, Pro licence and diagnostics.
 */
package com.beltetec.lantalk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Exactly one page at a time sits in the page frame, and the code checks getParent() to tell
 * whether the list or call page is on screen.
 */
public final class MainActivity extends Activity implements LanEngine.Listener {
    private static final int PICK_IMAGE = 1;
    private static final int PICK_FILES = 2;
    private static final String[] EMOJI = {"😀", "😂", "😍", "👍", "🙏", "🎉", "❤️", "😢"};
    private LanEngine engine;
    private TextView status;
    private TextView pcInfo;
    private FrameLayout page;
    private LinearLayout listPage;
    private LinearLayout entries;
    private LinearLayout chatPage;
    private TextView chatTitle;
    private LinearLayout chatMessages;
    private ScrollView chatScroll;
    private EditText input;
    private Button talk;
    private Button voiceToggle;
    private LinearLayout callPage;
    private TextView callTitle;
    private ImageView callFrame;
    private Switch live;
    private AudioTrack track;
    private Camera camera;
    /**
     * Uptime of the last camera frame that was sent; the preview callback uses it to drop frames
     * that come too soon.
     */
    private long lastFrame;
    /**
     * null while the list is shown, "" for the everyone conversation, otherwise a peer id; the
     * engine callbacks decide what to redraw from it.
     */
    private String openId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to take effect; value 1 gives the dark theme
        // and anything else gives the light one.
        setTheme(Prefs.get(this).theme() == 1 ? android.R.style.Theme_DeviceDefault : android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        engine = LanEngine.get(this);
        // The activity becomes the engine's only listener; onDestroy sets it back to null so the
        // engine stops calling a dead screen.
        engine.setListener(this);
        ProManager.get(this).ensureDailyTrial();
        // From API 33 the foreground service's notification needs this runtime permission; the
        // service is started whether it is granted or not.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        startForegroundService(new Intent(this, LanService.class));
        LinearLayout root = vertical();
        status = label("");
        root.addView(status);
        page = new FrameLayout(this);
        // Height 0 with weight 1 lets the page frame fill all the space under the status line.
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        buildListPage();
        buildChatPage();
        buildCallPage();
        setContentView(root);
        showList();
    }

    @Override protected void onDestroy() {
        engine.setListener(null);
        stopVideo();
        if (track != null) track.release();
        super.onDestroy();
    }

    private void buildListPage() {
        listPage = vertical();
        LinearLayout bar = horizontal();
        bar.addView(button("刷新", 0, v -> engine.refreshDiscovery()));
        bar.addView(button("添加设备", 0, v -> addDevice()));
        bar.addView(button("设置", R.drawable.ic_settings_gear, v -> openSettings()));
        listPage.addView(bar);
        listPage.addView(label("PC 控制台"));
        pcInfo = label("");
        listPage.addView(pcInfo);
        listPage.addView(button("换一个密码", 0, v -> {
            engine.newPcPassword();
            // The password label is drawn again at once so it shows the new password.
            showPcConsole();
        }));
        live = new Switch(this);
        live.setText("实时视频");
        // Turning the switch off leaves the camera running while the call page is attached,
        // because a video call still needs it.
        live.setOnCheckedChangeListener((b, on) -> {
            if (on) startVideo();
            else if (callPage.getParent() == null) stopVideo();
        });
        listPage.addView(live);
        entries = vertical();
        ScrollView scroll = new ScrollView(this);
        scroll.addView(entries);
        listPage.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private void buildChatPage() {
        chatPage = vertical();
        LinearLayout top = horizontal();
        chatTitle = label("");
        top.addView(chatTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(button("语音通话", 0, v -> call(false)));
        top.addView(button("视频通话", 0, v -> call(true)));
        chatPage.addView(top);
        chatMessages = vertical();
        chatScroll = new ScrollView(this);
        chatScroll.addView(chatMessages);
        chatPage.addView(chatScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = horizontal();
        // The argument is true when the text field is visible, so each tap flips between keyboard
        // and voice mode.
        voiceToggle = button("语音", R.drawable.ic_chat_voice, v -> setVoiceMode(input.getVisibility() == View.VISIBLE));
        bar.addView(voiceToggle);
        bar.addView(button("表情", R.drawable.ic_chat_emoji, v -> new AlertDialog.Builder(this).setItems(EMOJI,
                (d, which) -> input.getText().insert(Math.max(0, input.getSelectionStart()), EMOJI[which])).show()));
        input = new EditText(this);
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The chat bar's talk button stays hidden until voice mode swaps it in for the text field.
        talk = holdToTalk();
        talk.setVisibility(View.GONE);
        bar.addView(talk, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(button("发送", 0, v -> {
            // The text goes to whatever target openChat last gave the engine.
            engine.sendText(input.getText().toString());
            input.setText("");
        }));
        chatPage.addView(bar);
        LinearLayout more = horizontal();
        more.addView(button("图片", 0, v -> pick("image/*", false, PICK_IMAGE)));
        // Multiple selection is offered only when the engine allows more than one file per send;
        // onActivityResult checks the count again.
        more.addView(button("文件", 0, v -> pick("*/*", engine.maxFilesPerSend() > 1, PICK_FILES)));
        chatPage.addView(more);
    }

    private void buildCallPage() {
        callPage = vertical();
        callTitle = label("");
        callPage.addView(callTitle);
        callFrame = new ImageView(this);
        callPage.addView(callFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // A separate hold-to-talk button, since one view cannot sit in both the chat bar and the
        // call page.
        callPage.addView(holdToTalk());
        callPage.addView(button("挂断", 0, v -> {
            engine.sendCallEnd();
            // Tells the peer first, then leaves the call page locally.
            closeCall();
        }));
    }

    private Button holdToTalk() {
        Button button = button("按住说话", 0, null);
        button.setOnTouchListener((v, event) -> {
            // Recording runs from press to release; CANCEL also stops it, so a gesture the parent
            // takes over does not leave the microphone on. Returning false lets the button keep
            // its normal press handling.
            if (event.getAction() == MotionEvent.ACTION_DOWN) engine.startPtt();
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) engine.stopPtt();
            return false;
        });
        return button;
    }

    private void setVoiceMode(boolean voice) {
        // The permission is requested, but the mode switches anyway; without the grant, holding
        // the button records nothing.
        if (voice) ask(Manifest.permission.RECORD_AUDIO);
        input.setVisibility(voice ? View.GONE : View.VISIBLE);
        talk.setVisibility(voice ? View.VISIBLE : View.GONE);
        voiceToggle.setText(voice ? "键盘" : "语音");
        voiceToggle.setCompoundDrawablesWithIntrinsicBounds(voice ? R.drawable.ic_chat_keyboard : R.drawable.ic_chat_voice, 0, 0, 0);
    }

    /** Asks for the permission when it is not granted yet; true when it is. */
    private boolean ask(String permission) {
        // After a request it returns false straight away, so the caller does not go on. For
        // example, the camera starts only when startVideo is called again after the grant.
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;
        requestPermissions(new String[] {permission}, 2);
        return false;
    }

    private void call(boolean video) {
        engine.sendCallInvite(video);
        // The chat title doubles as the call partner's name.
        openCall(chatTitle.getText().toString(), video);
    }

    private void openCall(String name, boolean video) {
        callTitle.setText((video ? "视频通话：" : "语音通话：") + name);
        callFrame.setImageDrawable(null);
        show(callPage);
        if (video) startVideo();
    }

    private void closeCall() {
        // Does nothing if the call page is not showing, for instance when the peer ends a call the
        // user has already left.
        if (callPage.getParent() == null) return;
        // The camera stays on while the live-video switch is checked, because the console feed
        // still uses it.
        if (!live.isChecked()) stopVideo();
        // Returns to the chat that started the call, or to the list when no chat was open.
        if (openId == null) showList();
        else show(chatPage);
    }

    private void startVideo() {
        // Stops when a camera is already open or the permission is missing; in the second case ask
        // has just requested it.
        if (camera != null || !ask(Manifest.permission.CAMERA)) return;
        try {
            camera = Camera.open();
            Camera.Size size = camera.getParameters().getPreviewSize();
            // A SurfaceTexture attached to no view gives the preview somewhere to render, so
            // frames arrive with nothing on screen.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback((data, c) -> {
                // A few frames a second are enough for the console and the call view.
                long now = SystemClock.uptimeMillis();
                // A 250 ms gap caps sending at about four frames per second.
                if (now - lastFrame < 250) return;
                lastFrame = now;
                ByteArrayOutputStream jpg = new ByteArrayOutputStream();
                // Each NV21 preview frame is compressed whole at JPEG quality 60. A frame is
                // dropped when compression reports failure.
                if (new YuvImage(data, ImageFormat.NV21, size.width, size.height, null).compressToJpeg(new Rect(0, 0, size.width, size.height), 60, jpg)) {
                    engine.sendVideoFrame(jpg.toByteArray());
                }
            });
            camera.startPreview();
        } catch (Exception e) {
            // Releases a camera that opened but failed later; stopVideo returns early if
            // Camera.open itself threw.
            stopVideo();
            status.setText("无法打开摄像头：" + e.getMessage());
        }
    }

    private void stopVideo() {
        if (camera == null) return;
        // The callback is cleared before release so no frame is handled while the camera is being
        // released.
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }

    private void show(View shown) {
        page.removeAllViews();
        page.addView(shown);
    }

    private void showList() {
        // Setting openId to null first marks the list as current, so later peer and message
        // callbacks redraw it.
        openId = null;
        show(listPage);
        showPcConsole();
        showEntries();
    }

    private void showPcConsole() {
        String url = engine.getPcUrl();
        // An empty URL means the console is not running; otherwise both the address and the
        // password are shown.
        pcInfo.setText(url.isEmpty() ? "PC 控制台未启动" : "电脑浏览器打开：" + url + "\n访问密码：" + engine.getPcPassword());
    }

    private void showEntries() {
        entries.removeAllViews();
        // The everyone entry always comes first and uses the "" conversation id.
        addEntry("", "所有在线设备", "");
        // Online ids are collected so a past conversation with a device that is listed as online
        // is not shown twice.
        Set<String> online = new HashSet<>();
        for (LanEngine.Peer p : engine.peers()) {
            online.add(p.id);
            String alias = engine.alias(p.id);
            addEntry(p.id, alias.isEmpty() ? p.name : alias, p.ip + (p.pro ? "  PRO" : ""));
        }
        for (LanEngine.Conversation c : engine.conversations()) {
            // The "" conversation is already shown as the everyone entry.
            if (c.id.isEmpty() || online.contains(c.id)) continue;
            long seen = engine.lastSeen(c.id);
            // The last-seen line is added only when lastSeen is above 0, meaning the device was
            // seen at least once.
            addEntry(c.id, c.name, c.preview + "  " + time(c.time) + (seen > 0 ? "\n最后在线 " + time(seen) : ""));
        }
    }

    private void addEntry(String id, String name, String detail) {
        // Each row asks the engine for its unread count, so the list reflects the state at the
        // time it is drawn.
        int unread = engine.unreadCount(id);
        TextView row = label(name + (unread > 0 ? "  未读 " + unread : "") + (detail.isEmpty() ? "" : "\n" + detail));
        row.setPadding(16, 16, 16, 16);
        row.setOnClickListener(v -> openChat(id, name));
        row.setOnLongClickListener(v -> {
            new AlertDialog.Builder(this).setItems(new String[] {"备注", "删除会话"}, (d, which) -> {
                // Item 0 edits the alias. Item 1 deletes the conversation and then redraws the
                // list so the row disappears.
                if (which == 0) editAlias(id);
                else {
                    engine.deleteConversation(id);
                    showEntries();
                }
            }).show();
            return true;
        });
        entries.addView(row);
    }

    private void openSettings() {
        LinearLayout settings = vertical();
        EditText name = new EditText(this);
        name.setText(engine.getSelfName());
        // The settings page takes the frame's place; back goes to the list because the list page
        // is then detached.
        settings.addView(row(label("名称"), name, button("保存", 0, v -> engine.rename(name.getText().toString()))));
        settings.addView(row(label("主题"), button("浅色", 0, v -> setAppTheme(0)), button("深色", 0, v -> setAppTheme(1))));
        ProManager pro = ProManager.get(this);
        long trial = pro.trialRemainingMs();
        // A running trial is shown before Pro status. Minutes are integer division plus one, so 90
        // 000 ms shows 2 and 30 000 ms shows 1.
        String state = trial > 0 ? "试用中，剩余 " + (trial / 60000 + 1) + " 分钟" : pro.isPro() ? "Pro 已激活" : "免费版";
        settings.addView(label("设备码：" + pro.deviceCode() + (pro.activationCode().isEmpty() ? "" : "\n授权码：" + pro.activationCode()) + "\n状态：" + state));
        EditText license = new EditText(this);
        license.setHint("授权码");
        settings.addView(row(license, button("激活", 0, v -> {
            boolean ok = pro.activate(license.getText().toString());
            // The engine is switched to Pro only when activate accepts the code.
            if (ok) engine.setPro(true);
            status.setText(ok ? "Pro 已激活" : "授权码未被接受");
        })));
        EditText exchange = new EditText(this);
        exchange.setHint("兑换码");
        // Redemption reports back through a callback that carries its own message text for the
        // status line.
        settings.addView(row(exchange, button("兑换", 0, v -> pro.redeem(exchange.getText().toString(), (ok, message) -> {
            if (ok) engine.setPro(true);
            status.setText(message);
        }))));
        settings.addView(button("清除授权", 0, v -> {
            pro.clear();
            // After clearing, the engine takes whatever isPro now reports, instead of a fixed
            // false.
            engine.setPro(pro.isPro());
            status.setText("授权已清除");
        }));
        settings.addView(label(engine.diagnostic()));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(settings);
        show(scroll);
    }

    private void setAppTheme(int theme) {
        Prefs.get(this).setTheme(theme);
        // recreate runs onCreate again, and that is where the saved theme gets applied.
        recreate();
    }

    private LinearLayout row(View... views) {
        LinearLayout row = horizontal();
        // Text fields take the remaining width through weight 1; every other view keeps its
        // natural size.
        for (View view : views) row.addView(view, view instanceof EditText ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1) : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView label(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        return label;
    }

    private void addDevice() {
        EditText field = new EditText(this);
        field.setHint("IP 或 IP:端口");
        new AlertDialog.Builder(this).setTitle("添加设备").setView(field)
                .setPositiveButton("添加", (d, w) -> engine.addManualPeer(field.getText().toString()))
                .setNegativeButton("取消", null).show();
    }

    private void editAlias(String id) {
        EditText field = new EditText(this);
        field.setText(engine.alias(id));
        new AlertDialog.Builder(this).setTitle("备注").setView(field)
                .setPositiveButton("保存", (d, w) -> {
                    engine.setAlias(id, field.getText().toString());
                    // The list is redrawn so the new alias shows on the row.
                    showEntries();
                })
                .setNegativeButton("取消", null).show();
    }

    private void openChat(String id, String name) {
        openId = id;
        // Setting the target makes sends and calls go to this conversation; markRead clears its
        // unread count before the messages are drawn.
        engine.setTarget(id);
        engine.markRead(id);
        chatTitle.setText(name);
        show(chatPage);
        showMessages();
    }

    private void showMessages() {
        chatMessages.removeAllViews();
        for (LanEngine.ChatMessage m : engine.messagesFor(openId, 0)) chatMessages.addView(messageView(m));
        // Posting the scroll delays it until the new message views are laid out, so it really
        // reaches the bottom.
        chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
    }

    private View messageView(LanEngine.ChatMessage m) {
        LinearLayout box = vertical();
        box.setPadding(16, 8, 16, 8);
        // Own messages with status 2 get the delivered mark.
        box.addView(label((m.own ? "我" : m.fromName) + "  " + time(m.time) + (m.own && m.status == 2 ? "  ✓已送达" : "")));
        if ("image".equals(m.kind)) {
            // An image message carries the picture bytes as Base64 text.
            byte[] data = Base64.decode(m.text, Base64.DEFAULT);
            Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setMaxHeight(600);
            image.setImageBitmap(picture);
            box.addView(image);
        } else if ("file".equals(m.kind)) {
            // File text is the name, a newline, then the Base64 content; "a.txt\nSGk=" gives the
            // name "a.txt" and the data "SGk=". When there is no newline, split is -1 and the
            // whole text serves as both name and data.
            int split = m.text.indexOf('\n');
            String name = split < 0 ? m.text : m.text.substring(0, split);
            TextView file = label("[文件] " + name);
            file.setOnClickListener(v -> saveFile(name, m.text.substring(split + 1)));
            box.addView(file);
        } else {
            box.addView(label(m.text));
        }
        return box;
    }

    private void saveFile(String name, String base64) {
        // Only the last path element of the name is kept, so the file is written directly into the
        // app's downloads folder.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), new File(name).getName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(base64, Base64.DEFAULT));
            status.setText("已保存到 " + file.getAbsolutePath());
        } catch (Exception e) {
            status.setText("保存失败：" + e.getMessage());
        }
    }

    private void pick(String type, boolean multiple, int request) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE);
        if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, request);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        List<Uri> picked = new ArrayList<>();
        // Several picks arrive as ClipData and a single pick arrives through getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) picked.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        // The count is checked before anything is read, so an over-limit selection sends nothing.
        if (requestCode == PICK_FILES && picked.size() > engine.maxFilesPerSend()) {
            status.setText("一次最多发送 " + engine.maxFilesPerSend() + " 个文件");
            return;
        }
        try {
            for (Uri uri : picked) {
                byte[] bytes;
                // Each file is read fully into memory before it is handed to the engine.
                try (InputStream in = getContentResolver().openInputStream(uri)) { bytes = in.readAllBytes(); }
                // Images are sent with their MIME type, other files with their display name.
                if (requestCode == PICK_IMAGE) engine.sendImage(bytes, getContentResolver().getType(uri));
                else engine.sendFile(bytes, displayName(uri));
            }
        } catch (Exception e) {
            // A read failure stops the loop, so files after the failing one are not sent.
            status.setText("读取失败：" + e.getMessage());
        }
    }

    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {
        }
        // Used when no display name can be read from the provider.
        return uri.getLastPathSegment();
    }

    @Override public void onBackPressed() {
        // Back from the chat, call or settings page returns to the list; only back on the list
        // leaves the activity.
        if (listPage.getParent() == null) showList();
        else super.onBackPressed();
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    private Button button(String text, int icon, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(click);
        return button;
    }

    private static String time(long millis) {
        // Month-day hour:minute in the device's time zone, with no year.
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }

    @Override public void onPeersChanged(List<LanEngine.Peer> peers) {
        // Peer changes redraw the list only while it is on screen.
        if (openId == null) showEntries();
    }

    @Override public void onMessage(LanEngine.ChatMessage message) {
        if (openId == null) showEntries();
        else if (openId.isEmpty() || openId.equals(message.conversation)) {
            engine.markRead(message.conversation);
            showMessages();
        }
    }

    @Override public void onMessageStatus(long messageId, int status) {
        // Any status change redraws the whole open chat, so delivery marks update.
        if (openId != null) showMessages();
    }

    @Override public void onAudio(byte[] pcm, String from) {
        if (track == null) {
            int size = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The player is created at the first audio data, set to 16 kHz mono 16-bit PCM, with a
            // buffer of at least 8192 bytes.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 8192), AudioTrack.MODE_STREAM);
            track.play();
        }
        // A non-blocking write drops whatever does not fit into the buffer instead of stalling the
        // caller.
        track.write(pcm, 0, pcm.length, AudioTrack.WRITE_NON_BLOCKING);
    }

    @Override public void onVideo(byte[] jpg, String from) {
        // Each received JPEG replaces the shown frame; data that cannot be decoded gives null and
        // clears the image.
        callFrame.setImageBitmap(BitmapFactory.decodeByteArray(jpg, 0, jpg.length));
    }

    @Override public void onStatus(String text) {
        status.setText(text);
        // The console line is redrawn along with each status so its URL and password stay current.
        showPcConsole();
    }

    @Override public void onCall(String from, String name, boolean video) {
        new AlertDialog.Builder(this).setMessage(name + " 邀请你" + (video ? "视频通话" : "语音通话"))
                .setPositiveButton("接听", (d, w) -> {
                    // Accepting points the engine at the caller before the call page opens;
                    // declining only sends the end message.
                    engine.setTarget(from);
                    openCall(name, video);
                })
                .setNegativeButton("拒绝", (d, w) -> engine.sendCallEnd()).show();
    }

    @Override public void onCallEnd() {
        closeCall();
    }
}
