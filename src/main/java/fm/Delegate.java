/*
 * Builds multicast callbacks for SingleAction and DoubleAction. combine flattens both sides into a
 * new Multicast whose invoke calls each target in list order. remove flattens both sides and cuts
 * the last run of targets that matches the removed sequence. Neither changes its inputs: each
 * returns a new object or one of its arguments, and nested multicasts never form because
 * flattening copies targets.
 */
package fm;

import java.util.ArrayList;

/**
 * Multicast callbacks. Combining two callbacks gives one that calls both in order; removing takes
 * the last occurrence of a callback back out. Null on either side stands for no callback.
 */
public class Delegate {

    private static abstract class Multicast<A> {
        final ArrayList<A> targets = new ArrayList<A>();
    }

    private static class SingleMulticast<T> extends Multicast<SingleAction<T>> implements SingleAction<T> {
        public void invoke(T p) {
            for (SingleAction<T> target : targets) {
                target.invoke(p);
            }
        }
    }

    private static class DoubleMulticast<T1, T2> extends Multicast<DoubleAction<T1, T2>> implements DoubleAction<T1, T2> {
        public void invoke(T1 p1, T2 p2) {
            for (DoubleAction<T1, T2> target : targets) {
                target.invoke(p1, p2);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <A> void flatten(A action, ArrayList<A> into) {
        // Only one level is unpacked, because every Multicast is filled through flatten and so
        // already holds plain callbacks.
        if (action instanceof Multicast) {
            into.addAll(((Multicast<A>)action).targets);
        } else if (action != null) {
            into.add(action);
        }
    }

    private static <A> A combine(A a, A b, Multicast<A> result) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        flatten(a, result.targets);
        flatten(b, result.targets);
        @SuppressWarnings("unchecked")
        A combined = (A)result;
        return combined;
    }

    private static <A> A remove(A a, A b, Multicast<A> result) {
        if (a == null || b == null) {
            return a;
        }
        ArrayList<A> source = new ArrayList<A>();
        ArrayList<A> removed = new ArrayList<A>();
        flatten(a, source);
        flatten(b, removed);
        // Scans from the last possible start back to 0, comparing with equals. Removing x from [x,
        // y, x] drops the final x and gives [x, y]. If removed is longer than source, the loop
        // never runs and nothing is cut.
        for (int i = source.size() - removed.size(); i >= 0; i--) {
            if (source.subList(i, i + removed.size()).equals(removed)) {
                source.subList(i, i + removed.size()).clear();
                break;
            }
        }
        // Removing everything gives null, meaning no callback. A single survivor is returned bare
        // rather than wrapped.
        if (source.isEmpty()) {
            return null;
        }
        if (source.size() == 1) {
            return source.get(0);
        }
        result.targets.addAll(source);
        @SuppressWarnings("unchecked")
        A multicast = (A)result;
        return multicast;
    }

    public static <T> SingleAction<T> combine(SingleAction<T> a, SingleAction<T> b) {
        return combine(a, b, new SingleMulticast<T>());
    }

    public static <T> SingleAction<T> remove(SingleAction<T> a, SingleAction<T> b) {
        return remove(a, b, new SingleMulticast<T>());
    }

    public static <T1, T2> DoubleAction<T1, T2> combine(DoubleAction<T1, T2> a, DoubleAction<T1, T2> b) {
        return combine(a, b, new DoubleMulticast<T1, T2>());
    }

    public static <T1, T2> DoubleAction<T1, T2> remove(DoubleAction<T1, T2> a, DoubleAction<T1, T2> b) {
        return remove(a, b, new DoubleMulticast<T1, T2>());
    }
}
