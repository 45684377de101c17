/*
 * Runs the LAN side of the app as one process-wide engine: get() builds it, start() binds the
 * sockets and starts the worker threads, and stop() closes them. A UDP socket sends announcements
 * every 2.5 seconds by broadcast and multicast and turns received announcements into Peer entries,
 * which are dropped after 9 seconds of silence. Chat, call, ack and TCP audio/video arrive as one
 * JSON object per line, one connection per message, and each accepted connection gets its own
 * thread. Outgoing items open a new TCP connection per peer, while push-to-talk audio goes out as
 * UDP datagrams. Messages are persisted through ChatStore and mirrored in a 500-entry history, and
 * every Listener callback is posted to the main looper.
 */
package com.beltetec.lantalk;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 局域网核心：UDP 广播/组播发现、TCP 消息、UDP 语音流、视频帧流。
 */
public final class LanEngine {
    /**
     * The same port is used to receive announcements and as the destination of every announcement,
     * so each instance hears the others on it.
     */
    public static final int DISCOVERY_PORT = 45678;
    public static final int CHAT_PORT = 45679;
    /**
     * Manual peers get chat port + 1 as their audio port, which matches this default (45679 + 1).
     */
    public static final int AUDIO_PORT = 45680;
    public static final int HTTP_PORT = 8080;
    /**
     * start() joins this group and announce() sends a copy of each announcement to it, alongside
     * the broadcasts.
     */
    private static final String MULTICAST_GROUP = "239.255.42.99";

    /**
     * Fields are written by the discovery thread without holding the peers lock, so readers may
     * see a half-updated peer. Manual peers are never pruned, and their audio goes over TCP
     * instead of UDP.
     */
    public static final class Peer {
        public final String id; public String name; public String ip; public int chatPort; public int audioPort; public int httpPort;
        public long lastSeen; public boolean manual; public boolean pro;
        Peer(String id){ this.id=id; }
    }

    /**
     * The engine never calls these directly from its worker threads; each call is posted to the
     * main-thread Handler, so implementations run on the UI thread.
     */
    public interface Listener {
        void onPeersChanged(List<Peer> peers); void onMessage(ChatMessage message); void onMessageStatus(long messageId,int status); void onAudio(byte[] pcm,String from); void onVideo(byte[] jpg,String from); void onStatus(String text); void onCall(String from,String name,boolean video); void onCallEnd();
    }

    /**
     * status starts at 0 and becomes 2 when the receiver's ack arrives on a chat thread, hence
     * volatile. A null conversation is stored as "", which is how broadcast messages are grouped.
     */
    public static final class ChatMessage {
        public final long id; public final String conversation; public volatile int status=0; public final String from, fromName, kind, text; public final long time; public final boolean own;
        ChatMessage(long id,String conversation,String from,String fromName,String kind,String text,long time,boolean own,int status){this.id=id;this.conversation=conversation==null?"":conversation;this.status=status;this.from=from;this.fromName=fromName;this.kind=kind;this.text=text;this.time=time;this.own=own;}
    }

    /** 会话列表项（聊天列表页用），带最后一条摘要 */
    public static final class Conversation {
        public final String id, name, preview; public final long time;
        /**
         * The name falls back to the id. Images, files and audio get a fixed placeholder preview,
         * so the raw payload text (base64 for images and files) never reaches the list.
         */
        Conversation(String id,String name,String kind,String text,long time){
            this.id=id; this.name=(name==null||name.isEmpty())?id:name;
            String p=text==null?"":text; if("image".equals(kind))p="[图片]"; else if("file".equals(kind))p="[文件]"; else if("audio".equals(kind))p="[语音]";
            this.preview=p; this.time=time;
        }
    }

    /**
     * Created lazily under the class lock in get(); peek() returns null until then.
     */
    private static LanEngine instance;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by device id, or "manual:<input>" for hand-added entries. All access synchronizes on
     * the map itself, and peers() hands out sorted copies.
     */
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    /**
     * Last presence time written per peer id, used only to throttle store writes in
     * rememberPresence.
     */
    private final Map<String, Long> presenceSaved = new LinkedHashMap<>(); // 最近写入存储的在线记录
    /**
     * In-memory mirror of recent messages, guarded by its own monitor and capped at 500 by
     * addMessage, with the oldest removed first.
     */
    private final List<ChatMessage> history = new ArrayList<>();
    private final ChatStore store; // 持久化消息与在线记录
    /**
     * Received PCM chunks waiting for drainPcAudio. Together with audioSeq it is guarded by
     * audioLock, and it is capped at 81 chunks by dropping the oldest.
     */
    private final ArrayDeque<byte[]> pcAudio = new ArrayDeque<>();
    private final Object audioLock = new Object();

    private volatile Listener listener;
    private volatile AudioController audioController;
    private volatile boolean running;
    private volatile boolean pro;
    private volatile String selfId;
    private volatile String selfName;
    private volatile String targetId = "";
    private volatile String localIp = "";
    private volatile int httpPort = 0; // 发现包中的 http 字段，始终为 0
    /**
     * Highest message id known. It is seeded from the loaded history and used as the id source
     * only when the store fails to insert.
     */
    private volatile long msgSeq = 0;
    /**
     * Incremented once per received audio chunk. drainPcAudio compares a caller's last seen value
     * against it.
     */
    private volatile long audioSeq = 0;
    /**
     * Incremented for every frame sent or received, so a poller can tell whether latestFrame
     * changed.
     */
    private volatile long frameSeq = 0;
    private volatile byte[] latestFrame; // 最近一帧视频，仅在内存中保留
    private volatile String lastError = "";
    /**
     * Counters reported only by diagnostic().
     */
    private final AtomicInteger rxMessages = new AtomicInteger();
    private final AtomicInteger rxVideo = new AtomicInteger();
    private final AtomicInteger rxAudio = new AtomicInteger();
    private final AtomicInteger txMessages = new AtomicInteger();

    /**
     * Created in start() and closed in stop(). The audio socket and chat server may stay null if
     * binding failed, and their loops then return at once.
     */
    private DatagramSocket discoverySocket; private DatagramSocket audioSocket; private ServerSocket chatServer;
    private volatile WebConsole console;
    private WifiManager.MulticastLock multicastLock; private WifiManager.WifiLock wifiLock;

    /**
     * Reads identity and Pro state once. It then loads history with the same 500 limit that
     * addMessage keeps, and raises msgSeq to the largest loaded id so fallback ids don't collide.
     */
    private LanEngine(Context context){
        app=context.getApplicationContext();
        selfId=ProManager.get(app).deviceCode();
        selfName=Prefs.get(app).name();
        pro=ProManager.get(app).isPro();
        store=new ChatStore(app);
        // 载入最近历史到内存，恢复消息序号，下次重启后会话/未读仍可看见
        List<ChatMessage> rec=store.loadAll(500);
        synchronized(history){ history.addAll(rec); for(ChatMessage m:rec) if(m.id>msgSeq) msgSeq=m.id; }
    }
    /**
     * Stores the application context, so the singleton does not hold on to whichever Activity
     * called first.
     */
    public static synchronized LanEngine get(Context c){ if(instance==null) instance=new LanEngine(c); return instance; }
    public static synchronized LanEngine peek(){ return instance; }
    public void setListener(Listener l){ listener=l; }
    public void setAudioController(AudioController controller){ audioController=controller; }

    /**
     * getPcUrl is empty until a console exists and reports a non-zero port.
     */
    public String getSelfId(){return selfId;} public String getSelfName(){return selfName;} public String getLocalIp(){return localIp;} public int getHttpPort(){return httpPort;} public String getPcPassword(){WebConsole c=console;return c==null?"":c.password();} public String getPcUrl(){WebConsole c=console;return c==null||c.port()==0?"":"http://"+localIp+":"+c.port();} public boolean isPro(){return pro;} public void setPro(boolean v){pro=v;}
    /** 换一个 PC 控制台密码：重启控制台，旧密码与旧会话随即失效 */
    public synchronized String newPcPassword(){String p=Prefs.get(app).newPcPassword(); if(console!=null){console.stop(); console=new WebConsole(this,p); console.start();} return p;}
    /**
     * getAudioSeq reads under audioLock so it agrees with a concurrent drainPcAudio.
     */
    public String getTargetId(){return targetId;} public long getAudioSeq(){synchronized(audioLock){return audioSeq;}} public long getFrameSeq(){return frameSeq;}

    public void addManualPeer(String manual){
        if(manual==null) manual="";
        manual=manual.trim();
        if(manual.isEmpty()) return;
        int port=CHAT_PORT; String host=manual;
        int colon=manual.lastIndexOf(':');
        // colon>0 rejects a leading colon and colon<length-1 rejects a trailing one. The range
        // check rejects 0 and 65535, and it also rejects any port whose +1 audio port would not be
        // valid.
        if(colon>0 && colon<manual.length()-1){
            try{ port=Integer.parseInt(manual.substring(colon+1)); host=manual.substring(0,colon); if(port<=0 || port>=65535){ port=CHAT_PORT; host=manual; } }
            catch(Exception ignored){ host=manual; }
        }
        // The id is built from the raw trimmed input, so adding the same text again updates the
        // existing entry instead of duplicating it.
        String id="manual:"+manual;
        synchronized(peers){
            Peer peer=peers.get(id);
            if(peer==null){ peer=new Peer(id); peers.put(id,peer); }
            // manual=true keeps prunePeers from removing it, and lastSeen is set so the presence
            // record gets a time.
            peer.name="手动 "+manual; peer.ip=host; peer.chatPort=port; peer.audioPort=port+1; peer.httpPort=0; peer.manual=true; peer.lastSeen=System.currentTimeMillis();
            rememberPresence(peer);
        }
        notifyPeers();
        notifyStatus("已添加手动设备 "+manual);
    }

    /**
     * Announces at once so peers get the new "target" field. An empty id makes targets() address
     * every peer.
     */
    public void setTarget(String id){targetId=id==null?"":id; announce();}
    /**
     * Returns a copy sorted by name, with a null name sorted as "", so callers can iterate without
     * holding the lock.
     */
    public List<Peer> peers(){synchronized(peers){List<Peer>out=new ArrayList<>(peers.values());out.sort(Comparator.comparing(p->p.name==null?"":p.name));return out;}}
    /** id 大于 sinceId 的消息快照 */
    public List<ChatMessage> messages(long sinceId){synchronized(history){List<ChatMessage>out=new ArrayList<>();for(ChatMessage m:history)if(m.id>sinceId)out.add(m);return out;}}
    /** 仅某一会话的消息（按会话隔离显示） */
    public List<ChatMessage> messagesFor(String conv,long sinceId){
        String c=conv==null?"":conv;
        // An empty or null conversation matches every message. Otherwise only exact conversation
        // ids match.
        synchronized(history){List<ChatMessage>out=new ArrayList<>();for(ChatMessage m:history)if(m.id>sinceId&&(c.isEmpty()||c.equals(m.conversation)))out.add(m);return out;}
    }
    public List<Conversation> conversations(){ return store.conversations(); }
    /** 某好友最近在线时间（毫秒），读自持久化存储 */
    public long lastSeen(String peerId){
        return store.lastSeen(peerId);
    }
    /** 记录在线活跃时间：同一设备 30 秒内只写一次，重启后仍可展示“最后在线” */
    private void rememberPresence(Peer peer){ if(peer==null||peer.id==null||peer.id.isEmpty())return; long t=peer.lastSeen>0?peer.lastSeen:System.currentTimeMillis(); synchronized(presenceSaved){ Long last=presenceSaved.get(peer.id); if(last!=null && t-last<30000L)return; presenceSaved.put(peer.id,t);} try{store.touchPresence(peer.id,t);}catch(Exception ignored){} }
    /**
     * Same as rememberPresence but without the 30-second throttle, so stop() can record the exact
     * leaving time.
     */
    private void forcePresence(Peer peer){ if(peer==null||peer.id==null||peer.id.isEmpty())return; long t=peer.lastSeen>0?peer.lastSeen:System.currentTimeMillis(); try{store.touchPresence(peer.id,t);}catch(Exception ignored){} }
    /** 某会话未读数 */
    public int unreadCount(String conv){ return store.unreadCount(conv); }
    /** 进入某会话：清未读 */
    public void markRead(String conv){ store.markRead(conv); }
    /** 删除某会话全部消息 */
    public void deleteConversation(String conv){ store.deleteConversation(conv); synchronized(history){ history.removeIf(m->(conv==null?(m.conversation==null||m.conversation.isEmpty()):conv.equals(m.conversation))); } }
    /** 联系人备注 */
    public String alias(String peerId){ return store.alias(peerId); }
    public void setAlias(String peerId,String name){ store.setAlias(peerId,name); }
    /**
     * Trims the name and cuts it to 24 characters. An empty name is ignored. The new name is
     * announced so peers update without waiting for the next 2.5-second cycle.
     */
    public void rename(String name){String clean=name==null?"":name.trim(); if(clean.isEmpty()) return; if(clean.length()>24) clean=clean.substring(0,24); selfName=clean; Prefs.get(app).setName(clean); announce(); notifyStatus("名称已更新");}

    /**
     * A second call returns early while running. The discovery socket is mandatory: if it fails,
     * start() aborts and releases both Wi-Fi locks. Audio and chat bind failures are only
     * reported, and the service runs without those channels.
     */
    public synchronized void start(){
        if(running) return; running=true; localIp=findLocalIp();
        // The multicast lock lets Wi-Fi deliver broadcast and multicast packets to the app. Both
        // locks are not reference-counted, so the single release in stop() frees them.
        try{WifiManager wm=(WifiManager)app.getSystemService(Context.WIFI_SERVICE); if(wm!=null){multicastLock=wm.createMulticastLock("lantalk-discovery");multicastLock.setReferenceCounted(false);multicastLock.acquire();wifiLock=wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"lantalk-wifi");wifiLock.setReferenceCounted(false);wifiLock.acquire();}}catch(Exception ignored){}
        MulticastSocket discovery=null;
        try{
            // The socket is created unbound so address reuse can be enabled before bind;
            // setReuseAddress only has effect when called before binding.
            discovery=new MulticastSocket(null); discovery.setReuseAddress(true); discovery.bind(new InetSocketAddress(DISCOVERY_PORT)); discovery.setBroadcast(true);
            // A failed group join is tolerated because broadcasts still reach the socket.
            try{discovery.joinGroup(InetAddress.getByName(MULTICAST_GROUP));}catch(Exception ignored){}
            discoverySocket=discovery;
        }catch(Exception e){running=false;if(discovery!=null)discovery.close();if(multicastLock!=null)try{multicastLock.release();}catch(Exception ignored){} if(wifiLock!=null)try{wifiLock.release();}catch(Exception ignored){} notifyStatus("发现端口被占用："+e.getMessage());return;}
        try{audioSocket=new DatagramSocket(null); audioSocket.setReuseAddress(true); audioSocket.bind(new InetSocketAddress(AUDIO_PORT));}catch(Exception e){notifyStatus("语音端口被占用："+e.getMessage());}
        try{chatServer=new ServerSocket(); chatServer.setReuseAddress(true); chatServer.bind(new InetSocketAddress(CHAT_PORT));}catch(Exception e){notifyStatus("消息端口被占用："+e.getMessage());}
        // httpPort is reset to 0, so announcements always carry 0 in "http". The console is
        // created with the saved PC password.
        httpPort=0; console=new WebConsole(this,Prefs.get(app).pcPassword()); console.start();

        new Thread(this::discoveryLoop,"lantalk-discovery").start();
        new Thread(this::chatLoop,"lantalk-chat").start();
        new Thread(this::audioLoop,"lantalk-audio").start();
        // Every 2.5 seconds this thread retries the local IP while it is empty or loopback,
        // re-announces and prunes. With the 9-second prune window, a peer disappears after roughly
        // three missed announcements.
        new Thread(()->{while(running){if(localIp==null||localIp.isEmpty()||"127.0.0.1".equals(localIp)){localIp=findLocalIp();} announce(); prunePeers(); try{Thread.sleep(2500);}catch(InterruptedException e){break;}}},"lantalk-announce").start();
        notifyStatus("局域网服务已启动");
    }

    /**
     * running is cleared first so every loop exits when its blocked receive or accept throws on
     * the closed socket. Presence is forced for each known peer before shutdown.
     */
    public synchronized void stop(){
        running=false;
        // 记录离开时刻，供重启后展示“最后在线”
        try{ for(Peer p:peers()) forcePresence(p); }catch(Exception ignored){}
        try{if(discoverySocket!=null)discoverySocket.close();}catch(Exception ignored){}
        try{if(audioSocket!=null)audioSocket.close();}catch(Exception ignored){}
        try{if(chatServer!=null)chatServer.close();}catch(Exception ignored){}
        if(console!=null){console.stop();console=null;}
        if(multicastLock!=null)try{multicastLock.release();}catch(Exception ignored){}
        if(wifiLock!=null)try{wifiLock.release();}catch(Exception ignored){}
        notifyStatus("局域网服务已停止");
    }

    /**
     * An announcement with no id, or with our own id, is skipped. The ip field falls back to the
     * packet's source address. Every valid packet refreshes lastSeen and notifies the listener.
     * Parse errors and socket errors are swallowed, and the loop only ends when running is false.
     */
    private void discoveryLoop(){byte[] buf=new byte[8192];while(running){try{DatagramPacket p=new DatagramPacket(buf,buf.length);discoverySocket.receive(p);String s=new String(p.getData(),0,p.getLength(),StandardCharsets.UTF_8);JSONObject j=new JSONObject(s);String id=j.optString("id","");if(id.isEmpty()||id.equals(selfId))continue;Peer peer;synchronized(peers){peer=peers.get(id);if(peer==null){peer=new Peer(id);peers.put(id,peer);}}peer.name=j.optString("name","未命名设备");peer.ip=j.optString("ip",p.getAddress().getHostAddress());peer.chatPort=j.optInt("chat",CHAT_PORT);peer.audioPort=j.optInt("audio",AUDIO_PORT);peer.httpPort=j.optInt("http",0);peer.pro=j.optBoolean("pro",false);peer.lastSeen=System.currentTimeMillis();rememberPresence(peer);notifyPeers();}catch(Exception ignored){}}}
    /**
     * Each accepted connection is handled on a new thread. An accept failure after stop() ends the
     * loop.
     */
    private void chatLoop(){if(chatServer==null)return;while(running){try{Socket s=chatServer.accept();new Thread(()->handleChat(s),"lantalk-chat-client").start();}catch(Exception e){if(!running)return;}}}
    /**
     * Reads newline-delimited JSON until EOF, with a 120-second read timeout. A line longer than
     * 12 MiB comes back from readLine at max+1 characters and is skipped. Messages with no sender,
     * or from our own id, are ignored.
     */
    private void handleChat(Socket socket){try(Socket sock=socket;BufferedReader r=new BufferedReader(new InputStreamReader(sock.getInputStream(),StandardCharsets.UTF_8))){sock.setSoTimeout(120000);String line;while((line=readLine(r,12*1024*1024))!=null){if(line.length()>12*1024*1024)continue;try{JSONObject j=new JSONObject(line);String type=j.optString("type","");String from=j.optString("from","");if(from.isEmpty()||from.equals(selfId))continue;String fromName=j.optString("name","附近设备");
            // Marks the matching history entry as delivered (status 2) in memory and in the store,
            // then tells the listener. Ids not in memory are ignored.
            if("ack".equals(type)){long ackId=j.optLong("msgId",0); if(ackId>0){ synchronized(history){ for(ChatMessage m:history){ if(m.id==ackId){ m.status=2; store.updateStatus(ackId,2); main.post(()->{Listener l=listener;if(l!=null)l.onMessageStatus(ackId,2);}); break; } } } }
            } else if("msg".equals(type)){rxMessages.incrementAndGet(); try{store.touchPresence(from,System.currentTimeMillis());}catch(Exception ignored){} String kind=j.optString("kind","text"); String payload=j.optString("text",""); if("image".equals(kind)&&payload.length()>9*1024*1024)continue; if("file".equals(kind)&&payload.length()>11*1024*1024)continue; ChatMessage m=addMessage(from,from,fromName,kind,payload,false); if(m!=null)main.post(()->{Listener l=listener;if(l!=null)l.onMessage(m);}); long mid=j.optLong("msgId",0); if(mid>0)sendAckToPeer(from,sock.getInetAddress().getHostAddress(),mid);
            } else if("call".equals(type)){String action=j.optString("action",""); if("invite".equals(action)){boolean v=j.optBoolean("video",false); main.post(()->{Listener l=listener;if(l!=null)l.onCall(from,fromName,v);});} else if("end".equals(action)){main.post(()->{Listener l=listener;if(l!=null)l.onCallEnd();});}
            } else if("audio".equals(type)){rxAudio.incrementAndGet(); String b64=j.optString("data",""); if(b64.length()>2*1024*1024)continue; byte[] pcm=Base64.decode(b64,Base64.DEFAULT); synchronized(audioLock){if(pcAudio.size()>80)pcAudio.removeFirst();pcAudio.addLast(pcm);audioSeq++;} main.post(()->{Listener l=listener;if(l!=null)l.onAudio(pcm,fromName);});
            } else if("video".equals(type)){rxVideo.incrementAndGet(); String b64=j.optString("data",""); if(b64.length()>4*1024*1024)continue; byte[] frame=latestFrame=Base64.decode(b64,Base64.DEFAULT); frameSeq++; main.post(()->{Listener l=listener;if(l!=null)l.onVideo(frame,fromName);});}
        }catch(Exception ignored){}}}catch(Exception ignored){}}
    /** 读一行；超过 max 个字符的部分不再缓存，返回 max+1 个字符由调用方丢弃 */
    private static String readLine(BufferedReader r,int max)throws IOException{StringBuilder b=new StringBuilder();int c;while((c=r.read())!=-1&&c!='\n'){if(b.length()<=max&&c!='\r')b.append((char)c);}return c==-1&&b.length()==0?null:b.toString();}
    /**
     * Packets from our own address are dropped. The payload is copied because buf is reused for
     * the next receive. The 2048-byte buffer holds the 1024-byte pieces that sendPcm sends.
     */
    private void audioLoop(){if(audioSocket==null)return;byte[]buf=new byte[2048];while(running){try{DatagramPacket p=new DatagramPacket(buf,buf.length);audioSocket.receive(p);String ip=p.getAddress().getHostAddress();if(ip.equals(localIp))continue;byte[]pcm=new byte[p.getLength()];System.arraycopy(p.getData(),p.getOffset(),pcm,0,p.getLength());synchronized(audioLock){if(pcAudio.size()>80)pcAudio.removeFirst();pcAudio.addLast(pcm);audioSeq++;}main.post(()->{Listener l=listener;if(l!=null)l.onAudio(pcm,ip);});}catch(Exception ignored){}}}

    public void sendCallEnd(){try{JSONObject j=baseMessage("call");j.put("action","end");sendJsonToTargets(j);}catch(Exception ignored){}}

    /** 单文件大小上限：免费版 1M、Pro 版 8M */
    public int maxFileBytes(){ return 1024*1024*(ProManager.get(app).isPro()?8:1); }
    /** 单次最多发送文件数：免费版 1、Pro 版 5 */
    public int maxFilesPerSend(){ return ProManager.get(app).isPro()?5:1; }

    /** 向当前目标设备发起呼叫邀请（video 为是否视频呼叫） */
    public void sendCallInvite(boolean video){try{JSONObject j=baseMessage("call");j.put("action","invite");j.put("video",video);sendJsonToTargets(j);}catch(Exception ignored){}}

    /**
     * The local copy is stored first so its id can go out as msgId for the ack. The conversation
     * is the current target, empty when sending to everyone. Sending happens on a background
     * thread, so the listener is notified before delivery completes.
     */
    public void sendText(String text){String clean=text==null?"":text.trim(); if(clean.isEmpty())return; txMessages.incrementAndGet(); ChatMessage local=addMessage(targetId!=null?targetId:"",selfId,selfName,"text",clean,true); try{JSONObject j=baseMessage("msg");j.put("kind","text");j.put("text",clean); if(local!=null)j.put("msgId",local.id); sendJsonToTargets(j);}catch(Exception ignored){} if(local!=null)notifyMessage(local);}

    /** 发送图片消息（kind=image，text 为 base64），发往当前目标，未选目标时发给全部设备 */
    public void sendImage(byte[] data, String mime){if(data==null||data.length==0)return; if(data.length>6*1024*1024){notifyStatus("图片不能超过 6MB");return;} txMessages.incrementAndGet(); String b64=Base64.encodeToString(data,Base64.NO_WRAP); ChatMessage local=addMessage(targetId==null?"":targetId,selfId,selfName,"image",b64,true); try{JSONObject j=baseMessage("msg");j.put("kind","image");j.put("text",b64);j.put("mime",mime==null?"image/jpeg":mime); if(local!=null)j.put("msgId",local.id); sendJsonToTargets(j);}catch(Exception ignored){} if(local!=null)notifyMessage(local);}

    /** 发送文件（kind=file，text=文件名+"\n"+base64）。大小上限见 maxFileBytes */
    public void sendFile(byte[] data, String name){if(data==null||data.length==0)return; if(data.length>maxFileBytes()){notifyStatus("文件超过当前版本单文件上限");return;} String n=name==null?"文件":name.replace("\n"," ").replace("\r"," "); String b64=Base64.encodeToString(data,Base64.NO_WRAP); String text=n+"\n"+b64; txMessages.incrementAndGet(); ChatMessage local=addMessage(targetId==null?"":targetId,selfId,selfName,"file",text,true); try{JSONObject j=baseMessage("msg");j.put("kind","file");j.put("text",text);j.put("name",n); if(local!=null)j.put("msgId",local.id); sendJsonToTargets(j);}catch(Exception ignored){} if(local!=null)notifyMessage(local);}

    /**
     * latestFrame and frameSeq are updated locally as well, so our own last frame is readable
     * here.
     */
    public void sendVideoFrame(byte[]jpg){if(jpg==null||jpg.length==0)return;latestFrame=jpg;frameSeq++;try{JSONObject j=baseMessage("video");j.put("data",Base64.encodeToString(jpg,Base64.NO_WRAP));sendJsonToTargets(j);}catch(Exception ignored){}}
    /**
     * Audio is split into datagrams of at most 1024 bytes. For example, len 2500 is sent as 1024,
     * 1024 and 452 bytes. The first failed send (including a null audioSocket) stops the rest for
     * that peer. Manual peers receive one TCP message instead.
     */
    public void sendPcm(byte[]pcm,int len){if(pcm==null||len<=0)return;List<Peer>tg=targets();for(Peer p:tg){if(p.ip==null||p.ip.isEmpty())continue;if(p.manual){sendTcpAudio(p,pcm,len);continue;}for(int off=0;off<len;){int piece=Math.min(1024,len-off);try{InetAddress addr=InetAddress.getByName(p.ip);int port=p.audioPort<=0?AUDIO_PORT:p.audioPort;DatagramPacket pkt=new DatagramPacket(pcm,off,piece,addr,port);audioSocket.send(pkt);}catch(Exception e){break;}off+=piece;}}}
    /**
     * Only the first len bytes are copied, since the caller's buffer may be larger than the valid
     * data.
     */
    private void sendTcpAudio(Peer peer,byte[]pcm,int len){if(peer==null||len<=0)return;try{JSONObject j=baseMessage("audio");byte[]copy=new byte[len];System.arraycopy(pcm,0,copy,0,len);j.put("data",Base64.encodeToString(copy,Base64.NO_WRAP));sendJson(peer,j);}catch(Exception ignored){}}
    /**
     * If since is older than audioSeq, all queued chunks are concatenated and the queue is
     * cleared. For example, since=10 and audioSeq=14 returns the bytes and sets seqOut[0]=14. A
     * later call with 14 gets an empty array until a new chunk arrives. Draining empties the queue
     * for every caller.
     */
    public byte[]drainPcAudio(long since,long[]seqOut){synchronized(audioLock){if(since<audioSeq){ByteArrayOutputStream out=new ByteArrayOutputStream();for(byte[]b:pcAudio)out.write(b,0,b.length);pcAudio.clear();seqOut[0]=audioSeq;return out.toByteArray();}seqOut[0]=audioSeq;return new byte[0];}}
    public interface AudioController{void startPtt();void stopPtt();}
    /**
     * Does nothing when no controller is set. stopPtt behaves the same way.
     */
    public void startPtt(){AudioController c=audioController;if(c!=null)c.startPtt();}
    public void stopPtt(){AudioController c=audioController;if(c!=null)c.stopPtt();}
    /**
     * stateJson builds a snapshot of identity, peers and messages newer than sinceMsg. Message
     * status and conversation are not included.
     */
    public byte[] latestFrame(){return latestFrame;} public String stateJson(long sinceMsg)throws Exception{JSONObject o=new JSONObject();o.put("selfId",selfId);o.put("selfName",selfName);o.put("ip",localIp);o.put("httpPort",httpPort);o.put("pro",pro);o.put("target",targetId);o.put("audioSeq",getAudioSeq());o.put("frameSeq",frameSeq);JSONArray pa=new JSONArray();for(Peer p:peers()){JSONObject x=new JSONObject();x.put("id",p.id);x.put("name",p.name);x.put("ip",p.ip);x.put("pro",p.pro);x.put("httpPort",p.httpPort);pa.put(x);}o.put("peers",pa);JSONArray ma=new JSONArray();synchronized(history){for(ChatMessage m:history)if(m.id>sinceMsg){JSONObject x=new JSONObject();x.put("id",m.id);x.put("from",m.from);x.put("name",m.fromName);x.put("kind",m.kind);x.put("text",m.text);x.put("time",m.time);x.put("own",m.own);ma.put(x);}}o.put("messages",ma);return o.toString();}

    /**
     * The store's insert supplies the persistent id. If it returns null, the message gets ++msgSeq
     * and lives only in memory. The history then drops its oldest entries until at most 500
     * remain.
     */
    private ChatMessage addMessage(String conv,String from,String fromName,String kind,String text,boolean own){
        long t=System.currentTimeMillis();
        ChatMessage m=store.insert(conv,from,fromName,kind,text,t,own,0);
        if(m==null){ m=new ChatMessage(++msgSeq,conv,from,fromName,kind,text,t,own,0); } else { msgSeq=Math.max(msgSeq,m.id); }
        synchronized(history){history.add(m);while(history.size()>500)history.remove(0);}
        return m;
    }
    private void notifyStatus(long mid,int st){main.post(()->{Listener l=listener;if(l!=null)l.onMessageStatus(mid,st);});}
    private void notifyMessage(ChatMessage m){main.post(()->{Listener l=listener;if(l!=null)l.onMessage(m);});}

    /**
     * Every outgoing message carries the fields receivers rely on: the sender id (checked against
     * their own id) and a display name.
     */
    private JSONObject baseMessage(String type)throws Exception{JSONObject j=new JSONObject();j.put("type",type);j.put("from",selfId);j.put("name",selfName);j.put("pro",pro);return j;}
    /**
     * The target list is taken on the caller's thread. One background thread then sends to each
     * peer in turn, so a slow peer can delay the ones after it by up to the 2.5-second connect
     * timeout plus the 4-second read timeout.
     */
    private void sendJsonToTargets(JSONObject j){List<Peer>tg=targets();new Thread(()->{for(Peer p:tg)sendJson(p,j);},"lantalk-send").start();}
    /**
     * A target id that no longer matches a peer, for example after pruning, falls back to sending
     * to all peers instead of sending to none.
     */
    private List<Peer>targets(){List<Peer>all=peers();String tid=targetId;if(tid==null||tid.isEmpty())return all;for(Peer p:all)if(tid.equals(p.id))return Collections.singletonList(p);return all;}
    /**
     * Looks for the sender by id and otherwise settles on the last peer with the same IP. If
     * neither is found, a temporary peer at the connection's source IP and the default chat port
     * receives the ack.
     */
    private void sendAckToPeer(String from,String ip,long msgId){new Thread(()->{try{JSONObject j=new JSONObject();j.put("type","ack");j.put("msgId",msgId);j.put("from",selfId);Peer who=null;for(Peer p:peers()){if(from!=null&&from.equals(p.id)){who=p;break;} if(ip!=null&&ip.equals(p.ip))who=p;} if(who==null){who=new Peer(from==null?"ack":from);who.ip=ip;who.chatPort=CHAT_PORT;} if(who.ip!=null&&!who.ip.isEmpty())sendJson(who,j);}catch(Exception ignored){}},"lantalk-ack").start();}
    /**
     * One short-lived connection per message, with a 2.5-second connect timeout. A failure is only
     * recorded in lastError for diagnostic().
     */
    private void sendJson(Peer peer,JSONObject j){if(peer==null||peer.ip==null||peer.ip.isEmpty())return;try(Socket s=new Socket()){s.connect(new InetSocketAddress(peer.ip,peer.chatPort<=0?CHAT_PORT:peer.chatPort),2500);s.setSoTimeout(4000); BufferedWriter w=new BufferedWriter(new OutputStreamWriter(s.getOutputStream(),StandardCharsets.UTF_8));w.write(j.toString());w.newLine();w.flush();}catch(Exception e){lastError="发送失败: "+e.getClass().getSimpleName();}}
    public void refreshDiscovery(){ announce(); }

    /**
     * The same packet is sent three ways, to the limited broadcast address, the interface's subnet
     * broadcast and the multicast group, so that it gets through on networks that block some of
     * them.
     */
    private void announce(){if(!running||discoverySocket==null)return;try{JSONObject j=new JSONObject();j.put("id",selfId).put("name",selfName).put("ip",localIp).put("chat",CHAT_PORT).put("audio",AUDIO_PORT).put("http",httpPort).put("pro",pro);byte[]data=j.toString().getBytes(StandardCharsets.UTF_8);DatagramPacket b=new DatagramPacket(data,data.length,InetAddress.getByName("255.255.255.255"),DISCOVERY_PORT);discoverySocket.send(b); InetAddress bc=findBroadcast(); if(bc!=null) discoverySocket.send(new DatagramPacket(data,data.length,bc,DISCOVERY_PORT)); DatagramPacket m=new DatagramPacket(data,data.length,InetAddress.getByName(MULTICAST_GROUP),DISCOVERY_PORT);discoverySocket.send(m);}catch(Exception ignored){}}
    /**
     * Removes non-manual peers silent for more than 9 seconds and notifies the listener only if
     * something was removed.
     */
    private void prunePeers(){long now=System.currentTimeMillis();boolean changed=false;synchronized(peers){for(Iterator<Map.Entry<String,Peer>>it=peers.entrySet().iterator();it.hasNext();){Peer p=it.next().getValue();if(!p.manual&&now-p.lastSeen>9000){it.remove();changed=true;}}}if(changed)notifyPeers();}
    private void notifyPeers(){List<Peer>snap=peers();main.post(()->{Listener l=listener;if(l!=null)l.onPeersChanged(snap);});}
    private void notifyStatus(String s){main.post(()->{Listener l=listener;if(l!=null)l.onStatus(s);});}
    private String findLocalIp(){try{List<NetworkInterface>nets=Collections.list(NetworkInterface.getNetworkInterfaces());for(NetworkInterface ni:nets){if(!ni.isUp()||ni.isLoopback())continue;for(InetAddress a:Collections.list(ni.getInetAddresses()))if(a instanceof Inet4Address&&!a.isLoopbackAddress())return a.getHostAddress();}}catch(Exception ignored){}return "127.0.0.1";}
    /**
     * Returns the first broadcast address found on any up, non-loopback interface, or null, in
     * which case announce() skips the subnet broadcast.
     */
    private InetAddress findBroadcast(){try{List<NetworkInterface>nets=Collections.list(NetworkInterface.getNetworkInterfaces());for(NetworkInterface ni:nets){if(!ni.isUp()||ni.isLoopback())continue;for(InterfaceAddress a:ni.getInterfaceAddresses())if(a.getBroadcast()!=null)return a.getBroadcast();}}catch(Exception ignored){}return null;}
    public String diagnostic(){return "本机 IP: "+localIp+"\nUDP 发现: "+DISCOVERY_PORT+"\nUDP 语音: "+AUDIO_PORT+"\nTCP 消息: "+CHAT_PORT+"\n组播: "+MULTICAST_GROUP+"\n在线设备: "+peers().size()+"\n收发统计: 消息 TX "+txMessages.get()+" / RX "+rxMessages.get()+"，视频 RX "+rxVideo.get()+"，语音 RX "+rxAudio.get()+"\n最近错误: "+(lastError.isEmpty()?"无":lastError);}
    public String selfId(){return selfId;}
}
