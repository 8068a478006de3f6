#!/bin/bash
# Stand-in for a DiskSense unit's Linux host and its LAN, run as root: `stubs/unit.sh DIR` runs the
# service from target/classes in network namespace dsunit. Its eth0 is a veth whose peer dslan0
# (10.200.0.1/24) has dnsmasq serving DHCP (10.200.0.50 only); its boot device is DIR/boot.img on a
# loop device; DIR/ds is its install folder. A missing DIR becomes a new unit. All it makes is removed
# when the program ends, and it exits with the program's exit code.
set -u
[ $# -eq 1 ] || { echo "usage: $0 DIR" >&2; exit 64; }
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=$(realpath -m "$1")
if [ ! -d "$DIR" ]; then
    mkdir -p "$DIR/ds" "$DIR/sysconfig/network-scripts" "$DIR/shm" || exit 1
    cp -r "$ROOT/Version" "$ROOT/Scripts" "$DIR/ds/"
    echo BOOTPROTO=static > "$DIR/sysconfig/network-scripts/ifcfg-eth0"
    echo 0 > "$DIR/reset-button"
    truncate -s 1M "$DIR/boot.img"
    printf '\0\0\0\0\377\377\377\377' | dd of="$DIR/boot.img" bs=1 seek=$((0x6400)) conv=notrunc status=none
fi
: > "$DIR/resolv.conf" # the unit's empty /etc/resolv.conf, made anew: the clean-up takes its time as the start
mkdir -p /root/ds /etc/sysconfig
ip netns add dsunit || exit 1

cleanup() {
    ip netns pids dsunit | xargs -r kill -9
    ip link del dslan0 2>/dev/null
    ip netns del dsunit
    [ -n "${DNSMASQ:-}" ] && kill $DNSMASQ 2>/dev/null; wait $DNSMASQ
    [ -n "${LOOP:-}" ] && losetup -d "$LOOP"
    find /tmp -maxdepth 1 -name 'firmware*' -newer "$DIR/resolv.conf" -delete # the service's firmware files
}
trap cleanup EXIT
trap 'exit 143' TERM INT

ip link add dslan0 type veth peer name eth0 address 02:d5:00:00:00:01 netns dsunit &&
    ip addr add 10.200.0.1/24 dev dslan0 && ip link set dslan0 up &&
    ip -n dsunit link set lo up && ip -n dsunit link set eth0 up || exit 1
dnsmasq -k -C /dev/null --port=0 --interface=dslan0 --bind-interfaces --leasefile-ro --pid-file= \
    --dhcp-range=10.200.0.50,10.200.0.50,255.255.255.0 &
DNSMASQ=$!
LOOP=$(losetup --show -f "$DIR/boot.img") || exit 1

DS_BOOT_DEVICE=${LOOP#/dev/} DS_RESET_BUTTON=$DIR/reset-button ip netns exec dsunit unshare --uts --mount sh -c '
    mount --bind "$1/ds" /root/ds && mount --bind "$1/sysconfig" /etc/sysconfig &&
    mount --bind "$1/shm" /dev/shm && mount --bind "$1/resolv.conf" /etc/resolv.conf &&
    mount -t tmpfs tmpfs /run && mount -t tmpfs tmpfs /var/lib/dhcp && cd /root/ds &&
    PATH="$2/stubs/bin:$PATH" exec java -XX:-UsePerfData -cp "$2/target/classes" quareLio.DSEthernetApplication' \
    unit "$DIR" "$ROOT" &
PROGRAM=$!
trap 'kill $PROGRAM 2>/dev/null' TERM INT
wait $PROGRAM
CODE=$?
while kill -0 $PROGRAM 2>/dev/null; do
    wait $PROGRAM
    CODE=$?
done
exit $CODE
