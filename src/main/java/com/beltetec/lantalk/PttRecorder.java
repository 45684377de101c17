/*
 * The engine's AudioController: push-to-talk records the microphone as 16 kHz mono 16-bit PCM,
 * the format the PC console plays, on a worker thread and hands each chunk to sendPcm until
 * stopPtt. LanService creates it when it starts the engine, so the chat screen and the console's
 * /api/ptt both reach it.
 */
package com.beltetec.lantalk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

final class PttRecorder implements LanEngine.AudioController {
    private static final int RATE = 16000;
    private final LanEngine engine;
    private volatile boolean recording;

    PttRecorder(LanEngine engine) {
        this.engine = engine;
    }

    @Override public synchronized void startPtt() {
        if (recording) return;
        recording = true;
        new Thread(this::record, "lantalk-ptt").start();
    }

    @Override public void stopPtt() {
        recording = false;
    }

    private void record() {
        int size = Math.max(2048, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord recorder;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
        } catch (Exception e) {
            // Without the RECORD_AUDIO permission there is no microphone to read.
            recording = false;
            return;
        }
        byte[] chunk = new byte[1024];
        try {
            while (recording) {
                int read = recorder.read(chunk, 0, chunk.length);
                if (read > 0) engine.sendPcm(chunk, read);
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
    }
}
