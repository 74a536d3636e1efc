#!/usr/bin/env python3
"""Stand-in for the servers the app talks to (update server, library and APK host, package index,
prayer table, pages behind short links, media pages, speed test servers), all on this machine.

  server.py build <state dir> <address>   writes the hosts file, a CA and a certificate for every
                                          host name, and what each site module builds
  server.py serve <state dir>             serves HTTPS on 443 and HTTP on 80 of that address

Each module in stubs/sites/ names its HOSTS and answers handle(request) with (status, content type,
body[, headers]) or None (404); an optional build(state) prepares its files.
"""
import importlib
import os
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
SITES = [importlib.import_module("sites." + n[:-3])
         for n in sorted(os.listdir(os.path.join(HERE, "sites"))) if n.endswith(".py") and n != "__init__.py"]


class Request:
    def __init__(self, handler, state):
        url = urlsplit(handler.path)
        self.state = state
        self.method = handler.command
        self.host = (handler.headers.get("Host") or "").split(":")[0]
        self.path = url.path
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        self.headers = handler.headers
        length = int(handler.headers.get("Content-Length") or 0)
        self.body = handler.rfile.read(length) if length else b""
        self.form = {k: v[0] for k, v in parse_qs(self.body.decode("utf-8", "replace")).items()}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self):
        request = Request(self, self.server.state)
        result = None
        for site in SITES:
            if request.host in site.HOSTS:
                result = site.handle(request)
                break
        status, kind, body, headers = (result + ({},))[:4] if result else (404, "text/plain", b"not found", {})
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers.items():
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    do_GET = do_POST = do_HEAD = answer

    def log_message(self, *args):
        pass


def hosts():
    return sorted({h for site in SITES for h in site.HOSTS})


def build(state, address):
    os.makedirs(state, exist_ok=True)
    with open(os.path.join(state, "hosts"), "w") as f:
        f.writelines([f"{address} {h}\n" for h in hosts()] + ["127.0.0.1 localhost\n"])
    key, cert, ca = (os.path.join(state, n) for n in ("server.key", "server.pem", "cert.pem"))
    sans = "subjectAltName=" + ",".join("DNS:" + h for h in hosts()) + "\n"
    ext = os.path.join(state, "san.ext")
    if not os.path.exists(ext) or open(ext).read() != sans:
        with open(ext, "w") as f:
            f.write(sans)
        run = lambda *a: subprocess.run(a, check=True, capture_output=True)
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-subj", "/CN=Stand-in CA",
            "-keyout", os.path.join(state, "ca.key"), "-out", ca)
        run("openssl", "req", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=stand-in", "-keyout", key,
            "-out", os.path.join(state, "server.csr"))
        run("openssl", "x509", "-req", "-in", os.path.join(state, "server.csr"), "-CA", ca, "-CAkey",
            os.path.join(state, "ca.key"), "-CAcreateserial", "-days", "3650", "-extfile", ext,
            "-out", cert)
        store = os.path.join(state, "truststore.jks")
        if os.path.exists(store):
            os.remove(store)
        run("keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", ca, "-keystore", store,
            "-storepass", "changeit", "-storetype", "JKS")
    for site in SITES:
        if hasattr(site, "build"):
            site.build(state)


def serve(state):
    with open(os.path.join(state, "hosts")) as f:
        address = f.readline().split()[0]
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(state, "server.pem"), os.path.join(state, "server.key"))
    servers = []
    for port, tls in ((443, True), (80, False)):
        server = ThreadingHTTPServer((address, port), Handler)
        server.daemon_threads = True
        server.state = state
        if tls:
            server.socket = context.wrap_socket(server.socket, server_side=True)
        servers.append(server)
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    servers[0].serve_forever()


if __name__ == "__main__":
    if sys.argv[1] == "build":
        build(sys.argv[2], sys.argv[3])
    else:
        serve(sys.argv[2])
