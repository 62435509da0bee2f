package fm.icelink;

import java.util.ArrayList;

/**
 * The pairs of one component that a check proved to work (RFC 5245, 7.1.3.2.2), in the order
 * they were found.
 */
class ICEValidList {

    private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();
    /**
     * Guards _candidatePairs. Readers copy the list under it and then iterate without holding it.
     */
    private Object _lock = new Object();

    /**
     * The same pair object is listed once. Equal but distinct objects are both kept, since the
     * caller goes on to flag the object it passed.
     */
    public void addCandidatePair(ICECandidatePair candidatePair) {
        synchronized (_lock) {
            for (ICECandidatePair pair : _candidatePairs) {
                if (pair == candidatePair) {
                    return;
                }
            }
            _candidatePairs.add(candidatePair);
        }
    }

    /**
     * A snapshot in the order found.
     */
    public ICECandidatePair[] getCandidatePairs() {
        synchronized (_lock) {
            // A copy, so callers can iterate while other threads keep adding pairs.
            return _candidatePairs.toArray(new ICECandidatePair[0]);
        }
    }

    /**
     * Whether any valid pair is nominated.
     */
    public boolean getHasNominated() {
        // Works on a snapshot, so no lock is held while getNominated runs. A pair added during the
        // loop is not seen.
        for (ICECandidatePair pair : getCandidatePairs()) {
            if (pair.getNominated()) {
                return true;
            }
        }
        return false;
    }

}
