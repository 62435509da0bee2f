package fm;

/**
 * Reads one field of a JSON object, given its key and its raw JSON value, into a value.
 */
public interface DeserializeCallback<T> {
    void invoke(T value, String name, String valueJson);
}
