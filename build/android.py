#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources).

1. Unpack each AAR's classes.jar and libs/*.jar onto the class path (test-only AARs onto the test one).
2. Copy each AAR's res/ and patch what Debian's aapt v1 (API 29) rejects.
3. Pack the app's res with the AARs' res into target/resources.ap_ (ids of res/values/public.xml kept).
4. Write each library package's R.java from its R.txt with the ids aapt gave.
5. Point Robolectric at the packed resources (com/android/tools/test_config.properties).
"""
import glob, os, re, shutil, subprocess, zipfile

T = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAIN = sorted(glob.glob(f"{T}/aars/main/*.aar"))
TEST_ONLY = sorted(set(glob.glob(f"{T}/aars/all/*.aar")) - {a.replace("/main/", "/all/") for a in MAIN})


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                tmp = os.path.join(T, "aar-jar.tmp")
                with open(tmp, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(tmp) as jar:
                    jar.extractall(dest, [n for n in jar.namelist() if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
                os.remove(tmp)


def patch_values(text):
    text = re.sub(r"<id name=", '<item type="id" name=', text).replace("</id>", "</item>")
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text


def prepare_res(aar, out):
    with zipfile.ZipFile(aar) as z:
        z.extractall(out, [n for n in z.namelist() if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml")])
    res = os.path.join(out, "res")
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)", d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    files = glob.glob(f"{res}/*/*.xml")
    for path in files:
        text = open(path, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    for path in files:
        text = open(path, encoding="utf-8").read()
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        for name, value in macros.items():
            text = text.replace(f"@macro/{name}", value)
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            text = patch_values(text)
            text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            text = re.sub(r'\s*<item name="android:lStar"[^<]*</item>', "", text)
        else:
            text = re.sub(r"@id/", "@+id/", text)
            text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
        open(path, "w", encoding="utf-8").write(text)


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(package, wanted, ids):
    classes = {}
    for (kind, name), (jtype, value) in sorted(wanted.items()):
        have = ids.get((kind, name))
        if have is not None:
            value = have[1]
        elif jtype == "int[]":
            value = "{ }"
        else:
            value = "0"
        classes.setdefault(kind, []).append(f"        public static {jtype} {name} = {value.replace('{ ', 'new int[] { ') if jtype == 'int[]' else value};")
    path = os.path.join(T, "generated-sources/r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    body = "".join(f"    public static final class {kind} {{\n" + "\n".join(lines) + "\n    }\n" for kind, lines in classes.items())
    open(path, "w", encoding="utf-8").write(f"package {package};\n\npublic final class R {{\n{body}}}\n")


def main():
    res_dirs, libraries = [], {}
    for aar in MAIN + TEST_ONLY:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(T, "aar", name)
        if not os.path.exists(os.path.join(out, ".done")):
            shutil.rmtree(out, ignore_errors=True)
            unpack_classes(aar, os.path.join(T, "test-classes" if aar in TEST_ONLY else "classes"))
            prepare_res(aar, out)
            open(os.path.join(out, ".done"), "w").close()
        if aar in TEST_ONLY:
            continue
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
        rtxt = os.path.join(out, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt):
            package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
            libraries.setdefault(package, {}).update(read_symbols(rtxt))
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id", "-M", "src/main/AndroidManifest.xml",
           "-I", FRAMEWORK, "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-F", f"{T}/resources.ap_", "-J", f"{T}/aapt-r", "--custom-package", "aapt.unused", "--output-text-symbols", T]
    os.makedirs(f"{T}/aapt-r", exist_ok=True)
    subprocess.run(cmd, check=True)
    ids = read_symbols(f"{T}/R.txt")
    for package, wanted in libraries.items():
        if package != "androidx.recyclerview":
            write_library_r(package, wanted, ids)
    config = os.path.join(T, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, "w").write(
        f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
        f"android_resource_apk={T}/resources.ap_\nandroid_custom_package=com.ralvevan.messenger\n")


main()
