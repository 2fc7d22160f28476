/*
 * Runs a spoken call on one background thread. It plays a ring tone, asks the client for a
 * greeting, then loops. Each pass captures an utterance with an energy-based speech gate, saves it
 * as a WAV file, and transcribes it. The transcript goes to `client.chat`, and the reply is spoken
 * back. All progress and results go out through `Listener` callbacks on that thread. `start` and
 * `stop` communicate with the loop only through the `running` flag and a thread interrupt. The
 * loop checks the flag after each blocking step, so a stop takes effect at the next check.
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
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Kindroid phone/video call: ring first, then listen to turns with
 * silence-gated STT and send them through KindroidClient.
 */
public final class KindroidVoiceCall {

  /**
   * 16 kHz, 16-bit mono capture is 32000 bytes per second, which the byte counts in `run` and
   * `writeWav` depend on.
   */
  private static final float SAMPLE_RATE = 16_000f;
  private static final int SAMPLE_SIZE = 16;
  /** RMS above this counts as speech; at or below it counts as silence. */
  private static final double SPEECH_RMS = 0.018;
  /**
   * Continuous silence needed, after speech has started, to end an utterance.
   */
  private static final int SILENCE_MS   = 1200;
  /** Stop an utterance this long after we first hear speech. */
  private static final int MAX_UTTERANCE_MS = 12_000;
  /** Minimum usable utterance after speech is detected. */
  private static final int MIN_SPEECH_MS = 350;

  /**
   * Every callback is invoked on the call thread, not the thread that called `start`.
   */
  public interface Listener {
    void onStatus(String line);
    void onUserHeard(String transcript);
    void onReply(String text);
    void playWav(File wav);
  }

  private final KindroidClient client;
  private final boolean video;
  private final Listener listener;
  /**
   * Shared between the caller and the call thread. `compareAndSet` in `start` lets only one loop
   * run at a time.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);
  private Thread loop;

  public KindroidVoiceCall(final KindroidClient client, final boolean video, final Listener listener) {
    this.client = client;
    this.video = video;
    this.listener = listener;
  }

  public void start() {
    if(!running.compareAndSet(false, true)) return;
    loop = new Thread(this::run, "kindroid-voice-call");
    // A daemon thread does not keep the JVM alive if a call is still open at exit.
    loop.setDaemon(true);
    loop.start();
  }

  public void stop() {
    running.set(false);
    // The interrupt wakes the loop out of `Thread.sleep`. The resulting exception is then
    // swallowed because `running` is already false.
    if(loop != null) loop.interrupt();
  }

  public boolean isRunning() { return running.get(); }

  private void run() {
    TargetDataLine mic = null;
    try {
      status("Ringing…");
      playTelephoneRing();
      // A stop during ringing ends the call before any request is sent.
      if(!running.get()) return;

      // Connect: short opener so Kindroid greets the caller.
      final String pickup = video
        ? "(The video call connected. You just answered. Greet them briefly as if you can see them.)"
        : "(The phone call connected. You just answered. Greet them briefly.)";
      status("Connecting…");
      final String greeting = client.chat(pickup);
      if(!running.get()) return;
      if(greeting != null && !greeting.trim().isEmpty()) {
        listener.onReply(greeting.trim());
        status("Speaking…");
        final File g = KindroidTts.speakToWav(greeting.trim());
        if(g != null && g.isFile()) {
          listener.playWav(g);
          // The pause is the file size divided by 32, in milliseconds, clamped to 1.5–8 s. For
          // example, 96000 bytes waits 3000 ms and a 20000-byte file waits the 1500 ms minimum.
          Thread.sleep(Math.min(8000, Math.max(1500, g.length() / 32)));
        }
      }

      status(video ? "Video call — listening…" : "Voice call — listening…");
      // Signed little-endian 16-bit, which is the layout `rms` decodes and `writeWav` labels.
      final AudioFormat fmt = new AudioFormat(SAMPLE_RATE, SAMPLE_SIZE, 1, true, false);
      final DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);
      if(!AudioSystem.isLineSupported(info)) {
        status("No microphone is available.");
        return;
      }
      mic = (TargetDataLine) AudioSystem.getLine(info);
      mic.open(fmt);
      mic.start();

      // At least 3200 bytes, which is 100 ms of audio at 32000 bytes per second, or a fifth of the
      // line's buffer if that is larger.
      final byte[] buf = new byte[Math.max(3200, mic.getBufferSize() / 5)];
      while(running.get()) {
        final byte[] utterance = captureUtterance(mic, buf);
        if(!running.get()) break;
        // Captures under 2000 bytes (about 62 ms) are discarded without transcription.
        if(utterance == null || utterance.length < 2000) continue;

        final File wav = writeWav(utterance, fmt);
        status("Hearing you…");
        final String heard = KindroidStt.transcribe(wav);
        // The temporary recording is deleted right after transcription. If transcription throws,
        // the catch below ends the call.
        Files.deleteIfExists(wav.toPath());
        if(heard == null || heard.trim().isEmpty()) { status("Listening…"); continue; }
        listener.onUserHeard(heard.trim());

        status("Kindroid is thinking…");
        final String reply = client.chat(heard.trim());
        if(reply == null || reply.trim().isEmpty()) { status("No reply from Kindroid."); continue; }
        listener.onReply(reply.trim());
        status("Speaking…");
        final File tts = KindroidTts.speakToWav(reply.trim());
        if(tts != null && tts.isFile()) {
          listener.playWav(tts);
          Thread.sleep(Math.max(0, KindroidTts.audioMs(tts)));
        }
        // Drop what the mic took in while we thought and spoke, so the reply is not heard as the caller.
        mic.flush();
        status(video ? "Video call — listening…" : "Voice call — listening…");
      }
    } catch(final Exception e) {
      // Exceptions after `stop` are expected from the interrupt and end the call silently.
      if(!running.get()) return;
      status("Call error: " + e.getMessage());
      System.err.println("[Kindroid call] " + e.getMessage());
    } finally {
      if(mic != null) {
        try { mic.stop(); mic.close(); } catch(final Exception ignore) {}
      }
      // Cleared on every exit path, so `isRunning` reports false and `start` can run a new call.
      running.set(false);
    }
  }

  // --- phone ring ---

  private void playTelephoneRing() {
    SourceDataLine line = null;
    try {
      final int rate = 44100;
      final AudioFormat fmt = new AudioFormat(rate, SAMPLE_SIZE, 1, true, false);
      line = AudioSystem.getSourceDataLine(fmt);
      line.open(fmt);
      line.start();
      // Two bursts with one gap between them: 1.7 s ring, 0.65 s silence, 1.7 s ring. A stop skips
      // any remaining part.
      for(int burst = 0; burst < 2 && running.get(); burst++) {
        writeRingBurst(line, rate, 1.7);
        if(burst == 0 && running.get()) writeSilence(line, rate, 0.65);
      }
      // `drain` blocks until the queued ring has finished playing before the line is closed.
      line.drain();
    } catch(final Exception e) {
      System.err.println("[Kindroid call] ring failed: " + e.getMessage());
    } finally {
      if(line != null) { try { line.stop(); line.close(); } catch(final Exception se) {} }
    }
  }

  private static void writeRingBurst(final SourceDataLine line, final int rate, final double seconds) {
    // Sample count: 44100 × 1.7 = 74970 samples, which is 149940 bytes at two bytes each.
    final int n = (int) (rate * seconds);
    final byte[] buf = new byte[n * 2];
    for(int i = 0; i < n; i++) {
      final double t = i / (double) rate;
      final double env = envelope(i, n);
      // US-style ringback: 440 + 480 Hz mixed
      final double s = (Math.sin(2 * Math.PI * 440 * t) + Math.sin(2 * Math.PI * 480 * t)) * 0.28 * env;
      final short v = (short) Math.max(-32767, Math.min(32767, s * 32767));
      // Low byte first, matching the little-endian format the line was opened with.
      buf[i * 2] = (byte) (v & 0xff);
      buf[i * 2 + 1] = (byte) ((v >> 8) & 0xff);
    }
    line.write(buf, 0, buf.length);
  }

  private static void writeSilence(final SourceDataLine line, final int rate, final double seconds) {
    // Seconds are converted to samples first and then doubled to bytes, so the length stays a
    // whole number of samples.
    final int n = (int) (rate * seconds) * 2;
    line.write(new byte[n], 0, n);
  }

  private static double envelope(final int i, final int n) {
    // Linear fade in and out over at least 200 samples or 1/40 of the burst. For 74970 samples
    // that is 1874 samples, about 42 ms, which avoids clicks at the edges.
    final int fade = Math.max(200, n / 40);
    if(i < fade) return i / (double) fade;
    if(i > n - fade) return (n - i) / (double) fade;
    return 1.0;
  }

  // --- VAD + capture ---

  private byte[] captureUtterance(final TargetDataLine mic, final byte[] buf) throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    boolean speaking = false;
    long silenceStart = 0L;
    long speechStart = 0L;
    long started = System.currentTimeMillis();

    while(running.get()) {
      final int n = mic.read(buf, 0, buf.length);
      // A read returning no bytes retries immediately without updating any state.
      if(n <= 0) continue;
      final double rms = rms(buf, n);
      final long now = System.currentTimeMillis();

      // Before speech, chunks are only measured and never kept. The first chunk above the
      // threshold starts the utterance.
      if(!speaking) {
        if(rms > SPEECH_RMS) {
          speaking = true;
          speechStart = now;
          silenceStart = 0L;
          // include this chunk (we were reading for possible speech)
          out.write(buf, 0, n);
          continue;
        }
        // idle: nothing is kept until speech starts
        if(now - started > 400) started = now;
        continue;
      }

      // speaking: keep within max window
      out.write(buf, 0, n);
      if(rms > SPEECH_RMS) {
        silenceStart = 0L;
      } else {
        if(silenceStart == 0L) silenceStart = now;
        // Ends after 1200 ms of unbroken silence, and only if at least 350 ms have passed since
        // speech began. Any loud chunk resets the silence timer.
        if(now - silenceStart >= SILENCE_MS && now - speechStart >= MIN_SPEECH_MS) {
          return out.toByteArray();
        }
      }
      // Hard cap measured from the start of speech, so long speech is cut at 12 s even without a
      // pause.
      if(now - speechStart >= MAX_UTTERANCE_MS) return out.toByteArray();
    }
    // Null means the call was stopped while capturing.
    return null;
  }

  private static double rms(final byte[] buf, final int n) {
    long sum = 0;
    final int samples = n / 2;
    for(int i = 0; i + 1 < n; i += 2) {
      // Rebuilds each little-endian sample. An odd trailing byte is skipped by the loop bound.
      int s = (buf[i] & 0xff) | (buf[i + 1] << 8);
      if(s > 32767) s -= 65536;
      sum += (long) s * s;
    }
    if(samples == 0) return 0.0;
    // Normalised to the 0–1 range. For example, a constant sample value of 590 gives 590 / 32768 ≈
    // 0.018, right at `SPEECH_RMS`.
    return Math.sqrt((double) sum / samples) / 32768.0;
  }

  private static File writeWav(final byte[] pcm, final AudioFormat fmt) throws Exception {
    final File f = File.createTempFile("kindroid-in-", ".wav");
    final int dataLen = pcm.length;
    // For the capture format: 16000 × 1 × 16 / 8 = 32000 bytes per second, and `blockAlign` is 2
    // bytes per frame.
    final int byteRate = (int)(fmt.getSampleRate() * fmt.getChannels() * fmt.getSampleSizeInBits() / 8f);
    final int blockAlign = fmt.getChannels() * fmt.getSampleSizeInBits() / 8;
    final ByteBuffer hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    hdr.put("RIFF".getBytes(StandardCharsets.US_ASCII));
    // The RIFF size is the file length minus the 8 bytes of the "RIFF" tag and this field: 44 +
    // dataLen − 8.
    hdr.putInt(36 + dataLen);
    hdr.put("WAVE".getBytes(StandardCharsets.US_ASCII));
    hdr.put("fmt ".getBytes(StandardCharsets.US_ASCII));
    hdr.putInt(16);
    // Format code 1 marks uncompressed PCM, and the 16 before it is the size of this format chunk.
    hdr.putShort((short) 1);
    hdr.putShort((short) fmt.getChannels());
    hdr.putInt((int) fmt.getSampleRate());
    hdr.putInt(byteRate);
    hdr.putShort((short) blockAlign);
    hdr.putShort((short) fmt.getSampleSizeInBits());
    hdr.put("data".getBytes(StandardCharsets.US_ASCII));
    hdr.putInt(dataLen);
    try(final FileOutputStream fos = new FileOutputStream(f)) {
      fos.write(hdr.array());
      fos.write(pcm);
    }
    return f;
  }

  private void status(final String text) {
    if(listener != null) listener.onStatus(text);
  }
}
