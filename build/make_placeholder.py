#!/usr/bin/env python3
"""Writes src/main/assets/原图.png: the camera filter list's thumbnail of the unfiltered image,
a plain one-colour placeholder (no drawn art). Run from the repository root."""
import struct
import zlib

W = H = 96
GREY = b'\xbd\xbd\xbd\xff'


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


rows = b''.join(b'\x00' + GREY * W for _ in range(H))
png = (b'\x89PNG\r\n\x1a\n'
       + chunk(b'IHDR', struct.pack('>IIBBBBB', W, H, 8, 6, 0, 0, 0))
       + chunk(b'IDAT', zlib.compress(rows, 9))
       + chunk(b'IEND', b''))
with open('src/main/assets/原图.png', 'wb') as f:
    f.write(png)
