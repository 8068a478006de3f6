/*
 * Static helpers for the unit's system: finding the boot disk, switching the root filesystem
 * between read-write and read-only, unpacking a firmware zip into the working folder and reading
 * small text files. UnzipAndCopyFirmware brackets its writes with RemountRootRW and RemountRootRO,
 * so root is read-only again after every extraction, even a failed one.
 */
package Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Helper {
    /** The boot device's name under /dev: DS_BOOT_DEVICE, else the disk that holds /. */
    public static String FindBootDevice() {
        String device = System.getenv("DS_BOOT_DEVICE");
        if (device != null)
            return device;
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
                String[] fields = line.split(" ");
                // The second field of a /proc/mounts line is the mount point and the first the
                // device; the regex drops a trailing partition number and a "p" after a digit, so
                // /dev/sda1 gives "sda" and /dev/mmcblk0p2 gives "mmcblk0".
                if (fields[1].equals("/") && fields[0].startsWith("/dev/"))
                    return fields[0].substring("/dev/".length()).replaceAll("((?<=\\d)p)?\\d+$", "");
            }
        } catch (IOException ex) {
            AtolaLogger.WriteError(ex);
        }
        // Reached when no line mounts / from /dev or the file could not be read.
        return "";
    }

    public static void RemountRootRW() {
        ShellHelper.Run("mount", "-o", "remount,rw", "/");
    }

    public static void RemountRootRO() {
        ShellHelper.Run("mount", "-o", "remount,ro", "/");
    }

    /** Extracts the firmware zip into the working folder. */
    public static void UnzipAndCopyFirmware(File zip) throws IOException {
        // The working folder is the process's current directory.
        Path folder = Paths.get("").toAbsolutePath();
        RemountRootRW();
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = input.getNextEntry(); entry != null; entry = input.getNextEntry()) {
                Path path = folder.resolve(entry.getName()).normalize();
                // Normalizing first makes names with ".." that climb out of the folder fail here;
                // entries extracted before the bad one stay written.
                if (!path.startsWith(folder))
                    throw new IOException("Entry outside the working folder: " + entry.getName());
                // File entries can come without their own directory entries, so the parent is
                // created for each.
                Files.createDirectories(entry.isDirectory() ? path : path.getParent());
                if (!entry.isDirectory())
                    Files.copy(input, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            RemountRootRO();
        }
    }

    public static boolean CheckIfVersionFileExists(String path) {
        return new File(path).isFile();
    }

    public static void ThreadSleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag the caught exception cleared, so callers can still see
            // it; the sleep may end early.
            Thread.currentThread().interrupt();
        }
    }

    /** A small text file's trimmed content, "" when it cannot be read. */
    public static String ReadText(String path) {
        try {
            // Trimming drops the trailing newline, so a file holding "2.0\n" gives "2.0".
            return Files.readString(Paths.get(path)).trim();
        } catch (IOException ex) {
            return "";
        }
    }
}
