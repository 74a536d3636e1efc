"""Stand-in for the app's file hosts: the python and ffmpeg archives for every arch
(libs/<name>/<version>/<name>_<arch>.zip), the app's, microG's and ReVanced's APKs, and the cookies
archive. The python archive holds what the app runs under usr/: yt_dlp, gallery_dl and speedtest.py
from Debian's yt-dlp, gallery-dl and speedtest-cli packages in lib/python3.11/site-packages/, and the
stand-ins' CA certificate as etc/tls/cert.pem; the ffmpeg archive holds in usr/lib/ the shared
libraries of ffmpeg itself that Debian's ffmpeg loads (libav*, libsw*, libpostproc; the program is
the native stand-in stubs/native/lib/arm/libffmpeg.so). The cookies archive holds the signed-in
session that the YouTube stand-in (media.py) lets past its age check: the SID cookie. Each APK is the
app's package as built here (target/resources.ap_: manifest, resources.arsc, res/) with a
stand-in.txt naming what it stands for."""
import os
import re
import subprocess
import zipfile

HOSTS = ["dl.vd-app.example", "www.vd-app.example", "downloads.example", "app-site.example"]
DIST = "/usr/lib/python3/dist-packages"
SITE = "usr/lib/python3.11/site-packages/"
COOKIES = "# Netscape HTTP Cookie File\n.youtube.com\tTRUE\t/\tTRUE\t4102444800\tSID\tstand-in-session\n"


def archive(path, entries):
    with zipfile.ZipFile(path + ".part", "w", zipfile.ZIP_DEFLATED) as z:
        for name, source in entries:
            if source is None:
                z.writestr(name, "")
            elif isinstance(source, str) and os.path.isdir(source):
                for root, dirs, files in os.walk(source):
                    dirs[:] = [d for d in dirs if d != "__pycache__"]
                    for f in files:
                        full = os.path.join(root, f)
                        z.write(full, name + os.path.relpath(full, source))
            elif isinstance(source, str):
                z.write(source, name)
            else:
                z.writestr(name, source)
    os.replace(path + ".part", path)


def build(state):
    libs = os.path.join(state, "libs")
    os.makedirs(libs, exist_ok=True)
    python = os.path.join(libs, "python.zip")
    cert = os.path.join(state, "cert.pem")
    if not os.path.exists(python) or os.path.getmtime(python) < os.path.getmtime(cert):
        archive(python, [(SITE + "yt_dlp/", DIST + "/yt_dlp"), (SITE + "gallery_dl/", DIST + "/gallery_dl"),
                         (SITE + "speedtest.py", DIST + "/speedtest.py"), ("usr/etc/tls/cert.pem", cert)])
    ffmpeg = os.path.join(libs, "ffmpeg.zip")
    if not os.path.exists(ffmpeg) or os.path.getmtime(ffmpeg) < os.path.getmtime(__file__):
        ldd = subprocess.run(["ldd", "/usr/bin/ffmpeg"], capture_output=True, text=True, check=True).stdout
        found = re.findall(r"^\s*(lib(?:av(?:codec|device|filter|format|util)|sw(?:resample|scale)|postproc)\.so\S*) => (\S+)", ldd, re.M)
        archive(ffmpeg, [("usr/lib/", None)] + [("usr/lib/" + name, os.path.realpath(path)) for name, path in found])
    if not os.path.exists(os.path.join(libs, "cookies.zip")):
        archive(os.path.join(libs, "cookies.zip"), [("dlp_cookies", COOKIES.encode()), ("dlg_cookies", COOKIES.encode())])


def handle(request):
    parts = request.path.strip("/").split("/")
    name = parts[-1]
    if parts[0] == "libs" and len(parts) == 4 and name.startswith(parts[1] + "_") and name.endswith(".zip"):
        path = os.path.join(request.state, "libs", parts[1] + ".zip")
    elif name == "cookies.zip":
        path = os.path.join(request.state, "libs", "cookies.zip")
    elif name.endswith(".apk") and parts[0] in ("app", "apps"):
        apk = os.path.join(request.state, "libs", name)
        package = os.path.join(os.path.dirname(request.state), "resources.ap_")
        if not os.path.exists(apk) or os.path.getmtime(apk) < os.path.getmtime(package):
            with zipfile.ZipFile(package) as z:
                archive(apk, [(n, z.read(n)) for n in z.namelist()] + [("stand-in.txt", f"stand-in {request.host}{request.path}".encode())])
        path = apk
    else:
        return None
    if not os.path.exists(path):
        return None
    with open(path, "rb") as f:
        return 200, "application/octet-stream", f.read()
