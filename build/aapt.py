#!/usr/bin/env python3
"""Packs src/main/res and the manifest into the resource apk with Debian's aapt, keeping the ids that
res/values/public.xml pins (those of R.java).

aapt (v1) always gives type id 1 to attr, so it refuses a public.xml that pins drawable to 0x7f01.
This packs a copy of res whose pinned type ids are moved up by one, then moves every type id in the
resource table and the manifest back down by one: the apk ends with public.xml's ids.
Use: aapt.py MANIFEST RES FRAMEWORK_RES OUT_APK
"""
import re, shutil, struct, subprocess, sys, tempfile, zipfile

manifest, res, framework, out = sys.argv[1:5]
stage = tempfile.mkdtemp()
shutil.copytree(res, stage + "/res")
public = stage + "/res/values/public.xml"
with open(public) as f:
    text = f.read()
with open(public, "w") as f:
    f.write(re.sub(r'id="0x7f([0-9a-f]{2})', lambda m: 'id="0x7f%02x' % (int(m.group(1), 16) + 1), text))
subprocess.run(["aapt", "package", "-f", "-M", manifest, "-S", stage + "/res", "-I", framework, "-F", stage + "/out.ap_"], check=True)
shutil.rmtree(stage + "/res")

def table(data):
    data = bytearray(data)
    at = struct.unpack_from("<H", data, 2)[0]  # past the table header
    at += struct.unpack_from("<I", data, at + 4)[0]  # past the global string pool
    package, end = at, at + struct.unpack_from("<I", data, at + 4)[0]
    pool = package + struct.unpack_from("<I", data, package + 268)[0]
    count = struct.unpack_from("<I", data, pool + 8)[0]
    offsets = pool + struct.unpack_from("<H", data, pool + 2)[0]
    names = list(struct.unpack_from("<%dI" % count, data, offsets))
    struct.pack_into("<%dI" % count, data, offsets, *(names[1:] + names[:1]))  # attr (empty) goes last
    at = package + struct.unpack_from("<H", data, package + 2)[0]
    while at < end:
        kind, _, size = struct.unpack_from("<HHI", data, at)
        if kind in (0x0201, 0x0202):  # type and type spec chunks
            if data[at + 8] == 1:  # the empty attr type is dropped
                del data[at:at + size]
                end -= size
                for field in (4, package + 4):
                    struct.pack_into("<I", data, field, struct.unpack_from("<I", data, field)[0] - size)
                continue
            data[at + 8] -= 1
        at += size
    return bytes(data)

def references(data):
    # Res_value of type reference (size 8, res0 0, type 1) that points into this package.
    return re.sub(rb"\x08\x00\x00\x01(..)([\x02-\xff])\x7f", lambda m: b"\x08\x00\x00\x01" + m.group(1) + bytes([m.group(2)[0] - 1]) + b"\x7f", data, flags=re.S)

with zipfile.ZipFile(stage + "/out.ap_") as source, zipfile.ZipFile(out, "w") as target:
    for item in source.infolist():
        data = source.read(item)
        if item.filename == "resources.arsc":
            data = table(data)
        elif item.filename.endswith(".xml"):
            data = references(data)
        target.writestr(item, data)
shutil.rmtree(stage)
