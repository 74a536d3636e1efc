"""Stand-in for the app's update server: update.json (the app's and the microG/ReVanced versions and
the Hijri date corrections), changelog.txt, and response.php, which keeps each POSTed report in
reports.log of the state folder so a run can read it back. A run changes what update.json says by
editing update.json in the state folder (build() writes the defaults there)."""
import json
import os

HOSTS = ["www.update-server.example"]

DEFAULTS = {
    "stable": {"versionCode": 251, "versionName": "2.5.1", "cookiesVersion": "1", "publication_date": "19-05-2024"},
    "hijri": {"correction": 0, "correction_date": "2024.01.01"},
    "p_hijri": {"correction": 1, "correction_date": "2024.01.01"},
    "microg": {"versionCode": 240913008, "versionName": "0.3.1.4.240913"},
    "revanced": {"versionCode": 1541, "versionName": "19.16.39"},
}
CHANGELOG = "- تحسينات في سرعة التنزيل\n- إصلاح أخطاء\n"


def build(state):
    path = os.path.join(state, "update.json")
    if not os.path.exists(path):
        with open(path, "w") as f:
            json.dump(DEFAULTS, f, indent=1)


def handle(request):
    if request.path == "/update.json":
        with open(os.path.join(request.state, "update.json"), "rb") as f:
            return 200, "application/json", f.read()
    if request.path == "/changelog.txt":
        return 200, "text/plain; charset=utf-8", CHANGELOG
    if request.path == "/response.php" and request.method == "POST":
        with open(os.path.join(request.state, "reports.log"), "ab") as f:
            f.write(request.body + b"\n")
        return 200, "text/plain", "ok"
    return None
