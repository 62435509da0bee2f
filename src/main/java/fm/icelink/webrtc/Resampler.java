package fm.icelink.webrtc;

/**
 * Converts 16-bit PCM audio from one clock rate to another by linear interpolation. It keeps the
 * last input sample and the position between calls, so consecutive frames join without a seam.
 */
public class Resampler {
    /** Input frames per output frame. */
    private double _step;
    /** Where the next output frame falls, in input frames from the start of the next input. */
    private double _position;
    /** The last input frame of the previous call, one sample per channel, or null. */
    private short[] _last;

    public Resampler(int inputClockRate, int outputClockRate) throws Exception {
        if (inputClockRate <= 0 || outputClockRate <= 0) {
            throw new Exception("Clock rates must be positive.");
        }
        // For example, 48000 to 8000 gives a step of 6: every sixth input frame lands on an output
        // frame.
        _step = (double)inputClockRate / outputClockRate;
    }

    /**
     * Converts the buffer's channels, then its clock rate when a resampler is given, in place: the
     * buffer ends up over new data from index 0. Channels are mixed down to mono by averaging,
     * and otherwise each output channel takes the input channel at the same position, wrapping
     * (mono to stereo copies the channel). Returns false for a channel count below 1.
     */
    public static boolean resampleAndConvert(AudioBuffer buffer, Resampler resampler, int inputChannels, int outputChannels) {
        if (inputChannels < 1 || outputChannels < 1) {
            return false;
        }
        if (inputChannels != outputChannels) {
            // Integer division drops a trailing partial frame.
            int frames = buffer.getLength() / (2 * inputChannels);
            byte[] data = new byte[frames * outputChannels * 2];
            for (int f = 0; f < frames; f++) {
                int from = buffer.getIndex() + f * inputChannels * 2;
                for (int c = 0; c < outputChannels; c++) {
                    int sample;
                    if (outputChannels == 1) {
                        sample = 0;
                        for (int i = 0; i < inputChannels; i++) {
                            sample += SoundUtility.readPcmShort(buffer.getData(), from + i * 2);
                        }
                        // The sum is an int, so several full-scale shorts cannot overflow. The
                        // division truncates toward zero.
                        sample /= inputChannels;
                    }
                    else {
                        // The channel index wraps, so stereo to four channels gives L R L R.
                        sample = SoundUtility.readPcmShort(buffer.getData(), from + (c % inputChannels) * 2);
                    }
                    SoundUtility.writePcmShort((short)sample, data, (f * outputChannels + c) * 2);
                }
            }
            // A new array is built, so the caller's original data array is never written.
            buffer.setData(data);
            buffer.setIndex(0);
            buffer.setLength(data.length);
        }
        if (resampler != null) {
            // This runs on the converted data, so it uses the output channel count.
            byte[] data = resampler.resample(buffer.getData(), buffer.getIndex(), buffer.getLength(), outputChannels);
            buffer.setData(data);
            buffer.setIndex(0);
            buffer.setLength(data.length);
        }
        return true;
    }

    /**
     * Resamples length bytes of interleaved audio from index. Example: 480 frames at 48000 Hz
     * give 80 frames at 8000 Hz.
     */
    byte[] resample(byte[] data, int index, int length, int channels) {
        int frames = length / (2 * channels);
        if (_last == null || _last.length != channels) {
            // A channel count change discards the saved frame, since its samples no longer line
            // up.
            _last = null;
        }
        // Counts the output positions from _position up to the last input frame. For example, 480
        // frames from position 0 at step 6 give floor(479/6)+1 = 80.
        int count = frames == 0 || _position > frames - 1 ? 0 : (int)Math.floor((frames - 1 - _position) / _step) + 1;
        byte[] output = new byte[count * channels * 2];
        for (int k = 0; k < count; k++) {
            double position = _position + k * _step;
            int i = (int)Math.floor(position);
            double fraction = position - i;
            for (int c = 0; c < channels; c++) {
                // _position stays above -1, so i is never below -1. At -1 the point lies between
                // the previous call's last frame and this call's first, and it uses the saved
                // frame, or the first frame on the very first call.
                int s0 = i < 0 ? (_last == null ? sample(data, index, 0, c, channels) : _last[c]) : sample(data, index, i, c, channels);
                // Past the last frame the value holds at s0 instead of reading beyond the input.
                int s1 = i + 1 < frames ? sample(data, index, i + 1, c, channels) : s0;
                SoundUtility.writePcmShort((short)Math.round(s0 + (s1 - s0) * fraction), output, (k * channels + c) * 2);
            }
        }
        // Carries the phase into the next call. For example, 0 + 80*6 - 480 = 0; with 481 frames,
        // 81 outputs leave 486 - 481 = 5.
        _position += count * _step - frames;
        // An empty input keeps the previously saved frame.
        if (frames > 0) {
            _last = new short[channels];
            for (int c = 0; c < channels; c++) {
                _last[c] = sample(data, index, frames - 1, c, channels);
            }
        }
        return output;
    }

    private static short sample(byte[] data, int index, int frame, int channel, int channels) {
        return SoundUtility.readPcmShort(data, index + (frame * channels + channel) * 2);
    }
}
