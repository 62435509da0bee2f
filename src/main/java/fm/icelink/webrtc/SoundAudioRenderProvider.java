package fm.icelink.webrtc;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays audio on the system's default sound output, through Java Sound: a playback line
 * (SourceDataLine) of 16-bit big-endian PCM at the clock rate and channels of the buffers it
 * gets.
 */
public class SoundAudioRenderProvider extends AudioRenderProvider {
    private volatile SourceDataLine _line;

    @Override
    public void initialize(AudioRenderInitializeArgs renderArgs) throws Exception {
        AudioFormat format = new AudioFormat(renderArgs.getClockRate(), 16, renderArgs.getChannels(), true, true);
        // The line is opened with its default buffer size.
        SourceDataLine line = AudioSystem.getSourceDataLine(format);
        line.open(format);
        line.start();
        _line = line;
    }

    @Override
    public void render(AudioBuffer buffer) {
        // Read once, since destroy may clear the field between the check and the write.
        SourceDataLine line = _line;
        if (line != null) {
            // Blocks until the line's buffer has room, which paces the caller to playback speed.
            line.write(buffer.getData(), buffer.getIndex(), buffer.getLength());
        }
    }

    @Override
    public void destroy() {
        SourceDataLine line = _line;
        // Cleared before closing, so later render calls do nothing.
        _line = null;
        if (line != null) {
            line.stop();
            line.close();
        }
    }
}
