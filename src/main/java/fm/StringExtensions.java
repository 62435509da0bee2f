/*
 * Static string helpers: concatenation that skips nulls, formatting with numbered placeholders,
 * splitting on a set of separator characters, and thin wrappers over String methods. No state is
 * kept, so each method works only on its arguments.
 */
package fm;

/**
 * String helpers.
 */
public class StringExtensions {
    public static final String empty = "";

    public static String concat(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            // Nulls are skipped, so concat(null, "a") gives "a" rather than "nulla".
            if (value != null) {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces each {n} placeholder with the string form of the nth argument.
     */
    public static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < format.length()) {
            char c = format.charAt(i);
            // close stays -1 unless c opens a brace, so the test below then fails and c is copied
            // as is.
            int close = (c == '{') ? format.indexOf('}', i) : -1;
            // Only digits between braces form a placeholder. "{}", "{x}" and a brace with no
            // closing one are copied literally, so format("{0}+{1}", 2, 3) gives "2+3" while "{a}"
            // stays "{a}".
            if (close > i + 1 && format.substring(i + 1, close).matches("\\d+")) {
                int index = Integer.parseInt(format.substring(i + 1, close));
                if (index >= args.length) {
                    throw new IllegalArgumentException("Index " + index + " is outside the argument list.");
                }
                // String.valueOf writes a null argument as "null".
                sb.append(String.valueOf(args[index]));
                i = close + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    public static int getLength(String value) {
        return value.length();
    }

    public static int indexOf(String value, String search) {
        return value.indexOf(search);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String join(String separator, String[] values) {
        return String.join(separator, values);
    }

    /**
     * Splits at each of the separators, keeping empty parts.
     */
    public static String[] split(String value, char[] separators) {
        java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            // Any one of the separator characters ends a part.
            if (new String(separators).indexOf(value.charAt(i)) >= 0) {
                parts.add(value.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last separator is always added, so "a,,b" split on ',' gives "a", ""
        // and "b", and "" gives one empty part.
        parts.add(value.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * The length characters from startIndex on.
     */
    public static String substring(String value, int startIndex, int length) {
        // length counts from startIndex: substring("hello", 1, 3) gives "ell".
        return value.substring(startIndex, startIndex + length);
    }

    public static String toLower(String value) {
        return value.toLowerCase();
    }

    public static String toUpper(String value) {
        return value.toUpperCase();
    }
}
