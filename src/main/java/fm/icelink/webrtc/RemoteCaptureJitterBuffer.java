package fm.icelink.webrtc;

import fm.DateExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.icelink.RTPPacket;

import java.util.ArrayList;

/**
 * Puts received RTP packets of one payload type back in sequence order. A packet is released as
 * soon as every packet before it has been; at a gap the buffer waits for the missing packets
 * until the oldest held packet has waited the target length, or the held packets span the
 * maximum length of media, and then skips the gap.
 */
class RemoteCaptureJitterBuffer {
    private String _kind;
    private int _clockRate;
    private int _length;
    private int _maxLength;
    /** The sequence number to release next, or -1 before the first packet. */
    private int _nextSequenceNumber = -1;
    /** Held packets, in sequence order. */
    private ArrayList<RTPPacket> _packets = new ArrayList<RTPPacket>();
    /**
     * Parallel to _packets: index i holds packet i's arrival time, so both lists are inserted and
     * removed together.
     */
    private ArrayList<Long> _arrivalTicks = new ArrayList<Long>();

    /**
     * @param kind What the packets carry ("audio", "video"), for the log.
     * @param clockRate The RTP clock rate of the packets.
     * @param length The longest a packet waits for a missing one, in milliseconds.
     * @param maxLength The most media held while waiting, in milliseconds.
     */
    public RemoteCaptureJitterBuffer(String kind, int clockRate, int length, int maxLength) {
        _kind = kind;
        _clockRate = clockRate;
        _length = length;
        _maxLength = maxLength;
    }

    /**
     * Holds a packet. Returns false, dropping it, when it is late (a packet after it was already
     * released) or already held.
     */
    public synchronized boolean push(RTPPacket packet) {
        int sequenceNumber = packet.getSequenceNumber();
        // The delta handles wraparound, so 65535 counts as before 0 and is dropped once 0 is
        // expected.
        if (_nextSequenceNumber != -1 && RTPPacket.getSequenceNumberDelta(sequenceNumber, _nextSequenceNumber) < 0) {
            return false;
        }
        // The scan runs from the end because packets mostly arrive in order, so the insert point
        // is usually found at once.
        int i = _packets.size();
        while (i > 0) {
            int delta = RTPPacket.getSequenceNumberDelta(sequenceNumber, _packets.get(i - 1).getSequenceNumber());
            if (delta == 0) {
                return false;
            }
            if (delta > 0) {
                break;
            }
            i--;
        }
        _packets.add(i, packet);
        _arrivalTicks.add(i, DateExtensions.getTicks(DateExtensions.getUtcNow()));
        return true;
    }

    /**
     * Takes the packets that are due, in sequence order; empty when none is.
     */
    public synchronized RTPPacket[] pull() {
        ArrayList<RTPPacket> due = new ArrayList<RTPPacket>();
        long now = DateExtensions.getTicks(DateExtensions.getUtcNow());
        while (_packets.size() > 0) {
            RTPPacket head = _packets.get(0);
            // The very first packet is released at once and sets the sequence.
            if (_nextSequenceNumber == -1 || head.getSequenceNumber() == _nextSequenceNumber) {
                due.add(_packets.remove(0));
                _arrivalTicks.remove(0);
                // The mask wraps 65535 to 0.
                _nextSequenceNumber = (head.getSequenceNumber() + 1) & 0xFFFF;
                continue;
            }
            // A packet inserted ahead of others can have arrived later than them, so the oldest
            // arrival is searched for instead of taken from the head.
            long oldest = now;
            for (long ticks : _arrivalTicks) {
                oldest = Math.min(oldest, ticks);
            }
            // RTP timestamps are unsigned 32-bit; the mask keeps the span positive across
            // wraparound.
            long span = (_packets.get(_packets.size() - 1).getTimestamp() - head.getTimestamp()) & 0xFFFFFFFFL;
            // Both limits are compared without division. With a 100 ms length, the wait is 1000000
            // ticks. With a 200 ms maximum at 90000 Hz, span*1000 must stay under 18000000, which
            // is 18000 timestamp units.
            if (now - oldest < _length * 10000L && span * 1000 < (long)_maxLength * _clockRate) {
                break;
            }
            Log.debugFormat("Skipping {0} lost {1} packets.", IntegerExtensions.toString(RTPPacket.getSequenceNumberDelta(head.getSequenceNumber(), _nextSequenceNumber)), _kind);
            // Jumping to the head makes the next pass release it and whatever follows in sequence.
            _nextSequenceNumber = head.getSequenceNumber();
        }
        return due.toArray(new RTPPacket[0]);
    }
}
