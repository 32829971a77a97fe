#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied to target/aar/{main,test},
runs Debian's aapt on the app's and the AARs' resources (the app's R and target/resources.ap_),
writes each library's R from its R.txt with the ids aapt gave, and puts the AARs' classes on the
class path (target/classes, target/test-classes).
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aar_dir, out):
    libs = []
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        dest = os.path.join(out, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        libs.append(dest)
    return libs


def fix_values(res):
    """aapt v1 reads neither <id name=.../> in values nor format= on android: attrs in styleables."""
    for path in glob.glob(os.path.join(res, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = re.sub(r"<id name=", '<item type="id" name=', text)
        new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def unzip_classes(lib, dest):
    jars = [os.path.join(lib, "classes.jar")] + glob.glob(os.path.join(lib, "libs", "*.jar"))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if not name.startswith("META-INF"):
                        z.extract(name, dest)


def symbols(path):
    table = {}
    with open(path) as f:
        for line in f:
            kind, cls, name, value = line.rstrip("\n").split(" ", 3)
            table[(cls, name)] = (kind, value)
    return table


def write_library_r(lib, app_symbols, gen):
    r_txt = os.path.join(lib, "R.txt")
    manifest = os.path.join(lib, "AndroidManifest.xml")
    if not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
        return
    package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
    classes = {}
    for (cls, name) in symbols(r_txt):
        if (cls, name) in app_symbols:
            kind, value = app_symbols[(cls, name)]
            classes.setdefault(cls, []).append(f"        public static final {kind} {name} = {value};\n")
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for cls, fields in sorted(classes.items()):
            f.write(f"    public static final class {cls} {{\n{''.join(fields)}    }}\n")
        f.write("}\n")


def main(root):
    target = os.path.join(root, "target")
    out = os.path.join(target, "aar-x")
    shutil.rmtree(out, ignore_errors=True)
    main_libs = unpack(os.path.join(target, "aar", "main"), os.path.join(out, "main"))
    test_libs = unpack(os.path.join(target, "aar", "test"), os.path.join(out, "test"))
    res_dirs = [os.path.join(root, "src", "main", "res")]
    for lib in main_libs:
        res = os.path.join(lib, "res")
        if os.path.isdir(res):
            fix_values(res)
            res_dirs.append(res)
    # Library layouts name ids before they define them: declare every @+id at the lowest priority.
    ids = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "*", "*.xml")):
            ids.update(re.findall(r"@\+id/([A-Za-z0-9_]+)", open(path, encoding="utf-8").read()))
    os.makedirs(os.path.join(out, "ids", "values"))
    with open(os.path.join(out, "ids", "values", "ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")
    res_dirs.append(os.path.join(out, "ids"))

    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(root, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK]
    for res in res_dirs:
        cmd += ["-S", res]
    assets = os.path.join(root, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-J", gen, "--output-text-symbols", out, "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(cmd, check=True)

    app_symbols = symbols(os.path.join(out, "R.txt"))
    for lib in main_libs:
        write_library_r(lib, app_symbols, gen)
        unzip_classes(lib, os.path.join(target, "classes"))
    for lib in test_libs:
        unzip_classes(lib, os.path.join(target, "test-classes"))
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=src/main/AndroidManifest.xml\n"
                "android_resource_apk=target/resources.ap_\n"
                "android_custom_package=com.wellatec.jdtelelinkmobile\n")


if __name__ == "__main__":
    main(sys.argv[1] if len(sys.argv) > 1 else ".")
