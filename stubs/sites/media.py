"""Stand-in for the web the link downloader reaches, all made at build time with Debian's ffmpeg:
- media.example: a direct video (clip.mp4, 2 s; with ?wait=N it answers N seconds late, so a
  download can be cancelled), the same as clip.ts (a kind of file the app does not take), an image
  (photo.jpg, also under pins/), pages holding the video (<name>.html, for yt-dlp's generic
  extractor; ?wait=N is handed on to the video), a page without media (about), a missing file (404)
  and a busy page (busy, 429); files are served with byte ranges, as yt-dlp asks for YouTube's;
- www.youtube.com: the watch pages of a video with a video-only mp4 and an m4a audio stream, and of
  an age-gated one that plays only with a signed-in cookie (SID);
- www.pinterest.com: the pin resource gallery-dl asks (one pin with an image, one with two, a video pin
  given as HLS with its 720p file);
- www.instagram.com: the media API gallery-dl asks for a post (one with two images, one sending to the
  login page);
- images.app.goo.gl and pin.it: the pages behind short links that FetchUrls reads."""
import json
import os
import re
import subprocess
import time

HOSTS = ["media.example", "www.youtube.com", "www.pinterest.com", "www.instagram.com", "images.app.goo.gl", "pin.it"]
FFMPEG = ["/usr/bin/ffmpeg", "-v", "error", "-y"]
CLIP = ["-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10"]
TONE = ["-f", "lavfi", "-i", "sine=frequency=440:duration=2"]
FILES = {
    "clip.mp4": CLIP + TONE + ["-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest"],
    "photo.jpg": ["-f", "lavfi", "-i", "color=c=blue:s=64x48", "-frames:v", "1"],
    "video.mp4": CLIP + ["-c:v", "libx264", "-pix_fmt", "yuv420p", "-an"],
    "audio.m4a": TONE + ["-c:a", "aac", "-vn"],
}
TYPES = {"mp4": "video/mp4", "m4a": "audio/mp4", "jpg": "image/jpeg", "ts": "video/mp2t"}
VIDEO = "StandInClip"
AGE_GATED = "AgeCheck001"
PINS = {"1234567890": ["blue.jpg"], "2345678901": ["first.jpg", "second.jpg"], "3456789012": "video"}
# Instagram posts by media id (gallery-dl asks by the id the shortcode stands for): CStandIn002 has two
# images; CStandIn401 is seen only when signed in.
POSTS = {"2642885616888401206": ("CStandIn002", ["first.jpg", "second.jpg"]), "2642885616888417589": None}
# Short image links: the image and its page as the imgres link holds them, encoded once more in the
# Google link around it (an image link with a query comes encoded twice).
IMAGES = {"/photo": ("https%3A%2F%2Fmedia.example%2Fphoto.jpg", "https%3A%2F%2Fmedia.example%2Fpage.html"),
          "/query": ("https%253A%252F%252Fmedia.example%252Fphoto.jpg%253Fsize%253D2",
                     "https%253A%252F%252Fmedia.example%252Fpage.html")}


def build(state):
    folder = os.path.join(state, "media")
    os.makedirs(folder, exist_ok=True)
    for name, args in FILES.items():
        path = os.path.join(folder, name)
        if not os.path.exists(path):
            subprocess.run(FFMPEG + args + [path + ".part." + name.rsplit(".", 1)[1]], check=True)
            os.replace(path + ".part." + name.rsplit(".", 1)[1], path)


def serve_file(request, name, kind):
    path = os.path.join(request.state, "media", name)
    if not os.path.exists(path):
        return None
    with open(path, "rb") as f:
        body = f.read()
    match = re.match(r"bytes=(\d+)-(\d*)", request.headers.get("Range") or "")
    if not match:
        return 200, kind, body, {"Accept-Ranges": "bytes"}
    start, end = int(match.group(1)), min(int(match.group(2) or len(body) - 1), len(body) - 1)
    return 206, kind, body[start:end + 1], {"Content-Range": f"bytes {start}-{end}/{len(body)}"}


def player_response(video_id, signed_in):
    details = {"videoId": video_id, "title": "Stand-in clip", "lengthSeconds": "2", "author": "Stand-in",
               "channelId": "UCstandin000000000000000", "isLiveContent": False, "viewCount": "7"}
    if video_id == AGE_GATED and not signed_in:
        reason = {"reason": {"simpleText": "Sign in to confirm your age"},
                  "subreason": {"simpleText": "This video may be inappropriate for some users."}}
        return {"playabilityStatus": {"status": "LOGIN_REQUIRED", "reason": "Sign in to confirm your age",
                                      "errorScreen": {"playerErrorMessageRenderer": reason},
                                      "desktopLegacyAgeGateReason": 1}, "videoDetails": details}
    return {"playabilityStatus": {"status": "OK"}, "videoDetails": details, "streamingData": {
        "expiresInSeconds": "21540", "adaptiveFormats": [
            {"itag": 137, "url": "https://media.example/yt/video.mp4", "mimeType": 'video/mp4; codecs="avc1.64000c"',
             "bitrate": 50000, "width": 160, "height": 120, "fps": 10, "quality": "tiny", "qualityLabel": "120p",
             "approxDurationMs": "2000"},
            {"itag": 140, "url": "https://media.example/yt/audio.m4a", "mimeType": 'audio/mp4; codecs="mp4a.40.2"',
             "bitrate": 130000, "quality": "tiny", "audioQuality": "AUDIO_QUALITY_MEDIUM", "audioSampleRate": "44100",
             "audioChannels": 1, "approxDurationMs": "2000"}]}}


def handle(request):
    if request.host == "media.example":
        name = request.path.rsplit("/", 1)[-1]
        if request.path.endswith(".html"):
            wait = "?wait=" + request.query["wait"] if "wait" in request.query else ""
            return 200, "text/html", (f'<html><head><title>Stand-in {name[:-5]}</title></head><body>'
                                      f'<video src="/clip.mp4{wait}" controls></video></body></html>')
        if name == "clip.mp4" and "wait" in request.query:
            time.sleep(int(request.query["wait"]))
        if request.path == "/about":
            return 200, "text/html", "<html><head><title>About</title></head><body>No media here.</body></html>"
        if request.path == "/busy":
            return 429, "text/html", "<html><body>Too Many Requests</body></html>"
        file = "photo.jpg" if request.path.startswith(("/pins/", "/ig/")) else name.replace(".ts", ".mp4")
        return serve_file(request, file, TYPES.get(name.rsplit(".", 1)[-1]))
    if request.host == "www.youtube.com" and request.path == "/watch" and request.query.get("v") in (VIDEO, AGE_GATED):
        pr = json.dumps(player_response(request.query["v"], "SID=" in (request.headers.get("Cookie") or "")))
        return 200, "text/html", (f"<html><head><title>Stand-in clip - YouTube</title></head><body><script>"
                                  f"var ytInitialPlayerResponse = {pr};</script><script>var ytInitialData = "
                                  '{"contents": {}};</script></body></html>')
    if request.host == "www.pinterest.com" and request.path == "/resource/PinResource/get/":
        pin = json.loads(request.query.get("data", "{}")).get("options", {}).get("id")
        if pin not in PINS:
            return 404, "application/json", '{"resource_response": {"status": "failure"}}'
        if PINS[pin] == "video":
            videos = {"V_HLSV4": {"url": "https://media.example/clip.m3u8", "width": 160},
                      "V_720P": {"url": "https://media.example/clip.mp4", "width": 160}}
            data = {"id": pin, "images": {"orig": {"url": "https://media.example/photo.jpg"}}, "videos": {"video_list": videos}}
            return 200, "application/json", json.dumps({"resource_response": {"status": "success", "data": data}})
        images = [{"images": {"orig": {"url": "https://media.example/pins/" + name}}, "id": str(i)}
                  for i, name in enumerate(PINS[pin])]
        data = {"id": pin, "images": images[0]["images"]}
        if len(images) > 1:
            data["carousel_data"] = {"carousel_slots": images}
        return 200, "application/json", json.dumps({"resource_response": {"status": "success", "data": data}})
    if request.host == "www.instagram.com" and request.path == "/accounts/login/":
        return 200, "text/html", "<html><head><title>Login</title></head><body>Log in to Instagram.</body></html>"
    media = re.fullmatch(r"/api/v1/media/(\d+)/info/", request.path)
    if request.host == "www.instagram.com" and media and media.group(1) in POSTS:
        if not POSTS[media.group(1)]:
            return 302, "text/html", "", {"Location": "https://www.instagram.com/accounts/login/"}
        code, names = POSTS[media.group(1)]
        items = [{"pk": media.group(1) + str(i), "image_versions2": {"candidates": [
            {"url": "https://media.example/ig/" + name, "width": 64, "height": 48}]}} for i, name in enumerate(names)]
        post = {"pk": media.group(1), "code": code, "like_count": 0, "taken_at": 0, "caption": None,
                "user": {"pk": "1", "username": "standin"}, "carousel_media": items}
        return 200, "application/json", json.dumps({"items": [post], "more_available": False})
    if request.host == "images.app.goo.gl" and request.path in IMAGES:
        image, page = IMAGES[request.path]
        return 200, "text/html", ('<html><body><a href="https://www.google.com/url?q=https://www.google.com/imgres'
                                  f'%3Fimgurl%3D{image}%26imgrefurl%3D{page}">image</a></body></html>')
    if request.host == "pin.it":
        pin = {"/abcd": "1234567890", "/many": "2345678901"}.get(request.path)
        if pin:
            return 200, "text/html", ('<html><script>{"current_url":"https://www.pinterest.com/pin/'
                                      f'{pin}/sent/?invite_code=x&sender=y"}}</script></html>')
    return None
