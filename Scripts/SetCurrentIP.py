"""Puts the IP addresses stored on the boot device on the used Ethernet device."""
import ipaddress
import os
import re
import subprocess

IP_OFFSET = 0x6400  # sector 50
END = bytes(4) + b"\xff" * 4


def boot_device():
    if "DS_BOOT_DEVICE" in os.environ:
        return os.environ["DS_BOOT_DEVICE"]
    for line in open("/proc/mounts"):
        source, target = line.split()[:2]
        if target == "/" and source.startswith("/dev/"):
            return re.sub(r"((?<=\d)p)?\d+$", "", source[len("/dev/"):])


def used_ethernet_device():
    for device in sorted(os.listdir("/sys/class/net")):
        try:
            if device.startswith("eth") and open(f"/sys/class/net/{device}/carrier").read().strip() == "1":
                return device
        except OSError:
            pass
    return ""


eth = used_ethernet_device()
if eth:
    with open("/dev/" + boot_device(), "rb") as disk:
        disk.seek(IP_OFFSET)
        sector = disk.read(512)
    for start in range(0, len(sector), 8):
        entry = sector[start:start + 8]
        if entry == END:
            break
        if entry != bytes(8):
            address = ipaddress.ip_interface(f"{ipaddress.ip_address(entry[:4])}/{ipaddress.ip_address(entry[4:])}")
            subprocess.run(["ip", "addr", "replace", address.with_prefixlen, "dev", eth], check=True)
