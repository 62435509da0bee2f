package fm;

/**
 * Number parsing helpers.
 */
public class ParseAssistant {

    public static long parseLongValue(String value) {
        return Long.parseLong(value.trim());
    }

    public static boolean tryParseIntegerValue(String value, IntegerHolder result) {
        try {
            result.setValue(Integer.parseInt(value.trim()));
            return true;
        } catch (Exception ex) {
            result.setValue(0);
            return false;
        }
    }
}
