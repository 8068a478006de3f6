/*
 * End-to-end tests that start a unit with stubs/unit.sh on a temporary root, send it commands
 * through stubs/client.py and compare the client's printed output. Start launches the unit process
 * into __Process, StartAnswering waits until it answers GSV, and Exit or Stop waits for it to end
 * and checks its exit code. State carries between runs in the unit folder (boot.img, stored
 * addresses, reset markers), so each test's steps depend on their order. After every test the unit
 * is killed and the folder deleted.
 */
package quareLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;

/** Each job through a unit started by stubs/unit.sh (as root) and commanded by stubs/client.py. */
public class DSEthernetUnitTest {
    /**
     * Address a unit answers on when it has no stored address and configures eth0 by DHCP.
     */
    private static final String DHCP_IP = "10.200.0.50";
    /**
     * Bounds every wait: the unit's start, its exit and each client run.
     */
    private static final int WAIT_SECONDS = 60;

    private final Path __Folder;
    private final Path __Unit;
    private Process __Process;

    public DSEthernetUnitTest() throws IOException {
        // JUnit 4 builds a new instance for each test, so each test gets its own folder; the unit
        // root sits in it beside unit.log.
        __Folder = Files.createTempDirectory("dsunit");
        __Unit = __Folder.resolve("unit");
    }

    @After
    public void StopUnit() throws Exception {
        if (__Process != null && __Process.isAlive()) {
            __Process.destroy();
            // Waiting lets the unit release its files before they are deleted.
            __Process.waitFor(WAIT_SECONDS, TimeUnit.SECONDS);
        }
        try (Stream<Path> paths = Files.walk(__Folder)) {
            // Reverse order deletes children before their directories, since File.delete fails on
            // a non-empty directory; failures are ignored.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void StartTakesDHCPAndAnswersCommands() throws Exception {
        StartAnswering(null, DHCP_IP);
        assertTrue(Read("sysconfig/network-scripts/ifcfg-eth0").contains("BOOTPROTO=dhcp"));
        assertEquals("1.0\nDiskSenseEthernet\n", Client(DHCP_IP, "GSV"));
        // An empty answer means no stored addresses.
        assertEquals("", Client(DHCP_IP, "GSP"));
        assertEquals("exception: Unknown command: NOPE\n", Client(DHCP_IP, "NOPE"));
        Stop();

        // A zero-filled boot image must not keep the unit from starting or yield stored addresses.
        Files.write(__Unit.resolve("boot.img"), new byte[1 << 20]); // no end marker
        StartAnswering("DiskSense Forensic", DHCP_IP);
        assertEquals("", Client(DHCP_IP, "GSP"));
        // The DS_CONTROLLER value appears in the version answer without its space.
        assertEquals("1.0\nDiskSenseForensic\n", Client(DHCP_IP, "GSV"));
    }

    @Test
    public void StoredIPsApplyAtNextStartAndSDIPClearsTheMainOne() throws Exception {
        StartAnswering(null, DHCP_IP);
        // Storing zero addresses is refused.
        assertEquals("false\n", Client(DHCP_IP, "SCRIPT_UPDATE_DISKSENSE_IP", "i:0"));
        Client(DHCP_IP, "SCRIPT_UPDATE_DISKSENSE_IP", "i:2", "s:10.200.0.60/255.255.255.0", "s:10.200.0.61/255.255.255.0");
        // After storing addresses the unit exits with 2 so the next start applies them.
        assertEquals(2, Exit());

        StartAnswering(null, "10.200.0.60");
        // With a stored address the unit does not run DHCP.
        assertFalse(Log().contains("dhclient"));
        assertEquals("10.200.0.60/255.255.255.0\n10.200.0.61/255.255.255.0\n", Client("10.200.0.60", "GSP"));
        // SDIP drops the first stored address, so the next start is back on DHCP with only the
        // second one kept.
        Client("10.200.0.60", "SDIP");
        assertEquals(2, Exit());

        StartAnswering(null, DHCP_IP);
        assertEquals("10.200.0.61/255.255.255.0\n", Client(DHCP_IP, "GSP"));
    }

    @Test
    public void HardResetStoresDefaultIPsOnlyWithABoard() throws Exception {
        StartAnswering(null, DHCP_IP);
        Stop();
        // The reset button file persists into the later start below.
        Files.writeString(__Unit.resolve("reset-button"), "1\n");
        Path resetFile = Files.createFile(__Unit.resolve("shm/DiskSenseIPResetPossible"));
        StartAnswering(null, DHCP_IP);
        // Without a controller the reset marker is consumed, yet the unit starts normally on DHCP.
        assertFalse(Files.exists(resetFile));
        Stop();

        Files.createFile(resetFile);
        // With a controller set, the reset stores five default addresses and exits with 2.
        Start("DiskSense");
        assertEquals(2, Exit());
        assertEquals(Arrays.asList("10.0.0.188/255.0.0.0", "172.16.0.188/255.240.0.0", "192.168.0.188/255.255.0.0",
                "192.168.1.188/255.255.0.0", "169.254.0.188/255.255.0.0"), StoredIPs());
        assertFalse(Files.exists(resetFile));
        // (?s) lets .* cross log lines; the hostname must be ATOLA- followed by six hex digits.
        assertTrue(Log().matches("(?s).*hostname ATOLA-[0-9A-F]{6} .*"));
    }

    @Test
    public void FirmwareUpdateRunsItsScriptAndBringsItsVersion() throws Exception {
        byte[] firmware = Firmware("2.0");
        // The firmware is split after byte 100 to send it in two chunks.
        Path start = Files.write(__Folder.resolve("start"), Arrays.copyOf(firmware, 100));
        Path rest = Files.write(__Folder.resolve("rest"), Arrays.copyOfRange(firmware, 100, firmware.length));
        StartAnswering(null, DHCP_IP);
        // A chunk before SCRIPT_UPDATE_FIRMWARE_START is refused.
        assertEquals("false\n", Client(DHCP_IP, "SCRIPT_UPDATE_FIRMWARE_CHUNK", "i:100", "b:" + start));
        // "l:" announces the total length, which the chunks then fill: 100 bytes and the
        // remainder.
        assertEquals("true\n", Client(DHCP_IP, "SCRIPT_UPDATE_FIRMWARE_START", "l:" + firmware.length));
        assertEquals("true\n", Client(DHCP_IP, "SCRIPT_UPDATE_FIRMWARE_CHUNK", "i:100", "b:" + start));
        assertEquals("true\n", Client(DHCP_IP, "SCRIPT_UPDATE_FIRMWARE_CHUNK", "i:" + (firmware.length - 100), "b:" + rest));
        Client(DHCP_IP, "SCRIPT_UPDATE_FIRMWARE_FINISH");
        // FINISH runs the zip's update script and the unit exits with 1; the script's copy of
        // Version lands in ds/updated.
        assertEquals(1, Exit());
        assertEquals("2.0", Read("ds/updated").trim());

        StartAnswering(null, DHCP_IP);
        assertEquals("2.0\nDiskSenseEthernet\n", Client(DHCP_IP, "GSV"));
        Path whole = Files.write(__Folder.resolve("whole"), Firmware("3.0"));
        // A "b:" argument to START sends the whole zip at once, with no chunks.
        assertEquals("true\n", Client(DHCP_IP, "SCRIPT_UPDATE_FIRMWARE_START", "b:" + whole));
        Client(DHCP_IP, "SCRIPT_UPDATE_FIRMWARE_FINISH");
        assertEquals(1, Exit());

        StartAnswering(null, DHCP_IP);
        assertEquals("3.0\nDiskSenseEthernet\n", Client(DHCP_IP, "GSV"));
    }

    /** A firmware zip: its Version, and an update script that copies it to the file "updated". */
    private static byte[] Firmware(String version) throws IOException {
        Path zip = Files.createTempFile("firmware", ".zip");
        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(zip))) {
            // Entry names are the paths extraction writes to in the unit's working folder; the
            // Version line's newline is trimmed when it is read back.
            output.putNextEntry(new ZipEntry("Version"));
            output.write((version + "\n").getBytes(StandardCharsets.UTF_8));
            output.putNextEntry(new ZipEntry("Scripts/UpdateFirmware.sh"));
            output.write("cp Version updated\n".getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = Files.readAllBytes(zip);
        Files.delete(zip);
        return bytes;
    }

    private void Start(String controller) throws IOException {
        // Output and errors both go to unit.log, which assertion messages quote.
        ProcessBuilder builder = new ProcessBuilder("stubs/unit.sh", __Unit.toString()).redirectErrorStream(true)
                .redirectOutput(__Folder.resolve("unit.log").toFile());
        // An inherited DS_CONTROLLER is removed so a null controller means unset.
        builder.environment().remove("DS_CONTROLLER");
        if (controller != null)
            builder.environment().put("DS_CONTROLLER", controller);
        __Process = builder.start();
    }

    private void StartAnswering(String controller, String host) throws Exception {
        Start(controller);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        // The client prints nothing while the unit does not answer, so GSV is polled every 500 ms
        // until it fails for a dead unit or after 60 seconds.
        while (Client(host, "GSV").isEmpty()) {
            assertTrue("the unit does not answer on " + host + ":\n" + Log(), __Process.isAlive() && System.nanoTime() < deadline);
            Thread.sleep(500);
        }
    }

    private void Stop() throws Exception {
        __Process.destroy();
        // 143 is 128 plus SIGTERM's 15, the signal destroy sends on Unix.
        assertEquals(143, Exit());
    }

    private int Exit() throws Exception {
        assertTrue("the unit did not exit:\n" + Log(), __Process.waitFor(WAIT_SECONDS, TimeUnit.SECONDS));
        return __Process.exitValue();
    }

    private static String Client(String host, String... command) throws Exception {
        List<String> arguments = new ArrayList<>(Arrays.asList("python3", "stubs/client.py", host));
        arguments.addAll(Arrays.asList(command));
        // Client errors are discarded, so only standard output is compared.
        Process client = new ProcessBuilder(arguments).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        assertTrue(client.waitFor(WAIT_SECONDS, TimeUnit.SECONDS));
        return new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private List<String> StoredIPs() throws IOException {
        List<String> ips = new ArrayList<>();
        try (RandomAccessFile boot = new RandomAccessFile(__Unit.resolve("boot.img").toFile(), "r")) {
            boot.seek(0x6400);
            for (byte[] entry = new byte[8]; boot.read(entry) == 8 && entry[0] != 0; ) {
                ips.add(InetAddress.getByAddress(Arrays.copyOf(entry, 4)).getHostAddress() + "/"
                        + InetAddress.getByAddress(Arrays.copyOfRange(entry, 4, 8)).getHostAddress());
            }
        }
        return ips;
    }

    private String Read(String file) throws IOException {
        // Paths are relative to the unit root.
        return Files.readString(__Unit.resolve(file));
    }

    private String Log() throws IOException {
        return Files.readString(__Folder.resolve("unit.log"));
    }
}
