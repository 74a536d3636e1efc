"""Stand-in for the Python package index: pypi.org's JSON API (/pypi/<project>/json) and its file
host files.pythonhosted.org. It holds the projects installed from Debian's packages under
/usr/lib/python3/dist-packages (yt-dlp, gallery-dl, speedtest-cli, mutagen, websockets, urllib3,
requests, charset-normalizer, idna, certifi, ...): for each it answers the installed version (as the
index does, normalised, e.g. yt-dlp 2023.3.4) and one wheel, <name>-<version>-py3-none-any.whl,
built from the installed modules that top_level.txt names plus a .dist-info. It also holds the
project `cookies` as the app's cookie files (what files.py puts in app-site.example/app/cookies.zip),
at the update server's stable.cookiesVersion. Any other name answers 404, as the index does."""
import base64
import glob
import hashlib
import io
import json
import os
import re
import threading
import zipfile

from . import files

HOSTS = ["pypi.org", "files.pythonhosted.org"]
DIST = "/usr/lib/python3/dist-packages"
FILES = "https://files.pythonhosted.org/packages/py3/%s/%s/%s"
_lock = threading.Lock()


def canonical(name):
    return re.sub(r"[-_.]+", "-", name).lower()


def installed(project):
    """Name, version, metadata text and the files of the top-level modules of an installed project."""
    for meta in glob.glob(os.path.join(DIST, "*.egg-info")) + glob.glob(os.path.join(DIST, "*.dist-info")):
        text = ""
        for f in ("PKG-INFO", "METADATA"):
            if os.path.isfile(os.path.join(meta, f)):
                text = open(os.path.join(meta, f), encoding="utf-8").read()
        fields = dict(re.findall(r"^(Name|Version): (.*)$", text, re.M))
        if canonical(fields.get("Name", "")) != canonical(project):
            continue
        top = os.path.join(meta, "top_level.txt")
        modules = sorted({line.split("/")[0] for line in open(top).read().split()}) if os.path.exists(top) else []
        files = []
        for module in modules:
            if os.path.isdir(os.path.join(DIST, module)):
                for root, dirs, names in os.walk(os.path.join(DIST, module)):
                    dirs[:] = [d for d in dirs if d != "__pycache__"]
                    files += [os.path.join(root, n) for n in names]
            elif os.path.isfile(os.path.join(DIST, module + ".py")):
                files.append(os.path.join(DIST, module + ".py"))
        return fields["Name"], fields["Version"], text, [(os.path.relpath(f, DIST), f) for f in sorted(files)]
    return None


def cookies(state):
    with open(os.path.join(state, "update.json")) as f:
        version = json.load(f)["stable"]["cookiesVersion"]
    entries = [(n, files.COOKIES.encode()) for n in ("dlp_cookies", "dlg_cookies")]
    return "cookies", version, f"Metadata-Version: 2.1\nName: cookies\nVersion: {version}\n", entries


def wheel(state, name, version, metadata, entries):
    """Writes the wheel (once per name and version) into the state folder; returns its file name."""
    dist = re.sub(r"[-_.]+", "_", name)
    filename = f"{dist}-{version}-py3-none-any.whl"
    path = os.path.join(state, "pypi", filename)
    with _lock:
        if not os.path.exists(path):
            info = f"{dist}-{version}.dist-info/"
            entries = [(n, d if isinstance(d, bytes) else open(d, "rb").read()) for n, d in entries] + [(info + "METADATA", metadata.encode()),
                                 (info + "WHEEL", b"Wheel-Version: 1.0\nGenerator: stand-in\nRoot-Is-Purelib: true\nTag: py3-none-any\n")]
            record = "".join(f"{n},sha256={base64.urlsafe_b64encode(hashlib.sha256(d).digest()).rstrip(b'=').decode()},{len(d)}\n"
                             for n, d in entries) + info + "RECORD,,\n"
            os.makedirs(os.path.dirname(path), exist_ok=True)
            buffer = io.BytesIO()
            with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as z:
                for n, d in entries + [(info + "RECORD", record.encode())]:
                    z.writestr(n, d)
            with open(path + ".part", "wb") as f:
                f.write(buffer.getvalue())
            os.replace(path + ".part", path)
    return filename


def handle(request):
    parts = request.path.strip("/").split("/")
    if request.host == "pypi.org" and len(parts) == 3 and parts[0] == "pypi" and parts[2] == "json":
        project = cookies(request.state) if canonical(parts[1]) == "cookies" else installed(parts[1])
        if project is None:
            return 404, "application/json", json.dumps({"message": "Not Found"})
        name, version = project[0], project[1]
        filename = wheel(request.state, *project)
        data = open(os.path.join(request.state, "pypi", filename), "rb").read()
        url = FILES % (canonical(name)[0], canonical(name), filename)
        summary = re.search(r"^Summary: (.*)$", project[2], re.M)
        return 200, "application/json", json.dumps({
            "info": {"name": name, "version": version, "summary": summary.group(1) if summary else "",
                     "package_url": f"https://pypi.org/project/{name}/",
                     "release_url": f"https://pypi.org/project/{name}/{version}/"},
            "urls": [{"filename": filename, "packagetype": "bdist_wheel", "python_version": "py3", "size": len(data),
                      "digests": {"sha256": hashlib.sha256(data).hexdigest()}, "url": url}]})
    if request.host == "files.pythonhosted.org" and parts[0] == "packages":
        path = os.path.join(request.state, "pypi", os.path.basename(request.path))
        if os.path.exists(path):
            with open(path, "rb") as f:
                return 200, "application/octet-stream", f.read()
    return None
