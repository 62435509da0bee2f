package fm.icelink.webrtc;

import fm.Log;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import java.util.ArrayList;

/**
 * Audio from a sound device, through Java Sound: a capture line (TargetDataLine) read in 20 ms
 * frames of 16-bit big-endian PCM at the desired clock rate and channels. Device numbers index
 * the mixers that have a capture line; with none asked for, the system's default capture line
 * is used.
 */
public class SoundAudioCaptureProvider extends AudioCaptureProvider {
    /** The only clock rate Safari's Java plug-in captures at. */
    private static final int _safariClockRate = 44100;

    private boolean _isSafari;
    private TargetDataLine _line;
    private volatile Thread _thread;

    /**
     * Sets whether the page runs in Safari, whose Java plug-in captures only at 44.1 kHz: the
     * line is then opened at 44.1 kHz and the audio resampled to the desired clock rate.
     */
    public void setIsSafari(boolean value) {
        _isSafari = value;
    }

    private static Mixer.Info[] getMixers() {
        ArrayList<Mixer.Info> mixers = new ArrayList<Mixer.Info>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            // Only mixers with at least one capture line are kept, so device numbers index this
            // filtered list in getMixerInfo order, not all mixers.
            if (AudioSystem.getMixer(info).getTargetLineInfo(new Line.Info(TargetDataLine.class)).length > 0) {
                mixers.add(info);
            }
        }
        return mixers.toArray(new Mixer.Info[0]);
    }

    @Override
    public String[] getDeviceNames() {
        Mixer.Info[] mixers = getMixers();
        String[] names = new String[mixers.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = mixers[i].getName();
        }
        return names;
    }

    @Override
    public String getLabel() {
        return "Sound Audio Capture";
    }

    @Override
    public void initialize(AudioCaptureInitializeArgs captureArgs) {
    }

    /**
     * Opens and starts the line; false when the desired device does not exist.
     */
    @Override
    public boolean start() throws Exception {
        // In Safari the line always opens at 44.1 kHz, whatever rate is desired.
        int clockRate = _isSafari ? _safariClockRate : getDesiredClockRate();
        int channels = getDesiredChannels();
        AudioFormat format = new AudioFormat(clockRate, 16, channels, true, true);
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
        TargetDataLine line;
        if (getDesiredDeviceNumber().getHasValue()) {
            int deviceNumber = getDesiredDeviceNumber().getValue();
            Mixer.Info[] mixers = getMixers();
            if (deviceNumber < 0 || deviceNumber >= mixers.length) {
                return false;
            }
            line = (TargetDataLine)AudioSystem.getMixer(mixers[deviceNumber]).getLine(info);
            // Set only when a device was asked for; the default line leaves the device number as
            // it was.
            setDeviceNumber(deviceNumber);
        }
        else {
            line = (TargetDataLine)AudioSystem.getLine(info);
        }
        // Bytes in 20 ms: clockRate / 50 samples per channel, times channels, times 2 bytes each;
        // 48000 Hz stereo gives 960 * 2 * 2 = 3840.
        int frameLength = clockRate / 50 * channels * 2;
        // The line buffers five frames, 100 ms.
        line.open(format, frameLength * 5);
        line.start();
        // Null when the line runs at the desired rate, so audio passes through unresampled.
        Resampler resampler = clockRate == getDesiredClockRate() ? null : new Resampler(clockRate, getDesiredClockRate());
        _line = line;
        final SoundAudioCaptureProvider provider = this;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                provider.run(line, frameLength, resampler, channels);
            }
        }, "SoundAudioCapture");
        // A daemon thread, so a capture left running does not keep the JVM alive.
        thread.setDaemon(true);
        _thread = thread;
        thread.start();
        return true;
    }

    private void run(TargetDataLine line, int frameLength, Resampler resampler, int channels) {
        // Runs while this thread is the current one; stop, or a later start, replaces _thread and
        // ends this loop.
        while (_thread == Thread.currentThread()) {
            // A fresh array each frame, so a buffer already raised is never overwritten by the
            // next read.
            byte[] data = new byte[frameLength];
            int length = line.read(data, 0, data.length);
            // Checked again after the blocking read: a read ended by close returns short, and no
            // frame is raised once stop has run.
            if (length <= 0 || _thread != Thread.currentThread()) {
                return;
            }
            try {
                AudioBuffer buffer = new AudioBuffer(data, 0, length);
                Resampler.resampleAndConvert(buffer, resampler, channels, channels);
                raiseFrame(buffer);
            }
            catch (Exception ex) {
                // A failed frame is logged and capture goes on with the next one.
                Log.error("Could not capture audio.", ex);
            }
        }
    }

    /**
     * Stops and closes the line, which ends the read the capture thread waits in.
     */
    @Override
    public void stop() throws Exception {
        Thread thread = _thread;
        TargetDataLine line = _line;
        // Cleared before the line closes, so the thread sees it is no longer current when its read
        // returns.
        _thread = null;
        _line = null;
        if (line != null) {
            line.stop();
            line.close();
        }
        // Not joined from the capture thread itself, which would wait on itself forever.
        if (thread != null && thread != Thread.currentThread()) {
            thread.join();
        }
    }

    @Override
    public void destroy() throws Exception {
        stop();
    }
}
