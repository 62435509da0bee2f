/*
 * Supplies one mixer whose lines imitate sound hardware. A capture line, timed from start(),
 * yields a sine tone. A playback line accepts every write at once and records totals in the static
 * played and lastPeak fields. read returns 0 unless start() came first.
 */
package fm.icelink.stubs;

import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stands in for the sound device (a Java Sound mixer), on the test and example classpath only,
 * registered through META-INF/services/javax.sound.sampled.spi.MixerProvider. Its one mixer,
 * "Stand-in sound", has capture lines that produce a 500 Hz tone of amplitude 8000 in real
 * time and playback lines that take what is written at once and count it: all bytes played,
 * and the loudest sample of the last write.
 */
public class StandInMixerProvider extends MixerProvider {
    public static final String NAME = "Stand-in sound";
    public static final AtomicLong played = new AtomicLong();
    public static volatile int lastPeak;

    private static final Mixer.Info info = new Mixer.Info(NAME, "icelink", "tone capture, counting playback", "1") { };
    private static final Mixer mixer = new StandInMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { info };
    }

    @Override
    public Mixer getMixer(Mixer.Info mixerInfo) {
        if (mixerInfo != null && mixerInfo != info) {
            throw new IllegalArgumentException("Not a stand-in mixer.");
        }
        return mixer;
    }

    /** What Mixer and the lines share: no controls, no listeners. */
    abstract static class BaseLine implements Line {
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls."); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    static class StandInMixer extends BaseLine implements Mixer {
        private static boolean isData(Line.Info lineInfo) {
            return lineInfo.getLineClass() == SourceDataLine.class || lineInfo.getLineClass() == TargetDataLine.class;
        }
        public Mixer.Info getMixerInfo() { return info; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { new Line.Info(SourceDataLine.class) }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] { new Line.Info(TargetDataLine.class) }; }
        public Line.Info[] getSourceLineInfo(Line.Info lineInfo) {
            return lineInfo.getLineClass().isAssignableFrom(SourceDataLine.class) ? getSourceLineInfo() : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info lineInfo) {
            return lineInfo.getLineClass().isAssignableFrom(TargetDataLine.class) ? getTargetLineInfo() : new Line.Info[0];
        }
        public boolean isLineSupported(Line.Info lineInfo) { return isData(lineInfo); }
        public Line getLine(Line.Info lineInfo) {
            if (!isData(lineInfo)) {
                throw new IllegalArgumentException("Only capture and playback lines.");
            }
            return new StandInLine(lineInfo.getLineClass() == TargetDataLine.class);
        }
        public int getMaxLines(Line.Info lineInfo) { return AudioSystem.NOT_SPECIFIED; }
        /**
         * Unlike a real Mixer, which lists its open lines, this returns none even while lines are
         * open.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization."); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
    }

    /** A capture line (the tone) or a playback line (the counter). */
    static class StandInLine extends BaseLine implements SourceDataLine, TargetDataLine {
        private final boolean capture;
        private AudioFormat format = new AudioFormat(48000, 16, 2, true, true);
        private volatile boolean open;
        private volatile boolean running;
        private long frames;
        private long startNanos;

        StandInLine(boolean capture) {
            this.capture = capture;
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            open = true;
        }
        public void open(AudioFormat format) { open(format, getBufferSize()); }
        public void open() { open(format); }
        public void close() { open = false; running = false; }
        public boolean isOpen() { return open; }
        public void start() { running = true; startNanos = System.nanoTime() - frames * 1000000000L / (long)format.getFrameRate(); }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public void drain() { }
        public void flush() { }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return (int)format.getFrameRate() / 10 * format.getFrameSize(); }
        public int available() { return getBufferSize(); }
        public int getFramePosition() { return (int)frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return frames * 1000000L / (long)format.getFrameRate(); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return new DataLine.Info(capture ? TargetDataLine.class : SourceDataLine.class, format); }

        /** Waits until the frames asked for would have been captured, then gives the tone. */
        public int read(byte[] b, int off, int len) {
            // A length that is not whole frames is rounded down here instead of being rejected
            // with IllegalArgumentException as Java Sound specifies.
            int count = len / format.getFrameSize();
            long due = startNanos + (frames + count) * 1000000000L / (long)format.getFrameRate();
            while (running && System.nanoTime() < due) {
                try {
                    Thread.sleep(Math.max(1, (due - System.nanoTime()) / 1000000));
                }
                catch (InterruptedException ex) {
                    return 0;
                }
            }
            if (!running) {
                return 0;
            }
            for (int i = 0; i < count; i++, frames++) {
                short sample = (short)Math.round(8000 * Math.sin(2 * Math.PI * 500 * frames / format.getFrameRate()));
                for (int c = 0; c < format.getChannels(); c++) {
                    int at = off + (i * format.getChannels() + c) * 2;
                    b[format.isBigEndian() ? at : at + 1] = (byte)(sample >> 8);
                    b[format.isBigEndian() ? at + 1 : at] = (byte)sample;
                }
            }
            return count * format.getFrameSize();
        }

        /** Takes the audio at once, counting it and its loudest sample. */
        public int write(byte[] b, int off, int len) {
            // Unlike a real SourceDataLine, write never blocks for buffer space, counts data even
            // on a line not opened or started, and accepts partial frames without throwing.
            int peak = 0;
            for (int at = off; at + 1 < off + len; at += 2) {
                int sample = format.isBigEndian() ? (short)((b[at] << 8) | (b[at + 1] & 0xFF)) : (short)((b[at + 1] << 8) | (b[at] & 0xFF));
                peak = Math.max(peak, Math.abs(sample));
            }
            frames += len / format.getFrameSize();
            lastPeak = peak;
            played.addAndGet(len);
            return len;
        }
    }
}
