package fm;

import java.util.HashMap;

/**
 * Base of objects that carry extra values for their callers, keyed by name.
 */
public class Dynamic {
    private HashMap<String, Object> dynamicProperties = new HashMap<String, Object>();

    public HashMap<String, Object> getDynamicProperties() {
        return dynamicProperties;
    }

    public void setDynamicProperties(HashMap<String, Object> dynamicProperties) {
        this.dynamicProperties = (dynamicProperties == null) ? new HashMap<String, Object>() : dynamicProperties;
    }

    public Object getDynamicValue(String key) {
        return dynamicProperties.get(key);
    }

    public void setDynamicValue(String key, Object value) {
        dynamicProperties.put(key, value);
    }

    public boolean unsetDynamicValue(String key) {
        return dynamicProperties.remove(key) != null;
    }
}
