package com.beltetec.lantalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class DiscoveryTest extends LanHarness {
    @Test public void announcedDeviceIsListedAndRemembered() throws Exception {
        launch();
        peerJoins();
        LanEngine.Peer peer = engine.peers().get(0);
        assertEquals("Fake", peer.name);
        assertEquals(PEER_PORT, peer.chatPort);
        assertTrue(engine.lastSeen(PEER) > 0);
    }

    @Test public void ownAnnounceIsHeardOnTheNetwork() throws Exception {
        launch();
        try (MulticastSocket listen = new MulticastSocket(null)) {
            listen.setReuseAddress(true);
            listen.bind(new InetSocketAddress(LanEngine.DISCOVERY_PORT));
            listen.setSoTimeout(6000);
            byte[] buffer = new byte[8192];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            listen.receive(packet);
            JSONObject announce = new JSONObject(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
            assertEquals(engine.getSelfId(), announce.getString("id"));
            assertEquals(LanEngine.CHAT_PORT, announce.getInt("chat"));
        }
    }
}
