package fm.icelink.webrtc.applet;

import fm.Guid;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the objects a page works with, by the ids the page knows them by. Every manager shares
 * one reverse map, so the id of any object held anywhere can be found from the object (a
 * receive callback names its link this way).
 */
abstract class BaseManager<T> {
    /**
     * Keyed by reference, so distinct objects that are equal keep their own ids; synchronized
     * because every manager shares it.
     */
    private static final Map<Object, String> ids = Collections.synchronizedMap(new IdentityHashMap<Object, String>());
    private final Map<String, T> items = new ConcurrentHashMap<String, T>();

    /**
     * Holds the object under a new id and returns the id.
     */
    public String put(T item) {
        // A new id on every call, so the same object put twice gets two ids and getId returns the
        // later one.
        return put(item, Guid.newGuid().toString());
    }

    /**
     * Holds the object under the given id (replacing what the id held) and returns the id. A null
     * object or id throws.
     */
    public String put(T item, String id) {
        items.put(id, item);
        ids.put(item, id);
        return id;
    }

    /**
     * Gets the object held under the id; null for an unknown or null id.
     */
    public T get(String id) {
        // Null is checked first because ConcurrentHashMap throws on a null key.
        return id == null ? null : items.get(id);
    }

    /**
     * Lets go of the object held under the id and returns it; null for an unknown or null id.
     */
    public T remove(String id) {
        // Null is checked first here too, for the same reason.
        T item = id == null ? null : items.remove(id);
        if (item != null) {
            // The reverse entry goes too, so getId returns null for the object afterwards.
            ids.remove(item);
        }
        return item;
    }

    /**
     * Gets the id an object is held under, in any manager; null if none holds it.
     */
    public static String getId(Object item) {
        return item == null ? null : ids.get(item);
    }
}
