package fm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map helpers.
 */
public class HashMapExtensions {

    public static <K, V> void add(HashMap<K, V> map, K key, V value) {
        if (map.containsKey(key)) {
            throw new IllegalArgumentException("An item with the same key has already been added.");
        }
        map.put(key, value);
    }

    public static <K, V> int getCount(HashMap<K, V> map) {
        return map.size();
    }

    /**
     * The map itself, for indexing with get and put.
     */
    public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map) {
        return map;
    }

    /**
     * A copy of the keys, so the map may change while the caller walks them.
     */
    public static <K, V> ArrayList<K> getKeys(HashMap<K, V> map) {
        return new ArrayList<K>(map.keySet());
    }

    /**
     * A copy of the values, so the map may change while the caller walks them.
     */
    public static <K, V> ArrayList<V> getValues(HashMap<K, V> map) {
        return new ArrayList<V>(map.values());
    }

    public static <K, V> boolean remove(HashMap<K, V> map, K key) {
        if (!map.containsKey(key)) {
            return false;
        }
        map.remove(key);
        return true;
    }

    public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> value) {
        if (!map.containsKey(key)) {
            value.setValue(null);
            return false;
        }
        value.setValue(map.get(key));
        return true;
    }
}
