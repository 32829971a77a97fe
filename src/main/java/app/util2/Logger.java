/*
 * Static logging helpers that either write to logcat with an "ETU_LOG " prefix on both tag and
 * message, or add the caller's method name to the tag and pass the message to writeToFile. Two
 * public static flags, shared by the whole process, choose between these modes. Null messages are
 * always dropped.
 */
package app.util2;

import android.util.Log;

/**
 * Logging helpers that prefix messages with ETU_LOG.
 */

public class Logger {

    /**
     * Master switch: when false, every log method returns without output.
     */
    public static boolean enabled = true;
    /**
     * When true, messages go to logcat with the prefix. When false, the tag gets the caller's
     * method name and most levels also call writeToFile, whose body is empty.
     */
    public static boolean useLogcat = true;

    /**
     * Print error logs
     *
     * @param tag     log tag
     * @param message message to log
     */
    public static void logError(final String tag, final String message) {
        if (enabled) {
            if(message!=null) {
                if (useLogcat) {
                    Log.e("ETU_LOG " + tag, "ETU_LOG " + message);
                } else {
                    // Passes 3 so that getCallerMethodName reads stack element 4, counted from the
                    // top frame of the current thread's stack trace.
                    String line = getCallerMethodName(3);
                    Log.e(tag + line, message);
                    writeToFile(message);
                }
            }

        }
    }

    /**
     * Get caller method name
     *
     * @param stackNo stack number
     * @return caller method name
     */
    public static String getCallerMethodName(int stackNo) {
        try {
            final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            // With stackNo 3 this reads index 4. The leading space keeps the method name apart
            // from the tag it is appended to.
            final String line = ste[stackNo + 1].getMethodName();
            return " " + line;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Print information logs
     *
     * @param tag     log tag
     * @param message message to log
     */
    public static void logInfo(final String tag, final String message) {
        if (enabled) {
            if (message != null) {
                if (useLogcat) {
                    Log.i("ETU_LOG " + tag, "ETU_LOG " + message);
                } else {
                    // Unlike the other levels, plain info logging never calls writeToFile.
                    String line = getCallerMethodName(3);
                    Log.i(tag + line, message);
                }
            }
        }
    }

    /**
     * Print information logs, also passing the message to the file writer
     *
     * @param tag     log tag
     * @param message message to log
     */
    public static void logInfoWithFile(final String tag, final String message) {
        if (enabled) {
            if (message != null) {
                if (useLogcat) {
                    Log.i("ETU_LOG " + tag, "ETU_LOG " + message);
                } else {
                    String line = getCallerMethodName(3);
                    Log.i(tag + line, message);
                    writeToFile(message);
                }
            }
        }
    }

    /**
     * Print warning logs
     *
     * @param tag     log tag
     * @param message message to log
     */
    public static void logWarning(final String tag, final String message) {
        if (enabled) {
            if (message != null) {
                if (useLogcat) {
                    Log.w("ETU_LOG " + tag, "ETU_LOG " + message);
                } else {
                    String line = getCallerMethodName(3);
                    Log.w(tag + line, message);
                    writeToFile(message);
                }
            }
        }
    }

    /**
     * Print debug logs
     *
     * @param tag     log tag
     * @param message message to log
     */
    public static void logDebug(final String tag, final String message) {
        // Same behaviour as the other levels, with both checks joined in one condition.
        if (enabled && message != null) {
            if (useLogcat) {
                Log.d("ETU_LOG " + tag, "ETU_LOG " + message);
            } else {
                String line = getCallerMethodName(3);
                Log.d(tag + line, message);
                writeToFile(message);
            }
        }
    }

    // Writing log messages to a file currently does nothing.
    public static void writeToFile(String message) {
    }
}
