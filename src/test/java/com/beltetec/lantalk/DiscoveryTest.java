/*
 * Checks UDP discovery both ways: a fake peer's announce lands in the engine's peer list with its
 * name, chat port and last-seen time, and the engine's own announce carries CHAT_PORT.
 */
package com.beltetec.lantalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.MulticastSocket;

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
        try (MulticastSocket listen = hearAnnounces()) {
            // ownAnnounce skips announces with other ids, and the socket's six-second timeout
            // fails the test if none of the engine's arrives.
            assertEquals(LanEngine.CHAT_PORT, ownAnnounce(listen).getInt("chat"));
        }
    }
}
