/*
 * Records one spoken turn from a desktop microphone as 16 kHz, 16-bit mono PCM on a daemon thread.
 * It then writes the audio to a temporary WAV file, passes the file to KindroidStt.transcribe and
 * reports the text or an error through Listener. start launches the worker, and stop clears the
 * running flag and stops the line, which ends the capture loop so that transcription can begin.
 * The caller and the worker share the running flag and line, and worker is read and written under
 * this object's lock. When Globals.androidFilesDir is set, start only reports an error.
 */
package com.cyvonor.ChatterGames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/** Captures one player turn from a desktop microphone and transcribes it. */
public final class KindroidMic {
    public interface Listener {
        void onTranscript(String text);
        void onError(String message);
    }

    private static final float SAMPLE_RATE = 16000f;
    private static final int FRAME_MS = 30;
    private static final int FRAME_BYTES = (int) (SAMPLE_RATE * 2 * 1 * FRAME_MS / 1000); // 960 bytes
    private final Listener listener;
    /**
     * True from a successful start until stop or the worker's cleanup; a second start is refused
     * while it is true.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Published by the worker once the line is open and read by stop on the caller's thread; if
     * stop runs before this is set, the capture loop simply sees running false.
     */
    private volatile TargetDataLine line;
    private Thread worker;

    public KindroidMic(Listener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized so that the worker assignment is ordered with the worker's own cleanup check in
     * run.
     */
    public synchronized void start() {
        if (Globals.androidFilesDir != null) {
            listener.onError("Use the device microphone");
            return;
        }
        if (!running.compareAndSet(false, true)) return;
        worker = new Thread(this::run, "kindroid-chat-mic");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Only the first call after a start acts. Stopping the line lets a pending read return, so
     * capture can notice that running is false.
     */
    public void stop() {
        if (!running.compareAndSet(true, false)) return;
        TargetDataLine l = line;
        if (l != null) try { l.stop(); } catch (Exception ignored) {}
    }

    public boolean isRunning() { return running.get(); }

    /**
     * 16 kHz, 16-bit, mono, signed and little-endian, the same format used by run and described by
     * the WAV header.
     */
    public static AudioFormat captureFormat() {
        return new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
    }

    /**
     * On Android availability depends on the platform auth bridge; on desktop any Throwable from
     * the audio system is treated as unavailable.
     */
    public static boolean isAvailable() {
        if (Globals.androidFilesDir != null) return Main.getPlatformAuthBridge() != null;
        try {
            return AudioSystem.isLineSupported(
                    new DataLine.Info(TargetDataLine.class, captureFormat()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the name of the first mixer that supports the capture format, or "" when none does
     * or the lookup throws.
     */
    public static String deviceName() {
        if (Globals.androidFilesDir != null) return "device microphone";
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, captureFormat());
        try {
            for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
                if (AudioSystem.getMixer(mixerInfo).isLineSupported(info)) return mixerInfo.getName();
            }
        } catch (Throwable ignored) {}
        return "";
    }

    private void run() {
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
        TargetDataLine microphone = null;
        try {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            if (!AudioSystem.isLineSupported(info)) {
                throw new IllegalStateException("No microphone is available");
            }
            microphone = (TargetDataLine) AudioSystem.getLine(info);
            microphone.open(format);
            microphone.start();
            line = microphone;
            // Blocks until stop clears running or a read returns no data.
            byte[] pcm = capture(microphone);
            // Too little audio to transcribe counts as an empty turn.
            if (pcm.length < 2000) {
                listener.onTranscript("");
                return;
            }
            File wav = writeWav(pcm, format);
            // The temporary file is deleted even when transcription throws; that exception then
            // reaches onError.
            try { listener.onTranscript(KindroidStt.transcribe(wav)); }
            finally { Files.deleteIfExists(wav.toPath()); }
        } catch (Exception e) {
            // Some exceptions carry no message, so a fixed text is used instead.
            listener.onError(e.getMessage() == null ? "Microphone failed" : e.getMessage());
        } finally {
            // A turn started while this one was transcribing keeps its own state.
            synchronized (this) {
                if (worker == Thread.currentThread()) {
                    running.set(false);
                    line = null;
                }
            }
            // The line is stopped and closed after the shared state is cleared, and whether or not
            // capture succeeded.
            if (microphone != null) {
                try { microphone.stop(); microphone.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Appends each 960-byte read until running goes false or a read returns zero or fewer bytes.
     */
    private byte[] capture(TargetDataLine microphone) {
        byte[] chunk = new byte[FRAME_BYTES];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (running.get()) {
            int n = microphone.read(chunk, 0, chunk.length);
            if (n <= 0) break;
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Writes the standard 44-byte little-endian PCM WAV header, then the samples. For this format
     * byteRate is 16000 × 1 × 16 / 8 = 32000 and blockAlign is 2; the RIFF size is 36 + dataLen,
     * the fmt chunk size is 16 and the format tag is 1 for PCM.
     */
    private static File writeWav(byte[] pcm, AudioFormat format) throws Exception {
        File f = File.createTempFile("kindroid-mic-", ".wav");
        int dataLen = pcm.length;
        int byteRate = (int) (format.getSampleRate() * format.getChannels() * format.getSampleSizeInBits() / 8);
        int blockAlign = format.getChannels() * format.getSampleSizeInBits() / 8;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)); h.putInt(36 + dataLen);
        h.put("WAVE".getBytes(StandardCharsets.US_ASCII)); h.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        h.putInt(16); h.putShort((short) 1); h.putShort((short) format.getChannels());
        h.putInt((int) format.getSampleRate()); h.putInt(byteRate); h.putShort((short) blockAlign);
        h.putShort((short) format.getSampleSizeInBits()); h.put("data".getBytes(StandardCharsets.US_ASCII));
        h.putInt(dataLen);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(h.array());
            out.write(pcm);
        }
        return f;
    }
}
