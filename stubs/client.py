#!/usr/bin/env python3
"""Stand-in for the PC program that commands a DiskSense unit: sends one command to HOST on TCP port
7000 and prints each reply parameter on its own line, `exception: ...` for an exception packet and
nothing when the unit closed without a reply.
Usage: client.py HOST COMMAND [PARAM...], PARAM i:N (int32), l:N (int64), s:TEXT (string), b:FILE (bytes)."""
import io
import socket
import struct
import sys


def sized(data):
    return struct.pack(">i", len(data)) + data


def parameter(text):
    kind, value = text.split(":", 1)
    if kind == "i":
        return struct.pack(">i", int(value))
    if kind == "l":
        return struct.pack(">q", int(value))
    return sized(value.encode() if kind == "s" else open(value, "rb").read())


def read(stream, count):
    data = stream.read(count)
    if len(data) < count:
        sys.exit(0)  # the unit closed without a reply
    return data


def read_sized(stream):
    return read(stream, struct.unpack(">i", read(stream, 4))[0])


host, command, params = sys.argv[1], sys.argv[2], sys.argv[3:]
data = struct.pack(">iii?", 0, 0, 0, False) + b"".join(parameter(p) for p in params)
with socket.create_connection((host, 7000), timeout=30) as connection:
    connection.sendall(sized(command.encode()) + sized(data))
    stream = connection.makefile("rb")
    read_sized(stream)
    reply = io.BytesIO(read_sized(stream))
    is_exception = struct.unpack(">iii?", read(reply, 13))[3]
    for _ in range(struct.unpack(">i", read(reply, 4))[0]):
        print(("exception: " if is_exception else "") + read_sized(reply).decode())
