package fm.icelink.webrtc;

import java.util.LinkedList;

/**
 * One input of an audio mixer: frames written in the source's clock rate and channels are
 * converted to the mixer's and queued until the mixer reads them.
 */
class AudioMixerSource {
    private int _inputChannels;
    private int _outputChannels;
    private Resampler _resampler;
    private LinkedList<byte[]> _frames = new LinkedList<byte[]>();

    public AudioMixerSource(int inputClockRate, int inputChannels, int outputClockRate, int outputChannels) throws Exception {
        _inputChannels = inputChannels;
        _outputChannels = outputChannels;
        // The resampler is left null when the rates match, and null is then passed to the
        // conversion.
        if (inputClockRate != outputClockRate) {
            _resampler = new Resampler(inputClockRate, outputClockRate);
        }
    }

    /**
     * Converts a copy of the frame and queues it. Returns false if it could not be converted.
     */
    public boolean write(AudioBuffer frame) {
        // The slice is copied so that converting it never changes the caller's array, which other
        // readers may still use.
        byte[] data = new byte[frame.getLength()];
        System.arraycopy(frame.getData(), frame.getIndex(), data, 0, frame.getLength());
        AudioBuffer copy = new AudioBuffer(data);
        // Writes are serialized so the one resampler converts frames in the order they are queued.
        synchronized (_frames) {
            if (!Resampler.resampleAndConvert(copy, _resampler, _inputChannels, _outputChannels)) {
                // On failure nothing is queued.
                return false;
            }
            // The copy starts at index 0 and conversion leaves it there, so its array is the frame.
            _frames.add(copy.getData());
        }
        return true;
    }

    /** Takes the oldest queued frame, or null when none is queued. */
    public byte[] read() {
        synchronized (_frames) {
            // LinkedList.poll returns null on an empty queue.
            return _frames.poll();
        }
    }
}
