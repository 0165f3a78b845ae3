#!/usr/bin/env python3
"""Build steps Gradle's Android plugin would do: fetch the flat dependency list (build/deps.txt), unpack the
AARs and jars onto the class path, compile res/ with the libraries' res through Debian's aapt into R classes and a
resource apk, generate view-binding classes (package databinding) and Robolectric's test config."""
import glob, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

T = "target"
GEN = f"{T}/generated-sources/app"
FW = "/usr/share/android-framework-res/framework-res.apk"
APP = "com.nextappstm.nextmovie"
A = "{http://schemas.android.com/apk/res/android}"


def fetch():
    if os.path.exists(f"{T}/deps/done"):
        return
    scope, deps = "compile", []
    for tok in open("build/deps.txt").read().split():
        if tok in ("test", "plugin"):
            scope = {"test": "test", "plugin": "provided"}[tok]
            continue
        g, a, v, *t = tok.split(":")
        deps.append(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                    f"<type>{t[0] if t else 'jar'}</type><scope>{scope}</scope><exclusions><exclusion>"
                    "<groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    os.makedirs(f"{T}/deps", exist_ok=True)
    open(f"{T}/deps/pom.xml", "w").write(
        "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId>"
        f"<version>1</version><dependencies>{''.join(deps)}</dependencies></project>")
    subprocess.run(["mvn", "-q", "-B", "-f", f"{T}/deps/pom.xml",
                    "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
                    "-Dmdep.useSubDirectoryPerScope=true", f"-DoutputDirectory={os.path.abspath(T)}/deps"],
                   check=True)
    open(f"{T}/deps/done", "w").close()


def unpack():
    """Classes of every jar and AAR onto the class path; each AAR's res and R package kept for aapt."""
    libs = []
    for scope, out in (("compile", f"{T}/classes"), ("test", f"{T}/test-classes")):
        for f in sorted(glob.glob(f"{T}/deps/{scope}/*")):
            z = zipfile.ZipFile(f)
            jars = [z] if f.endswith(".jar") else []
            for n in z.namelist():
                if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                    jars.append(zipfile.ZipFile(z.open(n)))
            for j in jars:
                j.extractall(out, [n for n in j.namelist() if not re.search(r"module-info|META-INF/(versions/|.*\.(SF|RSA|DSA|EC)$)", n)])
            if f.endswith(".aar") and scope == "compile":
                name = os.path.basename(f)[:-4]
                res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
                z.extractall(f"{T}/aar/{name}", res)
                if "R.txt" in z.namelist() and z.read("R.txt").strip():
                    pkg = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
                    libs.append(pkg)
                if res:
                    libs.append("res:" + name)
    return libs


def known(kind):
    out = subprocess.run(["aapt", "dump", "resources", FW], capture_output=True, text=True).stdout
    return set(re.findall(rf" android:{kind}/(\w+):", out))


def patch(path, attrs, colors, macros):
    s = open(path, encoding="utf-8").read()
    o = s
    s = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], s)
    if "/values" in path:
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", s)
        s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s*format="[^"]*"', "", m.group(0)), s)
        s = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if m.group(1) in attrs else
                   f'<attr name="android_{m.group(1)}" format="{"float" if m.group(1) == "lStar" else "reference|string|integer|boolean|color|float|dimension|fraction"}"/>', s)
        s = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>', lambda m: m.group(0) if m.group(1) in attrs else "", s)
        s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
    else:
        s = re.sub(r'@id/', "@+id/", s).replace("@navigation/", "@xml/")
        s = re.sub(r'android:lStar=', "app:lStar=", s)
        if "app:lStar" in s and "xmlns:app" not in s:
            s = s.replace("xmlns:android=", 'xmlns:app="http://schemas.android.com/apk/res-auto" xmlns:android=', 1)
        s = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in attrs else "", s)
    s = re.sub(r'@android:color/(\w+)', lambda m: m.group(0) if m.group(1) in colors else "#ff808080", s)
    if s != o:
        open(path, "w", encoding="utf-8").write(s)


def resources(libs):
    attrs, colors = known("attr"), known("color")
    shutil.rmtree(f"{T}/res", ignore_errors=True)
    shutil.copytree("src/main/res", f"{T}/res/app")
    for nav in glob.glob(f"{T}/res/app/navigation/*.xml"):
        os.makedirs(f"{T}/res/app/xml", exist_ok=True)
        shutil.move(nav, f"{T}/res/app/xml/")
    shutil.rmtree(f"{T}/res/app/navigation", ignore_errors=True)
    dirs = [f"{T}/res/app"]
    for lib in libs:
        if lib.startswith("res:"):
            shutil.copytree(f"{T}/aar/{lib[4:]}/res", f"{T}/res/{lib[4:]}")
            dirs.append(f"{T}/res/{lib[4:]}")
    files = glob.glob(f"{T}/res/*/*/*.xml")
    macros = {}
    for f in files:
        if "/values" in f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()))
    for f in files:
        patch(f, attrs, colors, macros)
    os.makedirs(GEN, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M",
           "src/main/AndroidManifest.xml", "-I", FW, "-J", GEN, "-F", f"{T}/resources.ap_",
           "--extra-packages", ":".join(sorted({l for l in libs if not l.startswith("res:")}))]
    for d in dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    navs = [os.path.basename(n)[:-4] for n in glob.glob("src/main/res/navigation/*.xml")]
    r = f"{GEN}/{APP.replace('.', '/')}/R.java"
    s = open(r).read()
    ids = "".join(f"public static final int {n}=" + re.search(rf"int {n}=(0x\w+);", s).group(1) + ";" for n in navs)
    if "class navigation" not in s:
        open(r, "w").write(s.rstrip()[:-1] + "public static final class navigation {" + ids + "}\n}\n")


def java_type(tag):
    if "." in tag:
        return tag
    if tag in ("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView"):
        return "android.view." + tag
    return ("android.webkit." if tag == "WebView" else "android.widget.") + tag


def camel(s, upper=False):
    p = s.split("_")
    s = p[0] + "".join(x[:1].upper() + x[1:] for x in p[1:])
    return s[:1].upper() + s[1:] if upper else s


def bindings():
    out = f"{GEN}/databinding"
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    for f in sorted(glob.glob("src/main/res/layout/*.xml")):
        name = os.path.basename(f)[:-4]
        cls = camel(name, True) + "Binding"
        root = ET.parse(f).getroot()
        rtype = java_type(root.tag)
        fields, binds = [], []
        for e in root.iter():
            vid = e.get(A + "id")
            if not vid:
                continue
            n = vid.split("/")[1]
            if e is root:
                t = rtype
                binds.append(f"this.{camel(n)} = root;")
            elif e.tag == "include":
                t = "databinding." + camel(e.get("layout").split("/")[1], True) + "Binding"
                binds.append(f"this.{camel(n)} = {t}.bind(root.findViewById(R.id.{n}));")
            else:
                t = java_type(e.tag if e.tag != "fragment" else "View")
                binds.append(f"this.{camel(n)} = root.findViewById(R.id.{n});")
            fields.append(f"public final {t} {camel(n)};")
        open(f"{out}/{cls}.java", "w").write(f"""package databinding;
import android.view.*;
import {APP}.R;
public final class {cls} {{
private final {rtype} rootView;
{chr(10).join(fields)}
private {cls}({rtype} root) {{ this.rootView = root; {" ".join(binds)} }}
public {rtype} getRoot() {{ return rootView; }}
public static {cls} inflate(LayoutInflater i) {{ return inflate(i, null, false); }}
public static {cls} inflate(LayoutInflater i, ViewGroup p, boolean a) {{ return bind(i.inflate(R.layout.{name}, p, a)); }}
public static {cls} bind(View v) {{ return new {cls}(({rtype}) v); }}
}}
""")


if __name__ == "__main__":
    fetch()
    libs = open(f"{T}/libs.txt").read().split() if os.path.exists(f"{T}/libs.txt") else None
    if libs is None:
        libs = unpack()
        open(f"{T}/libs.txt", "w").write(" ".join(libs))
    resources(libs)
    bindings()
    os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
    open(f"{T}/test-classes/com/android/tools/test_config.properties", "w").write(
        f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
        f"android_resource_apk={os.path.abspath(T)}/resources.ap_\nandroid_custom_package={APP}\n")
