#!/usr/bin/env python3
"""Prepares the Android parts that Maven has no plug-in for; run by the build as
`python3 tools/android_prepare.py <target dir>`, after the AARs are copied into <target>/aar.

- installs Capacitor's Android library from npm (package-lock.json) when node_modules lacks it;
- puts each AAR's classes on the class path (main AARs into classes, test AARs into test-classes);
- links the app's and the libraries' res with Debian's aapt into R classes and a resource apk, and
  tells Robolectric where they are (com/android/tools/test_config.properties);
- makes the backend stand-in's certificate, its trust store and the hosts file naming it.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1])
CAPACITOR = os.path.join(BASE, "node_modules/@capacitor/android/capacitor/src/main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# com.alipay.sdk.R is part of the app's own sources, with its numbers; no other R is made for it.
OWN_R_PACKAGES = {"com.alipay.sdk"}
# WeChat's OpenSDK classes are version 51 without stack map frames (dex needs none), which the JVM's
# verifier refuses; marked as version 50 they are verified by type inference instead.
OLD_VERIFIER_JARS = ("wechat-sdk-android-",)
STUB_HOSTS = ["api.music-service.example", "api.mediahost.example", "music.mediahost.example"]


def run(*args, **kwargs):
    subprocess.run(args, check=True, **kwargs)


def unpacked(aar_file):
    folder = aar_file[:-len(".aar")]
    if not os.path.isdir(folder):
        with zipfile.ZipFile(aar_file) as archive:
            archive.extractall(folder)
    return folder


def unpack_classes(aar_dir, into):
    jars = [os.path.join(aar_dir, "classes.jar")]
    libs = os.path.join(aar_dir, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, name) for name in sorted(os.listdir(libs)) if name.endswith(".jar")]
    old_verifier = os.path.basename(aar_dir).startswith(OLD_VERIFIER_JARS)
    for jar in filter(os.path.isfile, jars):
        with zipfile.ZipFile(jar) as archive:
            for entry in archive.namelist():
                if entry.endswith(".class") and not entry.startswith("META-INF/"):
                    archive.extract(entry, into)
                    if old_verifier:
                        with open(os.path.join(into, entry), "r+b") as handle:
                            handle.seek(6)
                            handle.write((50).to_bytes(2, "big"))


def package_of(manifest):
    with open(manifest, encoding="utf-8") as handle:
        return re.search(r'package="([^"]+)"', handle.read()).group(1)


def copy_fixed_res(source, into):
    """Copies a library's res, rewritten for aapt v1 and the Android 10 framework it links against."""
    shutil.copytree(source, into)
    for folder, _, files in os.walk(into):
        for name in files:
            if not name.endswith(".xml"):
                continue
            path = os.path.join(folder, name)
            with open(path, encoding="utf-8") as handle:
                text = handle.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
            if fixed != text:
                with open(path, "w", encoding="utf-8") as handle:
                    handle.write(fixed)


def own_r_ids():
    """Gives the Alipay SDK's own strings the numbers its R in src/main/java holds, which its
    classes read; aapt v1 cannot keep the other numbers there (its attr type must come first)."""
    with open(os.path.join(BASE, "src/main/java/com/alipay/sdk/R.java"), encoding="utf-8") as handle:
        strings = re.search(r"class string \{(.*?)\}", handle.read(), re.S).group(1)
    folder = os.path.join(TARGET, "own-r-ids")
    os.makedirs(os.path.join(folder, "values"), exist_ok=True)
    with open(os.path.join(folder, "values/public.xml"), "w", encoding="utf-8") as handle:
        handle.write("<resources>\n")
        for name, number in re.findall(r"int (alipay_\w+) = (\d+);", strings):
            handle.write('    <public type="string" name="%s" id="0x%08x"/>\n' % (name, int(number)))
        handle.write("</resources>\n")
    return folder


def link_resources():
    res_dirs = [os.path.join(BASE, "src/main/res"), os.path.join(CAPACITOR, "res")]
    packages = ["com.getcapacitor.android"]
    fixed_root = os.path.join(TARGET, "aar-res")
    shutil.rmtree(fixed_root, ignore_errors=True)
    aar_root = os.path.join(TARGET, "aar/main")
    for name in sorted(n for n in os.listdir(aar_root) if n.endswith(".aar")):
        aar = unpacked(os.path.join(aar_root, name))
        unpack_classes(aar, os.path.join(TARGET, "classes"))
        package = package_of(os.path.join(aar, "AndroidManifest.xml"))
        if os.path.isdir(os.path.join(aar, "res")) and os.listdir(os.path.join(aar, "res")):
            copy_fixed_res(os.path.join(aar, "res"), os.path.join(fixed_root, name))
            res_dirs.append(os.path.join(fixed_root, name))
        if package not in OWN_R_PACKAGES and package not in packages:
            packages.append(package)

    assets = os.path.join(TARGET, "merged-assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(CAPACITOR, "assets"), assets)
    if os.path.isdir(os.path.join(BASE, "src/main/assets")):
        shutil.copytree(os.path.join(BASE, "src/main/assets"), assets, dirs_exist_ok=True)

    res_dirs.append(own_r_ids())

    r_dir = os.path.join(TARGET, "generated-sources/r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    manifest = os.path.join(BASE, "src/main/AndroidManifest.xml")
    apk = os.path.join(TARGET, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", FRAMEWORK, "-J", r_dir, "-F", apk, "-A", assets,
               "--extra-packages", ":".join(packages)]
    for res in res_dirs:
        command += ["-S", res]
    run(*command)

    # androidx.core reads this styleable index, whose attribute (API 31) the framework lacks.
    core_r = os.path.join(r_dir, "androidx/core/R.java")
    with open(core_r, encoding="utf-8") as handle:
        text = handle.read()
    if "ColorStateListItem_android_lStar" not in text:
        text = text.replace("public static final int ColorStateListItem_alpha",
                            "public static final int ColorStateListItem_android_lStar = 0;\n"
                            "        public static final int ColorStateListItem_alpha", 1)
        with open(core_r, "w", encoding="utf-8") as handle:
            handle.write(text)

    config = os.path.join(TARGET, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w", encoding="utf-8") as handle:
        handle.write("android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n"
                     "android_custom_package=me.welnorio.app\n" % (manifest, assets, apk))


def unpack_test_aars():
    aar_root = os.path.join(TARGET, "aar/test")
    for name in sorted(os.listdir(aar_root)) if os.path.isdir(aar_root) else []:
        if name.endswith(".aar"):
            unpack_classes(unpacked(os.path.join(aar_root, name)), os.path.join(TARGET, "test-classes"))


def make_stub_certificate():
    tls = os.path.join(TARGET, "stub-tls")
    if os.path.isfile(os.path.join(tls, "trust.p12")):
        return
    os.makedirs(tls, exist_ok=True)
    server, cert, trust = (os.path.join(tls, name) for name in ("server.p12", "server.crt", "trust.p12"))
    run("keytool", "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
        "-dname", "CN=" + STUB_HOSTS[0], "-ext", "SAN=" + ",".join("dns:" + host for host in STUB_HOSTS),
        "-validity", "3650", "-storetype", "PKCS12", "-keystore", server, "-storepass", "changeit")
    run("keytool", "-exportcert", "-alias", "server", "-keystore", server, "-storepass", "changeit", "-file", cert)
    run("keytool", "-importcert", "-noprompt", "-alias", "server", "-file", cert, "-storetype", "PKCS12",
        "-keystore", trust, "-storepass", "changeit")
    with open(os.path.join(tls, "hosts"), "w", encoding="utf-8") as handle:
        handle.write("127.0.0.1 %s\n" % " ".join(STUB_HOSTS))


def main():
    if not os.path.isdir(CAPACITOR):
        run("npm", "ci", "--no-audit", "--no-fund", cwd=BASE)
    link_resources()
    unpack_test_aars()
    make_stub_certificate()


if __name__ == "__main__":
    main()
