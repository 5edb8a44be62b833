package io.selrera.poiclib;

import android.util.Log;

/**
 * Helpers for DebugLog: a logger named after a class, and hex dumps of byte arrays.
 */
public class Utils {

    public static class Logger {
        private final String tag;

        private Logger(String tag) {
            this.tag = tag;
        }

        public static Logger getLogger(Class<?> clazz) {
            return new Logger(clazz.getSimpleName());
        }

        public void debug(String message) {
            Log.d(tag, message);
        }
    }

    /**
     * Two lower-case hex digits per byte, without separators. A null array gives "null".
     */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
