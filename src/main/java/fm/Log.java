package fm;

/**
 * Static log front. Lines go to the current provider, which a host may replace.
 */
public class Log {
    private static LogProvider provider = new LogProvider();

    public static LogProvider getProvider() {
        return provider;
    }

    public static void setProvider(LogProvider provider) {
        Log.provider = (provider == null) ? new LogProvider() : provider;
    }

    public static boolean getIsDebugEnabled() {
        return provider.isEnabled(LogLevel.Debug);
    }

    public static boolean getIsInfoEnabled() {
        return provider.isEnabled(LogLevel.Info);
    }

    public static boolean getIsWarnEnabled() {
        return provider.isEnabled(LogLevel.Warn);
    }

    public static boolean getIsErrorEnabled() {
        return provider.isEnabled(LogLevel.Error);
    }

    public static void debug(String message) {
        provider.log(LogLevel.Debug, message, null);
    }

    public static void debug(String message, Exception ex) {
        provider.log(LogLevel.Debug, message, ex);
    }

    public static void debugFormat(String format, Object... args) {
        provider.log(LogLevel.Debug, StringExtensions.format(format, args), null);
    }

    public static void info(String message) {
        provider.log(LogLevel.Info, message, null);
    }

    public static void infoFormat(String format, Object... args) {
        provider.log(LogLevel.Info, StringExtensions.format(format, args), null);
    }

    public static void warn(String message) {
        provider.log(LogLevel.Warn, message, null);
    }

    public static void warn(String message, Exception ex) {
        provider.log(LogLevel.Warn, message, ex);
    }

    public static void warnFormat(String format, Object... args) {
        provider.log(LogLevel.Warn, StringExtensions.format(format, args), null);
    }

    public static void error(String message) {
        provider.log(LogLevel.Error, message, null);
    }

    public static void error(String message, Exception ex) {
        provider.log(LogLevel.Error, message, ex);
    }

    public static void errorFormat(String format, Object... args) {
        provider.log(LogLevel.Error, StringExtensions.format(format, args), null);
    }

    public static void fatal(String message, Exception ex) {
        provider.log(LogLevel.Fatal, message, ex);
    }
}
