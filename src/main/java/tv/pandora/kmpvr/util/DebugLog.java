package tv.pandora.kmpvr.util;

// Logging is disabled: every method is a no-op
public class DebugLog {

    /**
     * Logging is compiled out here: every call, including string building at call sites, still
     * costs the concatenation.
     */
    public static void logDebug(final String tag, final String text) {
    }

    public static void logInfo(final String tag, final String text) {
    }

    public static void logError(final String tag, final String text) {
    }
}
