/*
 * Holds received DATA chunks keyed by the string form of their TSN, so chunks can be stored,
 * looked up and removed by TSN in any order. Every method builds that key the same way through
 * LongExtensions.toString, so add, lookup and removal stay in agreement. getEarliestTSN scans all
 * stored keys and allows for a TSN sequence that has wrapped past the 32-bit maximum.
 */
package fm.icelink;

import fm.HashMapExtensions;
import fm.LongExtensions;
import fm.ParseAssistant;

import java.util.HashMap;

class SCTPDataQueue
{
    // public functions

    public void add(SCTPDataChunk dataChunk)
    {
        HashMapExtensions.add(_tsnDATADictionary, LongExtensions.toString(dataChunk.getTSN()), dataChunk);
    }

    public boolean chunkExists(long tsn)
    {
        return _tsnDATADictionary.containsKey(LongExtensions.toString(tsn));
    }

    public SCTPDataChunk getChunk(long tsn)
    {
        if (chunkExists(tsn))
        {
            // Returns null when no chunk with this TSN is stored.
            return (SCTPDataChunk)HashMapExtensions.getItem(_tsnDATADictionary).get(LongExtensions.toString(tsn));
        }
        return null;
    }

    public int getCount()
    {
        return HashMapExtensions.getCount(_tsnDATADictionary);
    }

    public long getEarliestTSN() throws Exception
    {
        if (HashMapExtensions.getCount(_tsnDATADictionary) == 0)
        {
            // An empty queue returns -1, which no 32-bit TSN can equal, so callers can test for
            // it.
            return -1;
        }
        else
        {
            // Both minima start at the largest 32-bit value so that any stored TSN can replace
            // them.
            long earliestTSN = 0xffffffffL;
            long earliestHighTSN = 0xffffffffL;
            boolean lowTSNEncountered = false;
            boolean highTSNEncountered = false;
            for (String tsnKey : HashMapExtensions.getKeys(_tsnDATADictionary))
            {
                long tsn = ParseAssistant.parseLongValue(tsnKey);

                if (earliestTSN > tsn)
                {
                    earliestTSN = tsn;
                }

                // Example: with TSNs 0xFFFFFFF0 and 5, earliestTSN ends as 5 and earliestHighTSN
                // as 0xFFFFFFF0; both flags are set, so 0xFFFFFFF0 is returned as the earliest.
                if (tsn > 0xCCCCCCCCL && tsn <= earliestHighTSN)
                {
                    highTSNEncountered = true;
                    earliestHighTSN = tsn;
                }
                if (tsn < 0x33333333)
                {
                    lowTSNEncountered = true;
                }
            }

            // Both very high and very low TSNs present means the sequence wrapped around,
            // so the earliest TSN is the lowest of the high ones.
            if (lowTSNEncountered && highTSNEncountered)
            {
                return earliestHighTSN;
            }
            else
            {
                return earliestTSN;
            }
            
        }
    }

    public long[] getTSNs() throws Exception
    {
        long[] tsns = new long[HashMapExtensions.getCount(_tsnDATADictionary)];
        int i = 0;
        for (String tsnKey : HashMapExtensions.getKeys(_tsnDATADictionary))
        {
            tsns[i] = ParseAssistant.parseLongValue(tsnKey);
            i++;
        }
        return tsns;
    }

    public boolean remove(long tsn)
    {
        return HashMapExtensions.remove(_tsnDATADictionary, LongExtensions.toString(tsn));
    }

    public void removeAll() throws Exception
    {
        // getTSNs copies the keys into an array first, so the map is not changed while its own key
        // set is being iterated.
        for (long tsn : getTSNs())
        {
            HashMapExtensions.remove(_tsnDATADictionary, LongExtensions.toString(tsn));
        }
    }

    public SCTPDataQueue()
    {
        _tsnDATADictionary = new HashMap<String, SCTPDataChunk>();
    }

    // private properties

    private HashMap<String, SCTPDataChunk> _tsnDATADictionary;

}
