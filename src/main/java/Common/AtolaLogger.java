/*
 * Formats every message as its level, a colon and the text, and prints it with println. Both
 * Throwable overloads print the exception's stack trace at ERROR level.
 */
package Common;

import java.io.PrintWriter;
import java.io.StringWriter;

/** One line on standard output for each message, with its level. */
public final class AtolaLogger {
    public static void Write(String message) {
        Print("DEBUG", message);
    }

    public static void Write(Throwable ex) {
        WriteError(ex);
    }

    public static void WriteInfo(String message) {
        Print("INFO", message);
    }

    public static void WriteWarning(String message) {
        Print("WARNING", message);
    }

    public static void WriteError(String message) {
        Print("ERROR", message);
    }

    public static void WriteError(Throwable ex) {
        StringWriter trace = new StringWriter();
        // The trace is captured into a string and trimmed of its trailing newline, so it prints as
        // one ERROR message spanning several lines.
        ex.printStackTrace(new PrintWriter(trace));
        Print("ERROR", trace.toString().trim());
    }

    public static void WriteCritical(String message) {
        Print("CRITICAL", message);
    }

    private static void Print(String level, String message) {
        System.out.println(level + ": " + message);
    }
}
