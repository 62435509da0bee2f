package fm;

import java.util.HashMap;

/**
 * Integers by string key.
 */
public class IntegerMap extends HashMap<String, Integer> {
    private static final long serialVersionUID = 1L;
}
