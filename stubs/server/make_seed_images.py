#!/usr/bin/env python3
"""Stands in for the app's server files: makes the seed images of the stub server (stubs/server).

Reads seed.json beside this script and writes one small solid-colour PNG for every image path it
names (covers, avatars, role images, illustrations) under img/, the two guide GIFs under guide/,
and a placeholder package under apk/ for the version row. Pure standard library; run it again
after editing the seed:  python3 stubs/server/make_seed_images.py
"""
import hashlib
import json
import os
import struct
import zipfile
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def colour(path):
    """A stable, fairly bright colour per path."""
    h = hashlib.md5(path.encode("utf-8")).digest()
    return tuple(80 + b % 160 for b in h[:3])


def png(w, h, rgb):
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)
    row = b"\x00" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9))
            + chunk(b"IEND", b""))


def gif(w, h, rgb):
    """Solid GIF: every pixel is sent as CLEAR + index 0 (3-bit codes), so no LZW table is needed."""
    codes = [4, 0] * (w * h) + [5]
    bits, nbits, out = 0, 0, bytearray()
    for c in codes:
        bits |= c << nbits
        nbits += 3
        while nbits >= 8:
            out.append(bits & 0xff)
            bits >>= 8
            nbits -= 8
    if nbits:
        out.append(bits & 0xff)
    blocks = b"".join(bytes([len(out[i:i + 255])]) + bytes(out[i:i + 255]) for i in range(0, len(out), 255))
    # Two frames, 0.1 s each: the app reads a guide as an animated GIF (GifDrawable), and Glide
    # decodes a one-frame GIF as a plain bitmap.
    frame = (b"\x21\xf9\x04\x00" + struct.pack("<H", 10) + b"\x00\x00"
             + b"\x2c" + struct.pack("<HHHHB", 0, 0, w, h, 0) + b"\x02" + blocks + b"\x00")
    return (b"GIF89a" + struct.pack("<HHBBB", w, h, 0x80, 0, 0) + bytes(rgb) + b"\xff\xff\xff"
            + frame * 2 + b"\x3b")


def write(rel, data):
    path = os.path.join(HERE, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    print(rel, len(data), "bytes")


def main():
    seed = json.load(open(os.path.join(HERE, "seed.json"), encoding="utf-8"))
    images = set()
    for s in seed["series"]:
        images.add(s["cover"])
    for u in seed["users"]:
        images.add(u["photo"])
    for c in seed["chapters"]:
        images.add(c["cover"])
        for e in c.get("elements", []):
            if e.get("attribute05"):
                images.add(e["attribute05"])
    images.add(seed["config"]["preStoryCover"])
    for rel in sorted(i for i in images if i):
        size = (48, 48) if "role_" in rel or "avatar_" in rel else (60, 80)
        write(os.path.join("img", rel), png(size[0], size[1], colour(rel)))
    for key in ("androidGuide1", "androidGuide2"):
        name = seed["config"][key]
        write(os.path.join("guide", name), gif(40, 40, colour(name)))
    for v in seed["appVersions"]:
        ds = v["datasource"]
        if ds.startswith("apk/"):
            path = os.path.join(HERE, ds)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with zipfile.ZipFile(path, "w") as z:
                info = zipfile.ZipInfo("README.txt", date_time=(2017, 7, 1, 9, 0, 0))
                z.writestr(info, "Placeholder package served by the stub server; not an installable app.\n")
            print(ds, os.path.getsize(path), "bytes")


if __name__ == "__main__":
    main()
