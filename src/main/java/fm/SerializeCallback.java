package fm;

import java.util.HashMap;

/**
 * Writes the fields of a value into a JSON object, as key to raw JSON value.
 */
public interface SerializeCallback<T> {
    void invoke(T value, HashMap<String, String> jsonObject);
}
