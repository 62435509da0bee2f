package fm;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the log lines at or above its level. Each line goes to the callback when one is set,
 * else to standard error.
 */
public class LogProvider {
    private LogLevel level = LogLevel.Warn;
    private SingleAction<String> callback;

    /**
     * A null level logs nothing.
     */
    public void setLevel(LogLevel level) {
        this.level = (level == null) ? LogLevel.None : level;
    }

    public SingleAction<String> getCallback() {
        return callback;
    }

    public void setCallback(SingleAction<String> callback) {
        this.callback = callback;
    }

    public boolean isEnabled(LogLevel level) {
        return level.getAssignedValue() >= this.level.getAssignedValue();
    }

    void log(LogLevel level, String message, Exception ex) {
        if (!isEnabled(level)) {
            return;
        }
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level.toString().toUpperCase() + " " + message;
        if (ex != null) {
            text = text + " " + ex.toString();
        }
        SingleAction<String> callback = this.callback;
        if (callback == null) {
            System.err.println(text);
        } else {
            callback.invoke(text);
        }
    }
}
