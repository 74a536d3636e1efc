"""Stand-in part of the app's native Python: resolves the stand-in servers' names from the hosts
file that stubs/server.py writes, and trusts the certificate in SSL_CERT_FILE (the python archive's
etc/tls/cert.pem) also where a program asks certifi or requests' bundle, as the JVM does with
jdk.net.hosts.file and its trust store."""
import os
import socket

_names = {}
if os.path.exists(os.environ.get("STUBS_HOSTS", "")):
    with open(os.environ["STUBS_HOSTS"]) as f:
        for line in f:
            address, *names = line.split() or [None]
            _names.update(dict.fromkeys(names, address))

_getaddrinfo = socket.getaddrinfo


def _resolve(host, *args, **kwargs):
    return _getaddrinfo(_names.get(host, host), *args, **kwargs)


socket.getaddrinfo = _resolve

# requests takes a bundle named in the environment first; the machine's own may name one.
if os.environ.get("SSL_CERT_FILE"):
    os.environ["REQUESTS_CA_BUNDLE"] = os.environ["SSL_CERT_FILE"]

try:
    import certifi

    if os.environ.get("SSL_CERT_FILE"):
        certifi.where = lambda: os.environ["SSL_CERT_FILE"]
except ImportError:
    pass
