/*
 * Checks that when the daily trial request cannot reach its server, the app stays on the free
 * tier: not Pro, zero trial time left, and one file of at most 1 MiB per send.
 */
package com.beltetec.lantalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TrialTest extends LanHarness {
    @Test public void unreachableTrialServerLeavesTheAppFree() throws Exception {
        launch();
        ProManager.get(app).ensureDailyTrial();
        // Joins each thread named lantalk-trial for up to 30 s, so the failed trial request has
        // finished before anything is asserted.
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("lantalk-trial".equals(t.getName())) t.join(30000);
        assertFalse(engine.isPro() || ProManager.get(app).isPro());
        assertEquals(0L, ProManager.get(app).trialRemainingMs());
        assertEquals(1024 * 1024, engine.maxFileBytes());
        assertEquals(1, engine.maxFilesPerSend());
    }
}
