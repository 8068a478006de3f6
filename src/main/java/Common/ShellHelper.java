/*
 * Starts external commands and returns their combined output, logging it with the exit code. The
 * script helpers pass the script path to python3 or sh.
 */
package Common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Runs commands in the working folder, waits for them and logs what they printed. */
public final class ShellHelper {
    public static String RunPythonScript(String path) {
        return Run("python3", path);
    }

    public static String RunShScript(String path) {
        return Run("sh", path);
    }

    public static String Run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // All output is read to end of stream before waitFor, so a child that fills the pipe
            // cannot stall waiting for a reader; stderr is merged into the same stream.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            AtolaLogger.Write(String.join(" ", command) + " (exit " + process.waitFor() + ") " + output.trim());
            return output;
        } catch (IOException | InterruptedException ex) {
            // When starting or waiting fails, the error is logged and callers get an empty string,
            // the same as from a command that printed nothing.
            AtolaLogger.WriteError(ex);
            return "";
        }
    }
}
