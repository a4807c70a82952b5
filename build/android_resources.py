#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aar-files (classes into target/classes, resources into
target/aar/<name>/res) and runs Debian's aapt: R.java for evon.home and each library into
target/generated-sources/r, and the resource package target/resources.ap_ that Robolectric loads."""
import glob, io, os, re, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
classes = os.path.join(target, "classes")
os.makedirs(classes, exist_ok=True)

def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if not entry.endswith("/") and not re.search(r"\.(SF|RSA|DSA)$|MANIFEST\.MF$", entry):
                jar.extract(entry, classes)

res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aar-files", "*.aar"))):
    out = os.path.join(target, "aar", os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
        for entry in z.namelist():
            if entry == "classes.jar" or re.match(r"libs/.*\.jar$", entry):
                unpack_jar(z.read(entry))
    # aapt v1 rejects <id name=…> and format= on android: attributes.
    for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
        text = open(values, encoding="utf-8").read()
        fixed = re.sub(r"<id name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', text)
        fixed = re.sub(r"(<attr name=\"android:[^\"]*\")\s+format=\"[^\"]*\"", r"\1", fixed)
        fixed = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:)", r"<attr \1", fixed)
        if fixed != text:
            open(values, "w", encoding="utf-8").write(fixed)
    if os.path.isdir(os.path.join(out, "res")):
        res_dirs.append(os.path.join(out, "res"))
    r_txt = os.path.join(out, "R.txt")
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

gen = os.path.join(target, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(root, "src", "main", "AndroidManifest.xml"),
       "-S", os.path.join(root, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen,
        "-F", os.path.join(target, "resources.ap_")]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
sys.exit(subprocess.call(cmd))
