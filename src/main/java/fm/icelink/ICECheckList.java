package fm.icelink;

import fm.DoubleFunction;

import java.util.ArrayList;

/**
 * The candidate pairs of one component, kept sorted by pair priority, highest first, so the first
 * waiting pair is the one to check next (RFC 5245, 5.7.2). Pairs come from several threads.
 */
class ICECheckList {

    /**
     * Only touched under _lock; readers get copies from getCandidatePairs.
     */
    private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();
    private Object _lock = new Object();

    /**
     * Higher priority sorts first.
     */
    private static DoubleFunction<ICECandidatePair, ICECandidatePair, CompareResult> _comparer = new DoubleFunction<ICECandidatePair, ICECandidatePair, CompareResult>() {
        public CompareResult invoke(ICECandidatePair pair1, ICECandidatePair pair2) {
            if (pair1.getPriority() > pair2.getPriority()) {
                return CompareResult.Negative;
            }
            if (pair1.getPriority() < pair2.getPriority()) {
                return CompareResult.Positive;
            }
            return CompareResult.Zero;
        }
    };

    private volatile ICECheckListState _state = ICECheckListState.Running;

    /**
     * A running list whose pairs have all failed reports Failed (RFC 5245, 7.1.3.3): no check can
     * give the component a valid pair any more.
     */
    public ICECheckListState getState() {
        ICECheckListState state = _state;
        if (state == ICECheckListState.Running) {
            ICECandidatePair[] pairs = getCandidatePairs();
            // An empty list stays Running: having no pairs yet is not the same as all of them
            // failing.
            if (pairs.length == 0) {
                return state;
            }
            for (ICECandidatePair pair : pairs) {
                if (pair.getState() != ICECandidatePairState.Failed) {
                    return state;
                }
            }
            // Failed is only computed here; _state itself stays Running.
            return ICECheckListState.Failed;
        }
        return state;
    }

    public void setState(ICECheckListState value) {
        _state = value;
    }

    /**
     * A pair equal to one already listed (same local and remote addresses) is left out, since
     * both sides of a pairing can offer the same pair at once.
     */
    public void addCandidatePair(ICECandidatePair candidatePair) {
        synchronized (_lock) {
            if (_candidatePairs.contains(candidatePair)) {
                return;
            }
            _candidatePairs.add(candidatePair);
            // The whole list is re-sorted on every add, so priority order holds whatever order the
            // pairs arrive in.
            Sort.quickSort(_candidatePairs, _comparer);
        }
    }

    /**
     * A snapshot in priority order.
     */
    public ICECandidatePair[] getCandidatePairs() {
        synchronized (_lock) {
            // A copy, so callers can iterate without the lock while other threads add pairs.
            return _candidatePairs.toArray(new ICECandidatePair[0]);
        }
    }

    /**
     * The listed pair equal to the given one, or null.
     */
    public ICECandidatePair findMatchingCandidatePair(ICECandidatePair candidatePair) {
        // Returns the listed instance, so state set on it is seen through the list.
        for (ICECandidatePair pair : getCandidatePairs()) {
            if (pair.equals(candidatePair)) {
                return pair;
            }
        }
        return null;
    }

    /**
     * The local candidate of a listed pair at this address, or null.
     */
    public ICECandidate findMatchingLocalCandidate(String ipAddress, int port) {
        TransportAddress address = new TransportAddress(ipAddress, port);
        for (ICECandidatePair pair : getCandidatePairs()) {
            if (address.equals(pair.getLocalCandidate())) {
                return pair.getLocalCandidate();
            }
        }
        return null;
    }

    /**
     * The remote candidate of a listed pair at this address, or null.
     */
    public ICECandidate findMatchingRemoteCandidate(String ipAddress, int port) {
        TransportAddress address = new TransportAddress(ipAddress, port);
        for (ICECandidatePair pair : getCandidatePairs()) {
            if (address.equals(pair.getRemoteCandidate())) {
                return pair.getRemoteCandidate();
            }
        }
        return null;
    }

}
