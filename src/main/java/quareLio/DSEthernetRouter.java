/*
 * Serves the unit's own network and firmware commands: it resets or sets the unit's IP list,
 * streams a firmware image to disk and applies it, and reports the version and the stored IPs. The
 * constructor runs the startup sequence: an optional hard reset to default IPs, a wait for an
 * Ethernet link, a DHCP config check, and a DHCP lease when no static IP is in force.
 * QuickCommandDeserialize turns raw bytes into packets, and Route sends each packet to its
 * handler. The firmware upload uses three commands in order (start, any number of chunks, finish),
 * which share a static file and stream. The IP list lives in raw 8-byte records on the boot
 * device.
 */
package quareLio;

import ATADevices.ATAController;
import ATADevices.GPIO.GPIOMediator;

import Common.AtolaLogger;
import Common.CommonConstants;
import Common.Enums.UnitType;
import Common.Helper;
import Common.ShellHelper;

import Communication.BinaryDataFormatter;
import Communication.CommandPacket;
import Communication.DHClientHelper;
import Communication.DataPacket;
import Communication.IOtherCommandPacketRouter;
import Communication.NetworkHelper;

import DiskSenseCore.DrivesMediator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Pattern;

public class DSEthernetRouter implements IOtherCommandPacketRouter {
	private static final String FILE_UPDATE_FIRMWARE = "UpdateFirmware.sh";
	private static final String SCRIPT_UPDATE_DISKSENSE_IP = "SCRIPT_UPDATE_DISKSENSE_IP";
    private static final String SCRIPT_UPDATE_FIRMWARE_START = "SCRIPT_UPDATE_FIRMWARE_START";
    private static final String SCRIPT_UPDATE_FIRMWARE_FINISH = "SCRIPT_UPDATE_FIRMWARE_FINISH";
    private static final String SCRIPT_UPDATE_FIRMWARE_CHUNK = "SCRIPT_UPDATE_FIRMWARE_CHUNK";
    
    private static final String GET_SERVER_IPS = "GSP";
	private static final String SET_DYNAMIC_IP = "SDIP";

    private static final String HOSTNAME_PREFIX = "ATOLA-";
    private static final String DHCP_CONFIG = "BOOTPROTO";
    private static final String GET_SERVER_VERSION = "GSV";
    private static final String VERSION_FILENAME = "/root/ds/Version";
    private static final String NETWORK_CONF_PATH = "/etc/sysconfig/network-scripts/";
    
   
    /**
     * Shared by UpdateFirmwareStart, UpdateFirmwareChunk and UpdateFirmwareFinish; it is static,
     * so an upload begun through one router instance is seen by every instance.
     */
    private static File __FirmwareFile = null;
    private static FileOutputStream __FirmwareFilestream;
    
    /**
     * The IP records start at byte 50 * 512 = 25600 of the boot device.
     */
    private static final int IP_ADDRESS_SECTOR_NUMBER = 50;

    /**
     * Written to the boot device on a hard reset, as "address/mask" pairs in the same form
     * UpdateIP receives.
     */
    private static final String[] DEFAULT_IPS = new String[] {  "10.0.0.188/255.0.0.0",
                                                                "172.16.0.188/255.240.0.0",
                                                                "192.168.0.188/255.255.0.0",
                                                                "192.168.1.188/255.255.0.0",
                                                                "169.254.0.188/255.255.0.0"};
													

	/**
	 * While this marker exists, holding the reset button at startup restores the default IPs; the
	 * constructor deletes it once startup passes this check.
	 */
	private static final String IP_RESET_POSSIBLE_FILE = "/dev/shm/DiskSenseIPResetPossible";

    private final BinaryDataFormatter __Formatter;
    private final DSEthernetApplication __Application;

    private final GPIOMediator __GPIOMediator;
    private final DrivesMediator __DrivesMediator;
    private String __ActiveEthernetAdapter;
	private final boolean __IsDHCPConnection;
	
    public DSEthernetRouter(DSEthernetApplication application, GPIOMediator mediator, DrivesMediator drivesMediator) throws FileNotFoundException, IOException {
        if (mediator == null)
            throw new IllegalArgumentException("mediator");
        if (application == null)
            throw new IllegalArgumentException("application");
        if (drivesMediator == null)
            throw new IllegalArgumentException("drivesMediator");

        __Application = application;
        __Formatter = new BinaryDataFormatter();
        __GPIOMediator = mediator;
        __DrivesMediator = drivesMediator;
        // Hard reset needs all three: real hardware, the button held, and the marker file; it ends
        // the process with exit code 2 and skips the network setup below.
        if (!__DrivesMediator.IsEmulated() && __GPIOMediator.HardResetButtonPressed() && IPResetPossibleFileExists())
        {
        	DeleteIPResetPossibleFile();
        	UpdateIPs(DEFAULT_IPS, 0);
        	ConfigureHostName();
        	AtolaLogger.WriteInfo("Unit hard reset completed.");
        	__Application.Stop();
        	System.exit(2);
        }
		GetEthernetLink();
		ConfigureDHCPIfNeeded();
		// DHCP is used when no static IP is configured, or when one is configured but the adapter
		// still has no address.
		__IsDHCPConnection = !NetworkHelper.StaticIPIsSet() || NetworkHelper.GetIP(__ActiveEthernetAdapter).isEmpty();
        if (__IsDHCPConnection) {
        	SetDynamicIP();
        }
		DeleteIPResetPossibleFile();
    }

	private void GetEthernetLink()
	{
		String ethDevice = "";
		// Blocks until an Ethernet device is found; there is no retry limit or timeout, so the
		// constructor does not return without a link.
		while (ethDevice.isEmpty())
		{
			AtolaLogger.Write("Searching for active Ethernet link...");
			ethDevice = NetworkHelper.FindUsedEthernetDevice();
			ShellHelper.RunPythonScript("Scripts/SetCurrentIP.py");
		}
		AtolaLogger.WriteInfo("Found Ethernet link: " + ethDevice);
		__ActiveEthernetAdapter = ethDevice;
	}
   
    private void DeleteIPResetPossibleFile()
    {
        if (IPResetPossibleFileExists()) {
            new File(IP_RESET_POSSIBLE_FILE).delete();
        }
    }
    
    private boolean IPResetPossibleFileExists()
    {
        File file = new File(IP_RESET_POSSIBLE_FILE);
        return file.exists();
    }
    
    private CommandPacket UpdateFirmwareStart(CommandPacket commandPacket) throws IOException {
        // Parameters come from QuickCommandDeserialize: either a Long total size for a chunked
        // upload, or the whole image as a byte[].
        final Object[] parameters = commandPacket.Parameters();

        if (parameters.length != 1) {
            throw new IllegalArgumentException("UpdateFirmware: parameters.length != 1");
        }

        //Если предыдущие попытки перепрошивки оставили файл, удаляем его
        if (__FirmwareFile != null && __FirmwareFile.exists()) {
            if (!__FirmwareFile.delete()) {
                return new CommandPacket(commandPacket, false);
            }
        }
        
        //Если файл был открыт, закрываем
        if (__FirmwareFilestream != null)
        	__FirmwareFilestream.close();

        long fileSize = 0;
        byte[] fileBytes = null;
        if (parameters[0] instanceof Long) {
            fileSize = (long) parameters[0];

            if (fileSize == 0) {
                throw new IllegalArgumentException("UpdateFirmware: fileSize == 0");
            }
        } else if (parameters[0] instanceof byte[]) {
            fileBytes = (byte[]) parameters[0];
            fileSize = fileBytes.length;
        } else {
            return new CommandPacket(commandPacket, false);
        }
        
        // Each start creates a new temp file, so chunks always append to the image of the latest
        // start.
        __FirmwareFile = File.createTempFile("firmware", "", new File(CommonConstants.TEMP_FOLDER));
        __FirmwareFilestream = new FileOutputStream(__FirmwareFile);
       

        // For a byte[] payload the file size is its length, so this check also applies to one-shot
        // uploads.
        if (fileSize > __FirmwareFile.getUsableSpace()) {
            return new CommandPacket(commandPacket, false);
        }

        if (fileBytes != null) {
        	__FirmwareFilestream.write(fileBytes);
        }

        return new CommandPacket(commandPacket, true);
    }
    
    private CommandPacket UpdateFirmwareChunk(CommandPacket command) {
    	// Parameter 0 is the number of valid bytes and parameter 1 the buffer; only the first
    	// bytesRead bytes are appended, so a partly filled buffer can be sent.
    	if (command.Parameters().length != 2)
    		throw new IllegalArgumentException("command.Parameters().length != 2");
    	
       	// A chunk without a prior successful start is rejected with a failure packet rather than
       	// an exception.
       	if (__FirmwareFile == null || __FirmwareFilestream == null)
    		return new CommandPacket(command, false);
    		
		int bytesRead = (int)command.Parameters()[0];
		byte[] bytes = (byte[])command.Parameters()[1];
		
		try {
			__FirmwareFilestream.write(bytes, 0, bytesRead);
		} catch (IOException ex) {
			return new CommandPacket(command, false);
		}
		
		return new CommandPacket(command, true);
    }


    /**
     * Does nothing if no upload was started; otherwise the process always ends with exit code 1,
     * whether unzipping, the version check or the script succeed or fail.
     */
    private void UpdateFirmwareFinish(CommandPacket commandPacket) throws IOException {
    	if (__FirmwareFilestream != null)
        	__FirmwareFilestream.close();
    	
    	if (__FirmwareFile == null)
    		return;
    	
        try {
        	__Application.Stop();
        } finally {
            // The update is applied and the process exits even if stopping the application failed
            try {
                Helper.UnzipAndCopyFirmware(__FirmwareFile);

                boolean result = Helper.CheckIfVersionFileExists(VERSION_FILENAME);

                if (!result) {
                    AtolaLogger.WriteWarning("Version file is not found");
                }

                ShellHelper.RunShScript("Scripts/" + FILE_UPDATE_FIRMWARE);
            } catch (Throwable ex) {
                AtolaLogger.Write(ex);
            } finally {
                // The one-second pause runs before exit even after an error.
                Helper.ThreadSleep(1000);
                System.exit(1);
            }
        }
    }

    /**
     * Accepts 1 to 10 "address/mask" strings and replaces the stored list from its first record,
     * then stops the application and exits with code 2 so the new addresses take effect on
     * restart.
     */
    private void UpdateIP(CommandPacket commandPacket) throws IOException {
        final Object[] parameters = commandPacket.Parameters();
        if (parameters.length < 1) {
            throw new IllegalArgumentException("UpdateIP: parameters.length < 1");
        }
        if (parameters.length > 10) {
            throw new IllegalArgumentException("UpdateIP: parameters.length > 10");
        }
        String[] ipAddresses = new String[parameters.length];

        for (int i = 0; i < parameters.length; i++) {
            ipAddresses[i] = parameters[i].toString();
        }
        
        UpdateIPs(ipAddresses, 0);
    	__Application.Stop();
    	System.exit(2);
    }
    
    private void UpdateIPs(String[] ipAddresses, int sectorOffset) throws FileNotFoundException, IOException, UnknownHostException
    {
    	// 50 * 512 stays within int range here, so the multiplication cannot overflow before
    	// widening to long.
    	long ipOffset = IP_ADDRESS_SECTOR_NUMBER * 512;
    	try
    	{
    		RandomAccessFile file = GetBootDeviceFile();
    		try
    		{
		    	file.seek(ipOffset + sectorOffset);
		
		    	for (String ipmask : ipAddresses)
		    	{
		    		String[] parms = ipmask.split("/");
		    		if (parms.length == 2)
		    		{
		    			try
		    			{
			    			InetAddress addr = InetAddress.getByName(parms[0]);
			    			InetAddress mask = InetAddress.getByName(parms[1]);
			    			file.write(addr.getAddress());
			    			file.write(mask.getAddress());
			    			AtolaLogger.WriteInfo("IP stored: " + addr.getHostAddress() + " | " + mask.getHostAddress());
		    			} catch (Exception e) {
		    				AtolaLogger.WriteError(e);
		    			}
		    		}
		    	}
		    	// The end record lets GetExistingIps know where the list stops, whatever the old
		    	// list held beyond it.
		    	file.write(new byte[] {0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
    		} finally {
    			file.close();
    		}
    	} catch (Exception ex) {
    		throw ex;
    	}
    }
    
    /**
     * Zeroes only the first 8-byte record; GetExistingIps skips all-zero records, so the first
     * stored IP is dropped while the rest and the end record remain. Errors are ignored.
     */
    private void ClearMainIp() {
        long ipOffset = IP_ADDRESS_SECTOR_NUMBER * 512;
        int sectorOffset = 0;
    	try
    	{
    		RandomAccessFile file = GetBootDeviceFile();
    		try
    		{
		    	file.seek(ipOffset + sectorOffset);
		    	file.write(new byte[8]);
    		} finally {
    			file.close();
    		}
    	} catch (Exception ex) {
    	}
    }
    
    /**
     * Produces "ATOLA-" plus the first six hex characters of MACBasedHash, which matches the
     * pattern ConfigureHostName checks.
     */
    private String GenerateHostName() {
    	String randomSuffix = MACBasedHash().substring(0, 6);
    	return HOSTNAME_PREFIX + randomSuffix;
    }
    
    /**
     * MD5 of the adapter's MAC, as upper-case hex (32 characters for the 16-byte digest). On any
     * exception it returns "000001", which is still six characters long for the substring in
     * GenerateHostName.
     */
    private String MACBasedHash() {
    	String MAC = NetworkHelper.GetMACAddress(__ActiveEthernetAdapter);
    	try {
    	    MessageDigest md = MessageDigest.getInstance("MD5");
    	    md.update(MAC.getBytes());
    	    byte byteData[] = md.digest();
    	 
    	    //convert the digest to hex format
    	    StringBuilder sb = new StringBuilder();
    	    for (byte b : byteData) {
    	    	sb.append(String.format("%02X", b));
    	    }
    	    return sb.toString();
    	} catch (Exception ex) {
    		return "000001";
    	}
    }

    /**
     * Requests a DHCP lease repeatedly until the adapter reports an address; like GetEthernetLink
     * it has no limit.
     */
    private void SetDynamicIP() throws IOException {
		String ip = "";
		while (ip.isEmpty())
		{
			SetDHCPConnection(__ActiveEthernetAdapter);
			ip = NetworkHelper.GetIP(__ActiveEthernetAdapter);
		}
    	AtolaLogger.WriteInfo("Set dynamic IP " + ip);
    }
    
    private void ConfigureHostName() {
    	final String hostnamePattern = HOSTNAME_PREFIX + "[A-Z0-9]{6}";
    	
		String currentHostname = NetworkHelper.GetHostName();
		// Uses find, so a hostname containing "ATOLA-" plus six upper-case letters or digits
		// anywhere is kept; any other name is replaced with one based on the MAC.
		if (!Pattern.compile(hostnamePattern)
				.matcher(currentHostname).find())
        	NetworkHelper.SetHostName(GenerateHostName());
    }
    
    private RandomAccessFile GetBootDeviceFile() throws FileNotFoundException {
    	String bootDevice = Helper.FindBootDevice();    	
        File f = new File("/dev/" + bootDevice);
        
        // "rws" mode writes content and metadata to the device on each write, so the IP records
        // are on disk before the process exits.
        return new RandomAccessFile(f, "rws");
    }
    
    private CommandPacket GetServerVersion(CommandPacket command) {
        final String version = DSEthernetApplication.GetVersion();
        UnitType unitType;
        ATAController[] controllers = __DrivesMediator.GetControllers();
        // The unit type depends only on the first controller's friendly name; this expects at
        // least one controller.
        if (controllers[0].FriendlyName().contains("Forensic"))
			unitType = UnitType.DiskSenseForensic;
		else
			unitType = UnitType.DiskSenseEthernet;
        return new CommandPacket(command, new Object[] { version, unitType });
    }
    
    private CommandPacket GetServerIPs(CommandPacket command) {
        return new CommandPacket(command, (Object[]) GetExistingIps());
    }
    
    /**
     * Reads 8-byte records from byte 25600 until the end record, skipping all-zero records, and
     * formats each as "address/mask". Any read error is swallowed and the records read so far are
     * returned; an empty result gives an empty array.
     */
    private String[] GetExistingIps()
    {
    	long ipOffset = IP_ADDRESS_SECTOR_NUMBER * 512;
    	StringBuilder storedIps = new StringBuilder();
    	
    	try
    	{
    		RandomAccessFile file = GetBootDeviceFile();
    		try
    		{
		    	file.seek(ipOffset);
		
		    	byte[] end = {0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
		    	byte[] empty = {0, 0, 0, 0, 0, 0, 0, 0};
		    	byte[] ipWithMask = new byte[8];
				file.readFully(ipWithMask);
		    	// If a read fails before an end record is found, readFully throws, and the catch
		    	// below ends the loop.
		    	while (!Arrays.equals(end, ipWithMask))
		    	{
		    		if (Arrays.equals(empty, ipWithMask)) {
		    			//ip with mask is filled with zeros
		    			file.readFully(ipWithMask);
		    			continue;
		    		}
		    		storedIps.append(InetAddress
		    						.getByAddress(Arrays.copyOfRange(ipWithMask, 0, 4))
		    						.getHostAddress());
		    		storedIps.append("/");
		    		storedIps.append(InetAddress
		    						.getByAddress(Arrays.copyOfRange(ipWithMask, 4, 8))
		    						.getHostAddress());
		    		storedIps.append("\n");
					file.readFully(ipWithMask);
		    	}
    		} finally {
    			file.close();
    		}
    	} catch (Exception ex) {
    	}
    	
    	String ipsString = storedIps.toString().trim();
    	if (ipsString.isEmpty())
    		return new String[] {};

		return ipsString.split("\n");
    }
    
    /**
     * Clears the first stored IP so the next start finds no static IP and uses DHCP, then exits
     * with code 2.
     */
    private void SetDynamicIp(CommandPacket command) {
    	try
    	{
    		ClearMainIp();
        	__Application.Stop();
        	System.exit(2);
    	} catch (Exception ex) {
    		AtolaLogger.WriteError(ex);
    	}
    }

    /**
     * Returns null for commands this router does not handle, true when the handler sends no reply
     * packet (IP update, firmware finish, dynamic IP), or the handler's packet. An exception is
     * logged and answered with a failure packet.
     */
    public Object Route(CommandPacket commandPacket) {
        if (commandPacket == null)
            throw new IllegalArgumentException("commandPacket");
        
        CommandPacket response = null;
        
    	try
    	{
	        if (commandPacket.CommandName().equals(SCRIPT_UPDATE_DISKSENSE_IP)) {
	            UpdateIP(commandPacket);
		    } else if (commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE_START)) {
	            response = UpdateFirmwareStart(commandPacket);
	        } else if (commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE_CHUNK)) {
	    		response = UpdateFirmwareChunk(commandPacket);
	    	} else if (commandPacket.CommandName().equals(SCRIPT_UPDATE_FIRMWARE_FINISH)) {
	            UpdateFirmwareFinish(commandPacket);
	        } else if (commandPacket.CommandName().equals(GET_SERVER_VERSION)) {
		        response = GetServerVersion(commandPacket);
			} else if (commandPacket.CommandName().equals(GET_SERVER_IPS)) {
				response = GetServerIPs(commandPacket);
	        } else if (commandPacket.CommandName().equals(SET_DYNAMIC_IP)) {
	        	SetDynamicIp(commandPacket);
	        } else {
	            return null;
	        }

    	} catch (Exception ex) {
    		AtolaLogger.WriteError(ex);
    		response = new CommandPacket(commandPacket, false);
    	}
    	
        if (response == null)
            return true;

        return response;
    }

    public CommandPacket QuickCommandDeserialize(String commandName, byte[] byteData) {
        // DeserializeBaseData must run first: the Take methods read on from the formatter's
        // cursor, so the parameters below have to be taken in the order they were written.
        DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);

    	Object[] parameters;
        if (commandName.equals(SCRIPT_UPDATE_DISKSENSE_IP))
        {
            int ipCount = __Formatter.TakeIntegerBytes(byteData);
            parameters = new Object[ipCount];
            for (int i = 0; i < ipCount; i++) {
                parameters[i] = __Formatter.TakeString(byteData);
    		}            
        } else if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_START)) {
            // More than 8 bytes left means an inline byte array; exactly a long's 8 bytes means
            // only the total size of a chunked upload follows.
            if (byteData.length - __Formatter.DeserializationCursor() > 8) {
                byte[] fileBytes = __Formatter.TakeByteArray(byteData);
        		parameters = new Object[] { fileBytes };
            } else {
                long fileSize = __Formatter.TakeLongBytes(byteData);
        		parameters = new Object[] { fileSize };
            }
        } else if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_CHUNK)) {
			int bytesRead = __Formatter.TakeIntegerBytes(byteData);
			byte[] bytes = __Formatter.TakeByteArray(byteData);
			parameters = new Object[] { bytesRead, bytes };
        } else if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_FINISH)) {
    		parameters = new Object[] {};
        } else {
            // Only the four script commands are parsed here; GSV, GSP and SDIP packets are not
            // decoded by this method.
            throw new UnsupportedOperationException(commandName);
        }

        return new CommandPacket(commandName, baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(), parameters);
    }

    /**
     * Lists the same four commands that QuickCommandDeserialize parses; any other name, including
     * GSV, GSP and SDIP, returns false.
     */
    public final boolean IsCommandOverriden(String commandName) {
        if (commandName == null || commandName.length() == 0)
            throw new IllegalArgumentException("commandName");

        if (commandName.equals(SCRIPT_UPDATE_DISKSENSE_IP))
            return true;
        if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_START))
            return true;
        if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_FINISH))
            return true;
        if (commandName.equals(SCRIPT_UPDATE_FIRMWARE_CHUNK))
            return true;
        return false;
    }
    
    private String SetDHCPConnection(String eth)
    {
    	return DHClientHelper.SetDHCPIPOnEth(eth);
    }
    
    /**
     * Найти файл конфигурации сети для активного адаптера.
     * Если его нет, то поискать файл ifcfg-eth0..ifcfg-eth8.
     * Проверить, что в конфиге описано динамическое ip-назначение.
     * Если указан статический, то переписать конфиг, выставив dhcp
    */
    private void ConfigureDHCPIfNeeded()
    {	
    	// Looks for the active adapter's ifcfg file, falling back to the first existing one of
    	// ifcfg-eth0 to ifcfg-eth8.
    	String eth = __ActiveEthernetAdapter;
		File networkCnfFile = new File(NETWORK_CONF_PATH + "ifcfg-" + eth);
		if (!networkCnfFile.exists())
		{
			for (int i = 0; i < 9; i++)
			{
				networkCnfFile = new File(NETWORK_CONF_PATH + "ifcfg-" + "eth" + i);
				if (networkCnfFile.exists())
					break;
			}
		}
		if (!networkCnfFile.exists()) {
			AtolaLogger.WriteCritical("Network configuration file wasn't found. DHCP setting cannot be checked/applied.");
			return;
		}
		try {
			boolean shouldBeOverriden = false;
			BufferedReader reader = new BufferedReader(new FileReader(networkCnfFile));
			StringBuilder sb = new StringBuilder();
			String line = reader.readLine();
		    while (line != null) {
		    	// Any line containing BOOTPROTO with a value other than exactly "dhcp" (for
		    	// example BOOTPROTO=static or BOOTPROTO="dhcp") is replaced with BOOTPROTO=dhcp;
		    	// other lines are copied unchanged.
		    	if (line.contains(DHCP_CONFIG))
		    	{
		    		int index = line.indexOf("=");
		    		if (index > -1 && !line.substring(index + 1).equals("dhcp")) {
		    			line = "BOOTPROTO=dhcp";
		    			shouldBeOverriden = true;
		    		}
		    	}
		    	
		    	sb.append(line);
		    	sb.append(System.lineSeparator());
				line = reader.readLine();
		    }
		    reader.close();

		    // The file is rewritten only when a line changed, so an existing DHCP config is left
		    // alone and the root filesystem is not remounted.
		    if (shouldBeOverriden)
		    {
		    	Helper.RemountRootRW();

		    	try (BufferedWriter writer = new BufferedWriter(new FileWriter(networkCnfFile))) {
		    		writer.write(sb.toString(), 0, sb.length());
		    	} finally {
		    		// The remount back to read-only runs in finally, so it happens even if the
		    		// write fails.
		    		Helper.RemountRootRO();
		    	}
		    }
		} catch (Exception ex) {
			// Only the message is logged; startup goes on with the config as it was.
			AtolaLogger.WriteError(ex.getMessage());
		}
			
    }

}
