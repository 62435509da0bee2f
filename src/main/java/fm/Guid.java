package fm;

import java.util.UUID;

/**
 * Globally unique identifiers.
 */
public class Guid {

    public static UUID newGuid() {
        return UUID.randomUUID();
    }
}
