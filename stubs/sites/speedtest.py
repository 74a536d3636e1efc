"""Stand-in for the speed test servers that speedtest-cli (Debian's 2.1.3, the app's speedtest.py)
talks to: www.speedtest.net's configuration (speedtest-config.php: the client, thread counts and
test lengths of a few seconds, so a run takes seconds), its server lists (speedtest-servers*.php,
one test server on this machine), the test server itself (latency.txt, random<S>x<S>.jpg downloads
of random bytes, upload.php taking the POSTed body and answering its size), and the share call
(api/api.php, which draws the result as a small PNG card into speedtest/<id>.png of the state folder and
answers resultid=<id>) with that image at http://www.speedtest.net/result/<id>.png."""
import os
import struct
import threading
import zlib

SERVER = "speedtest.test-server.example"
HOSTS = ["www.speedtest.net", "c.speedtest.net", SERVER]

CONFIG = """<?xml version="1.0" encoding="UTF-8"?>
<settings>
<client ip="127.0.0.1" lat="23.5880" lon="58.3829" isp="Stand-in ISP" isprating="3.7" rating="0" ispdlavg="0" ispulavg="0" loggedin="0" country="OM"/>
<server-config threadcount="2" ignoreids="" notonmap="" forcepingid="" preferredserverid=""/>
<download testlength="2" initialtest="250K" mintestsize="250K" threadsperurl="1"/>
<upload testlength="2" ratio="4" initialtest="0" mintestsize="32K" threads="2" maxchunksize="512K" maxchunkcount="4" threadsperurl="1"/>
</settings>
"""
SERVERS = f"""<?xml version="1.0" encoding="UTF-8"?>
<settings>
<servers>
<server url="https://{SERVER}/speedtest/upload.php" lat="23.6100" lon="58.5400" name="Muscat" country="Oman" cc="OM" sponsor="Stand-in Speedtest" id="1001" host="{SERVER}:443"/>
</servers>
</settings>
"""
BLOCK = os.urandom(1 << 16)
_lock = threading.Lock()


def png(width, height, rows):
    """A PNG of 8-bit RGB rows (each a bytes object of width * 3)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + row for row in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def result_image(download, upload, ping):
    """A 300x135 card like speedtest.net's: a shaded background and three bars, download (blue),
    upload (green) and ping (orange), each as long as its value (kbit/s scaled to the width, ping
    in pixels)."""
    width, height = 300, 135
    bars = [(min(width, download * width // 1000000 or 1), b"\x21\x6f\xd3"),
            (min(width, upload * width // 1000000 or 1), b"\x2e\xa0\x4b"),
            (min(width, max(ping, 1)), b"\xe6\x7e\x22")]
    rows = []
    for y in range(height):
        length, colour = bars[y // 45] if 15 <= y % 45 < 30 else (0, b"")
        shade = bytes(v for x in range(length, width) for v in (255 - (x * y) % 23, 255 - (x + y) % 19, 250))
        rows.append(colour * length + shade)
    return png(width, height, rows)


def share(request):
    form = request.form
    try:
        download, upload, ping = int(form["download"]), int(form["upload"]), int(form["ping"])
    except (KeyError, ValueError):
        return 400, "text/plain", "bad request"
    folder = os.path.join(request.state, "speedtest")
    with _lock:
        os.makedirs(folder, exist_ok=True)
        result = 1000000 + len(os.listdir(folder))
        with open(os.path.join(folder, f"{result}.png"), "wb") as f:
            f.write(result_image(download, upload, ping))
    return 200, "text/plain", f"resultid={result}&date=&time=&rating=0"


def handle(request):
    path = request.path
    if request.host in ("www.speedtest.net", "c.speedtest.net"):
        if path == "/speedtest-config.php":
            return 200, "text/xml", CONFIG
        if path in ("/speedtest-servers-static.php", "/speedtest-servers.php"):
            return 200, "text/xml", SERVERS
        if path == "/api/api.php" and request.method == "POST":
            return share(request)
        if path.startswith("/result/") and path.endswith(".png"):
            image = os.path.join(request.state, "speedtest", os.path.basename(path))
            if os.path.exists(image):
                with open(image, "rb") as f:
                    return 200, "image/png", f.read()
        return None
    if path == "/speedtest/latency.txt":
        return 200, "text/plain", "test=test"
    if path == "/speedtest/upload.php" and request.method == "POST":
        return 200, "text/plain", f"size={len(request.body)}"
    name = os.path.basename(path)
    if path.startswith("/speedtest/random") and name.endswith(".jpg") and "x" in name:
        try:
            side = int(name[len("random"):-len(".jpg")].split("x")[0])
        except ValueError:
            return None
        size = side * side // 8
        return 200, "image/jpeg", (BLOCK * (size // len(BLOCK) + 1))[:size]
    return None
