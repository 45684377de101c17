/*
 * Serves a small HTTP/1.1 console over a raw ServerSocket so that a browser on the local network
 * can drive a LanEngine. The browser can read state, send text, images and PCM audio, pull
 * incoming audio, toggle push-to-talk and choose a target. start binds a listener and starts an
 * accept thread, which starts one thread per connection. Each connection thread parses one request
 * with readRequest, routes it by path and method in handle, and writes a single response with
 * respond before the socket closes. Access depends on a random per-instance session token, which
 * is set as a cookie after a correct password POST to /login. The failure counter and lockout time
 * are shared by all client threads and are changed only while synchronized on this instance.
 */
package com.beltetec.lantalk;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class WebConsole {

    private final LanEngine engine;
    private final String password;
    /**
     * 32 hex characters from a random UUID with the dashes removed. It is made once per instance,
     * so every successful login gets the same token, and the token changes only when a new
     * WebConsole is created.
     */
    private final String session = UUID.randomUUID().toString().replace("-", "");
    private ServerSocket server;
    /**
     * Holds the bound port after start succeeds. It is 0 before start and after a start that found
     * no free port.
     */
    private int port;
    /**
     * Volatile because start and stop write it on the caller's thread while acceptLoop reads it on
     * its own thread. This lets the loop see stop's write.
     */
    private volatile boolean running;
    /**
     * failedAttempts and blockedUntil are read and written only inside the synchronized login
     * branch of handle.
     */
    private int failedAttempts;
    private long blockedUntil;

    WebConsole(LanEngine engine, String password) {
        this.engine = engine;
        this.password = password;
    }

    String password() { return password; }
    int port() { return port; }

    /**
     * Binds to the engine's local IP when that is a non-loopback value. Otherwise the address
     * stays null, and InetSocketAddress treats null as the wildcard address. A lookup failure also
     * leaves it null.
     */
    void start() {
        String ip = engine.getLocalIp();
        InetAddress address = null;
        try {
            if (ip != null && !ip.isEmpty() && !"127.0.0.1".equals(ip)) address = InetAddress.getByName(ip);
        } catch (Exception ignored) {
        }
        // Tries eight ports, from HTTP_PORT to HTTP_PORT + 7, and keeps the first that binds. For
        // example, if HTTP_PORT and HTTP_PORT + 1 are in use, the console ends up on HTTP_PORT +
        // 2.
        for (int candidate = LanEngine.HTTP_PORT; candidate < LanEngine.HTTP_PORT + 8; candidate++) {
            ServerSocket socket = null;
            try {
                socket = new ServerSocket();
                // Reuse-address only takes effect when set before bind. It lets a restarted
                // console rebind a port that still has connections in TIME_WAIT.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(address, candidate));
                server = socket;
                port = candidate;
                running = true;
                new Thread(this::acceptLoop, "lantalk-web").start();
                return;
            } catch (Exception ignored) {
                // Closes the unbound socket so that each failed candidate releases its resources
                // before the next port is tried.
                try { if (socket != null) socket.close(); } catch (Exception closing) {}
            }
        }
        // Reports failure to callers of port(). server and running keep their previous values.
        port = 0;
    }

    /**
     * running is cleared before the close, because close makes the blocked accept throw.
     * acceptLoop must then see false and return instead of looping again.
     */
    void stop() {
        running = false;
        try { if (server != null) server.close(); } catch (Exception ignored) {}
    }

    /**
     * Exceptions from accept while running is still true are swallowed and the loop waits again.
     * Each accepted connection is handed to its own thread so that one slow client does not hold
     * up the others.
     */
    private void acceptLoop() {
        while (running) {
            try {
                Socket client = server.accept();
                new Thread(() -> handle(client), "lantalk-web-client").start();
            } catch (Exception error) {
                if (!running) return;
            }
        }
    }

    /**
     * The try-with-resources closes the socket after one response, which matches the Connection:
     * close header sent by respond. A read stalled past the 15-second timeout throws and lands in
     * the outer catch, which ends the thread.
     */
    private void handle(Socket socket) {
        try (Socket ignored = socket) {
            socket.setSoTimeout(15_000);
            Request request = readRequest(new BufferedInputStream(socket.getInputStream()));
            if (request == null) return;
            // favicon and both /login routes are handled before the cookie check, so a browser
            // without a session can still load the login form and submit it.
            if ("/favicon.ico".equals(request.path)) {
                respond(socket, 204, "text/plain", new byte[0], null);
                return;
            }
            if ("/login".equals(request.path) && "GET".equals(request.method)) {
                respondHtml(socket, loginHtml(""));
                return;
            }
            if ("/login".equals(request.path) && "POST".equals(request.method)) {
                // Holding the instance lock keeps concurrent login posts from racing on the
                // counter. The lockout test comes before the password comparison, so while locked
                // even the correct password gets the lockout page.
                synchronized (this) {
                    if (System.currentTimeMillis() < blockedUntil) {
                        respondHtml(socket, loginHtml("尝试次数过多，请 5 分钟后再试"));
                        return;
                    }
                    // The form body is parsed with the same key=value&... rules as a query string.
                    // A missing field yields an empty string.
                    String sent = formValue(new String(request.body, StandardCharsets.UTF_8), "password");
                    if (password.equals(sent)) {
                        failedAttempts = 0;
                        blockedUntil = 0;
                        // The extra-header string must end each header with CRLF, because respond
                        // appends it verbatim just before the blank line.
                        respond(socket, 302, "text/plain", new byte[0], "Set-Cookie: lt_session=" + session + "; Path=/; HttpOnly\r\nLocation: /\r\n");
                    } else {
                        // On the fifth consecutive failure the lockout runs 300000 ms, which is
                        // five minutes, and the counter restarts at zero. Before that the page
                        // shows 5 minus failures, for example 3 left after the second miss.
                        failedAttempts++;
                        if (failedAttempts >= 5) {
                            blockedUntil = System.currentTimeMillis() + 300000L;
                            failedAttempts = 0;
                            respondHtml(socket, loginHtml("密码错误次数过多，已锁定 5 分钟"));
                        } else {
                            respondHtml(socket, loginHtml("密码不正确，还可尝试 " + (5 - failedAttempts) + " 次"));
                        }
                    }
                }
                return;
            }
            // API paths get a JSON 401, so the page's fetch calls see a non-ok status. Any other
            // path is answered 200 with the login form.
            if (!authorized(request)) {
                if (request.path.startsWith("/api/")) respond(socket, 401, "application/json", "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8), null);
                else respondHtml(socket, loginHtml(""));
                return;
            }
            if ("/".equals(request.path) || "/console".equals(request.path)) {
                respondHtml(socket, consoleHtml());
            } else if ("/frame.jpg".equals(request.path)) {
                byte[] frame = engine.latestFrame();
                // 404 when the engine has no frame yet. The page script requests the image again
                // every 700 ms with a changing t parameter.
                if (frame == null) respond(socket, 404, "text/plain", new byte[0], null);
                else respond(socket, 200, "image/jpeg", frame, "Cache-Control: no-store\r\n");
            } else if ("/api/state".equals(request.path)) {
                // A missing or non-numeric since falls back to 0.
                long since = parseLong(query(request.query, "since"), 0);
                respond(socket, 200, "application/json; charset=utf-8", engine.stateJson(since).getBytes(StandardCharsets.UTF_8), "Cache-Control: no-store\r\n");
            } else if ("/api/send".equals(request.path) && "POST".equals(request.method)) {
                // Malformed JSON throws here and is swallowed by the outer catch, so the
                // connection closes with no response written.
                JSONObject body = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
                engine.sendText(body.optString("text", ""));
                respond(socket, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8), null);
            } else if ("/api/image".equals(request.path) && "POST".equals(request.method)) {
                JSONObject body = new JSONObject(new String(request.body, StandardCharsets.UTF_8));
                String encoded = body.optString("data", "");
                // The page sends only the payload after the comma of a data URL, which the basic
                // Base64 decoder accepts. Invalid input throws IllegalArgumentException and ends
                // the request without a response.
                byte[] bytes = Base64.getDecoder().decode(encoded);
                engine.sendImage(bytes, body.optString("mime", "image/jpeg"));
                respond(socket, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8), null);
            } else if ("/api/audio".equals(request.path) && "POST".equals(request.method)) {
                // The raw request body is passed straight through as PCM, with its full length.
                engine.sendPcm(request.body, request.body.length);
                respond(socket, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8), null);
            } else if ("/api/audio/in".equals(request.path)) {
                long since = parseLong(query(request.query, "since"), 0L);
                // A one-element array serves as an out parameter so that drainPcAudio can return
                // the audio bytes and the last sequence number together. The page reads that
                // number from X-Audio-Seq and uses it as its next since.
                long[] last = new long[1];
                byte[] audio = engine.drainPcAudio(since, last);
                // The content type declares 16-bit mono samples at 16000 Hz, the same rate the
                // page's playPcm uses to build its audio buffer.
                respond(socket, 200, "audio/L16;rate=16000;channels=1", audio, "X-Audio-Seq: " + last[0] + "\r\nCache-Control: no-store\r\n");
            } else if ("/api/ptt".equals(request.path)) {
                // Only the exact value 1 starts push-to-talk. Any other value, or no on parameter
                // at all, calls stopPtt. The method is not checked here.
                boolean on = "1".equals(query(request.query, "on"));
                if (on) engine.startPtt(); else engine.stopPtt();
                respond(socket, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8), null);
            } else if ("/api/target".equals(request.path)) {
                // With no id parameter the engine receives an empty string. The page sends that
                // same value for its all-devices entry.
                engine.setTarget(query(request.query, "id"));
                respond(socket, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8), null);
            } else {
                respond(socket, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * readRequest lowercases header names, so the lookup matches Cookie in any case. The check
     * passes when the header text contains lt_session= followed by the token anywhere in it.
     */
    private boolean authorized(Request request) {
        return request.headers.getOrDefault("cookie", "").contains("lt_session=" + session);
    }

    private static Request readRequest(InputStream input) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Read byte by byte until the "\r\n\r\n" that ends the header block.
        int state = 0;
        // The loop ends once the CRLF CRLF header terminator has been read, so the stream is left
        // positioned at the first body byte.
        while (state < 4) {
            int next = input.read();
            if (next < 0) return null;
            head.write(next);
            // state counts how much of CR LF CR LF has been seen: 0 to 1 on CR, 1 to 2 on LF, 2 to
            // 3 on CR, 3 to 4 on LF. Any other byte, including a CR in state 1 or 3, resets it to
            // 0.
            if (next == '\r' && (state == 0 || state == 2)) state++;
            else if (next == '\n' && (state == 1 || state == 3)) state++;
            else state = 0;
            // Headers longer than 65536 bytes, or an end of stream before the terminator, make the
            // whole request null, and handle then closes without replying.
            if (head.size() > 65536) return null;
        }
        // ISO-8859-1 maps every byte to one char, so decoding cannot fail. split drops the
        // trailing empty strings left by the final CRLF CRLF.
        String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
        if (lines.length == 0) return null;
        // Given the request line "GET /api/state?since=12 HTTP/1.1", method is GET, path is
        // /api/state and query is since=12. A line with fewer than two space-separated parts is
        // rejected.
        String[] first = lines[0].split(" ");
        if (first.length < 2) return null;
        String method = first[0].toUpperCase(Locale.ROOT);
        String target = first[1];
        String path = target;
        String query = "";
        int question = target.indexOf('?');
        if (question >= 0) {
            path = target.substring(0, question);
            query = target.substring(question + 1);
        }
        Map<String, String> headers = new HashMap<>();
        for (int index = 1; index < lines.length; index++) {
            int colon = lines[index].indexOf(':');
            // Names are trimmed and lowercased, and values are trimmed. A repeated header keeps
            // its last value. Lines with no name before the colon are skipped.
            if (colon > 0) headers.put(lines[index].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[index].substring(colon + 1).trim());
        }
        int length = 0;
        // A missing or non-numeric Content-Length gives 0. Negative values or values above 12 MiB
        // (12582912 bytes) also become 0, so such bodies are left unread.
        try { length = Integer.parseInt(headers.getOrDefault("content-length", "0")); } catch (Exception ignored) {}
        if (length < 0 || length > 12 * 1024 * 1024) length = 0;
        byte[] body = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = input.read(body, offset, length - offset);
            // If the stream ends early the loop stops. The array keeps its declared length, with
            // the unread tail left as zeros.
            if (read < 0) break;
            offset += read;
        }
        return new Request(method, path, query, headers, body);
    }

    private static void respondHtml(Socket socket, String html) throws IOException {
        respond(socket, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * Only 204, 302, 401 and 404 get their own reason phrase. Every other status, 200 included, is
     * sent with OK.
     */
    private static void respond(Socket socket, int status, String contentType, byte[] body, String extraHeaders) throws IOException {
        OutputStream output = socket.getOutputStream();
        String statusText = "OK";
        if (status == 302) statusText = "Found";
        else if (status == 401) statusText = "Unauthorized";
        else if (status == 404) statusText = "Not Found";
        else if (status == 204) statusText = "No Content";
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(statusText).append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: close\r\n");
        head.append("X-Content-Type-Options: nosniff\r\n");
        if (extraHeaders != null) head.append(extraHeaders);
        head.append("\r\n");
        // The head is encoded as ISO-8859-1, so extra header text must stay within that character
        // set.
        output.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        output.write(body);
        output.flush();
    }

    /**
     * The first pair whose undecoded key equals name wins, and its value is URL-decoded, so +
     * becomes a space. For "a=1&b" and name b the result is an empty string, and an absent key or
     * a null query also gives an empty string.
     */
    private static String query(String query, String name) {
        if (query == null) return "";
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int equal = pair.indexOf('=');
            String key = equal >= 0 ? pair.substring(0, equal) : pair;
            if (key.equals(name)) return decode(equal >= 0 ? pair.substring(equal + 1) : "");
        }
        return "";
    }

    private static String formValue(String body, String name) {
        return query(body, name);
    }

    private static String decode(String value) {
        // Malformed escapes such as a % not followed by two hex digits make URLDecoder throw, and
        // the raw text is returned instead.
        try { return URLDecoder.decode(value, "UTF-8"); } catch (Exception error) { return value; }
    }

    private static long parseLong(String value, long fallback) {
        // Null, empty or non-numeric input returns the fallback rather than throwing.
        try { return Long.parseLong(value); } catch (Exception error) { return fallback; }
    }

    /**
     * The message is spliced into the HTML as-is. The callers in handle pass fixed text or text
     * built around a remaining-attempts count.
     */
    private static String loginHtml(String message) {
        return "<!doctype html><html lang=zh-CN><head><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>LanTalk · PC 控制台</title><style>*{box-sizing:border-box}body{margin:0;min-height:100vh;display:grid;place-items:center;background:#060b14;color:#f2f6ff;font-family:-apple-system,'Segoe UI','Microsoft YaHei',sans-serif}.box{width:min(420px,92vw);border:1px solid #1d3550;background:#091727;border-radius:20px;padding:30px;box-shadow:0 30px 80px #0008}.mark{color:#63e6f2;font:600 12px ui-monospace;letter-spacing:.2em}.box h1{font-size:25px;margin:10px 0 8px}.box p{color:#93a7c4;font-size:12px;line-height:1.8}input{width:100%;margin-top:18px;padding:13px;border-radius:11px;border:1px solid #24415e;background:#050c16;color:#fff;font:16px ui-monospace;letter-spacing:.2em;text-align:center;outline:none}button{width:100%;margin-top:10px;padding:13px;border:0;border-radius:11px;background:#63e6f2;color:#07101d;font-weight:700;font-size:13px;cursor:pointer}.err{color:#ff9fb0;font-size:11px;margin-top:10px}.hint{color:#5e718d;font-size:10px;margin-top:15px;line-height:1.7}</style></head><body><form class=box method=post action=/login><div class=mark>LANTALK / PC CONSOLE</div><h1>输入手机上的访问密码</h1><p>密码显示在手机 App 的「PC 控制台」区域。仅限同一局域网访问。</p><input name=password inputmode=numeric maxlength=6 autocomplete=one-time-code placeholder='6 位密码'>" + (message == null || message.isEmpty() ? "" : "<div class=err>" + message + "</div>") + "<button type=submit>进入控制台</button><div class=hint>密码由手机生成。若密码泄露，在手机 App 中点击“换一个密码”。</div></form></body></html>";
    }

    /**
     * The page script polls /api/state every 900 ms, passing the highest message id seen so far.
     * It reloads frame.jpg every 700 ms, and it requests /api/audio/in again 280 ms after each
     * audio response. Images larger than 6 MB are refused in the browser. Base64 grows data by
     * four thirds, so a 6 MB file becomes about 8 MB of JSON, under the 12 MiB body limit in
     * readRequest.
     */
    private static String consoleHtml() {
        return "<!doctype html><html lang=zh-CN><head><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>LanTalk · PC 控制台</title><style>:root{--bg:#060b14;--card:#0a1727;--line:#1b304a;--text:#eef5ff;--muted:#8fa4c1;--cyan:#63e6f2;--blue:#6aa9ff}*{box-sizing:border-box}body{margin:0;background:radial-gradient(900px 500px at 80% 0,#12304f 0,#060b14 58%);color:var(--text);font-family:-apple-system,'Segoe UI','Microsoft YaHei',sans-serif;min-height:100vh}.wrap{width:min(1180px,96vw);margin:auto;padding:20px 0 40px}.top{display:flex;justify-content:space-between;align-items:center;gap:14px;border-bottom:1px solid var(--line);padding:8px 2px 18px}.brand{font-weight:650;letter-spacing:.06em}.brand b{color:var(--cyan)}.sub{color:var(--muted);font-size:10px;letter-spacing:.12em}.grid{display:grid;grid-template-columns:240px minmax(0,1fr) 330px;gap:14px;margin-top:16px}.card{border:1px solid var(--line);background:linear-gradient(180deg,#0b1a2b,#08131f);border-radius:16px;padding:15px}.card h2{font-size:11px;letter-spacing:.12em;color:var(--muted);margin:0 0 10px;font-weight:500}.peer{padding:9px;border-radius:9px;font-size:12px;color:#c9d8ea;cursor:pointer;border:1px solid transparent}.peer:hover,.peer.on{border-color:#2c587d;background:#0d263d}.peer small{display:block;color:#617892;font-size:9px;margin-top:2px}.pro{color:#f4cf91;font-size:9px;margin-left:4px}.chat{height:60vh;overflow:auto;padding:4px 2px;display:flex;flex-direction:column;gap:8px}.msg{max-width:86%;padding:9px 11px;border-radius:11px;font-size:12.5px;line-height:1.65;white-space:pre-wrap;word-break:break-word}.msg.own{align-self:flex-end;background:#123e50;border:1px solid #1c5b6d}.msg.other{align-self:flex-start;background:#0d1e31;border:1px solid #1b3550}.msg .who{font-size:9px;color:#6f8aa7;margin-bottom:3px}.msg img{max-width:100%;border-radius:8px;margin-top:5px}.bar{display:flex;gap:8px;margin-top:10px}.bar input[type=text]{flex:1;min-width:0;border:1px solid #24415e;background:#050c16;color:#fff;border-radius:10px;padding:11px;font-size:13px;outline:none}button{border:0;border-radius:10px;padding:11px 15px;background:var(--cyan);color:#07101d;font-weight:650;font-size:12px;cursor:pointer}button.ghost{background:#10253a;color:#d7e7f7;border:1px solid #24415e}button:disabled{opacity:.5}.ptt{width:100%;padding:13px;background:#ff6b81;color:#21060c;font-size:13px;margin-top:10px}.ptt.on{background:#ffd166;box-shadow:0 0 0 3px #ffd16633}.video{width:100%;border-radius:12px;background:#040a12;min-height:180px;object-fit:cover;border:1px solid #1b3550}.note{color:#7188a3;font-size:10px;line-height:1.7;margin-top:9px}.row{display:flex;gap:7px;align-items:center}.row input[type=file]{display:none}label.file{display:inline-block;border:1px solid #24415e;background:#10253a;color:#d7e7f7;border-radius:10px;padding:11px 13px;font-size:12px;cursor:pointer}@media(max-width:900px){.grid{grid-template-columns:1fr}.chat{height:46vh}.video{max-height:240px}.side{order:3}}</style></head><body><div class=wrap><div class=top><div><div class=brand>局域<b>对讲</b> · PC 控制台</div><div class=sub id=status>正在连接手机…</div></div><button class=ghost onclick=location.reload()>刷新</button></div><div class=grid><div class=card><h2>在线设备 / 选择接收人</h2><div id=peers></div><div class=note id=tip>点击设备可限定发送对象；不选则发送给所有在线设备。</div></div><div class=card><h2>消息</h2><div class=chat id=chat></div><div class=bar><input id=text type=text placeholder='输入文字，回车发送' autocomplete=off><button onclick=sendText()>发送</button></div><div class=bar><label class=file>发送图片<input id=file type=file accept='image/*' onchange=sendImage(this)></label><button class=ghost onclick=toast('图片会以局域网消息发送')>说明</button></div></div><div class=card side><h2>视频 / 对讲</h2><img class=video id=video src='/frame.jpg?t=0' alt='手机摄像头画面'><div class=note>画面来自手机摄像头；需在手机上开启“实时视频”。</div><button class=ptt id=ptt>按住让手机麦克风说话</button><div class=note>按下后手机开始采集麦克风，附近设备会实时听到。松开停止。</div><div class=note style='margin-top:12px'>本页面由手机内置服务提供，不需要电脑安装任何软件。</div></div></div></div><script>let since=0,audioSince=0,audioCtx=null,target='';const chat=document.getElementById('chat'),peers=document.getElementById('peers'),statusEl=document.getElementById('status');function esc(s){return String(s).replace(/[&<>\"']/g,c=>({'&':'&amp;','<':'&lt;','>':'&gt;','\"':'&quot;',\"'\":'&#39;'}[c]))}function toast(s){statusEl.textContent=s;setTimeout(()=>statusEl.textContent='已连接 · 局域网直连',2400)}async function sendText(){const el=document.getElementById('text');const v=el.value.trim();if(!v)return;el.value='';await fetch('/api/send',{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({text:v})});poll()}async function sendImage(input){const f=input.files[0];if(!f)return;if(f.size>6*1024*1024){toast('图片不能超过 6MB');return}const r=new FileReader();r.onload=async()=>{const b=String(r.result).split(',')[1];await fetch('/api/image',{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({data:b,mime:f.type||'image/jpeg'})});toast('图片已发送')};r.readAsDataURL(f);input.value=''}function render(m){const d=document.createElement('div');d.className='msg '+(m.own?'own':'other');let inner='<div class=who>'+esc(m.own?'我':m.name)+'</div>';if(m.kind==='image'&&m.text){inner+='<img src=\"data:image/jpeg;base64,'+m.text+'\" alt=\"图片\">'}else{inner+=esc(m.text)}d.innerHTML=inner;chat.appendChild(d);chat.scrollTop=chat.scrollHeight}async function poll(){try{const r=await fetch('/api/state?since='+since,{cache:'no-store'});if(!r.ok)return;const s=await r.json();statusEl.textContent='已连接 · 手机 '+s.selfName+' · '+s.ip;if(s.audioSeq)audioSince=s.audioSeq; (s.messages||[]).forEach(m=>{since=Math.max(since,m.id);render(m)});peers.innerHTML='';const all=document.createElement('div');all.className='peer'+(s.target?'':' on');all.textContent='所有在线设备';all.onclick=()=>setTarget('');peers.appendChild(all);(s.peers||[]).forEach(p=>{const d=document.createElement('div');d.className='peer'+(s.target===p.id?' on':'');d.innerHTML=esc(p.name)+(p.pro?'<span class=pro>PRO</span>':'')+'<small>'+esc(p.ip)+'</small>';d.onclick=()=>setTarget(p.id);peers.appendChild(d)})}catch(e){statusEl.textContent='连接中断，手机可能已退出局域网'}}async function setTarget(id){target=id;await fetch('/api/target?id='+encodeURIComponent(id));poll()}async function ptt(on){const b=document.getElementById('ptt');b.classList.toggle('on',on);b.textContent=on?'正在说话…松开停止':'按住让手机麦克风说话';await fetch('/api/ptt?on='+(on?'1':'0'),{method:'POST'})}const pttBtn=document.getElementById('ptt');pttBtn.addEventListener('pointerdown',e=>{e.preventDefault();pttBtn.setPointerCapture(e.pointerId);ptt(true)});pttBtn.addEventListener('pointerup',()=>ptt(false));pttBtn.addEventListener('pointercancel',()=>ptt(false));function playPcm(buf){try{if(!audioCtx)audioCtx=new (window.AudioContext||window.webkitAudioContext)({sampleRate:16000});const i16=new Int16Array(buf);if(!i16.length)return;const f=new Float32Array(i16.length);for(let j=0;j<i16.length;j++)f[j]=i16[j]/32768;const b=audioCtx.createBuffer(1,f.length,16000);b.copyToChannel(f,0);const s=audioCtx.createBufferSource();s.buffer=b;s.connect(audioCtx.destination);s.start()}catch(e){}}async function audioLoop(){try{const r=await fetch('/api/audio/in?since='+audioSince,{cache:'no-store'});if(r.ok){const b=await r.arrayBuffer();const ns=Number(r.headers.get('X-Audio-Seq')||audioSince);if(ns>audioSince)audioSince=ns;if(b.byteLength)playPcm(b)}}catch(e){}setTimeout(audioLoop,280)}document.getElementById('text').addEventListener('keydown',e=>{if(e.key==='Enter')sendText()});setInterval(()=>{const im=document.getElementById('video');im.src='/frame.jpg?t='+Date.now()},700);setInterval(poll,900);poll();audioLoop();</script></body></html>";
    }

    /**
     * An immutable holder for one parsed request. Header keys are lowercase, query is empty when
     * the target had no question mark, and body is never null but may have length 0.
     */
    private static final class Request {
        final String method;
        final String path;
        final String query;
        final Map<String, String> headers;
        final byte[] body;
        Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }
    }
}
