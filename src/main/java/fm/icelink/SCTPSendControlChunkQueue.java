package fm.icelink;

import java.util.ArrayDeque;

/**
 * The control chunks waiting to be sent, first in first out.
 */
class SCTPSendControlChunkQueue {

    private ArrayDeque<SCTPControlChunk> _chunks = new ArrayDeque<SCTPControlChunk>();

    public void enqueue(SCTPControlChunk chunk) {
        // ArrayDeque refuses null, so enqueueing a null chunk throws.
        _chunks.add(chunk);
    }

    /**
     * Returns null when the queue is empty.
     */
    public SCTPControlChunk dequeue() {
        return _chunks.poll();
    }

    public int getCount() {
        return _chunks.size();
    }
}
