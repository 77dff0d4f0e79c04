# Stand-in for the package site (https://packages.example/...) and the online check (http://www.samsung.com).
# Run as the IDE JVM's HTTP and HTTPS proxy (-Dhttp(s).proxyHost=127.0.0.1 -Dhttp(s).proxyPort=<port>): it serves
# the Linux package list and archives made at start-up from the sample folders under packages/, over TLS in a
# CONNECT tunnel, and answers 200 for the online check. Anything else is 404. Its certificate for
# packages.example is made once under tls/, with tls/trust.p12 (password "changeit") for the JVM's
# javax.net.ssl.trustStore.
import argparse
import io
import json
import os
import ssl
import subprocess
import tarfile
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SITE = "https://packages.example"
TLS = os.path.join(HERE, "tls")
BASE = "/ide/updates/v1/packages/"

# (list in the package list, sample folder under packages/, archive format)
PACKAGES = [
    ("sdks", "sdks/tizenrt", "tar.gz"),
    ("sdks", "sdks/linux", "zip"),
    ("toolchains", "toolchains/arm-none-eabi", "tar.gz"),
    ("toolchains", "toolchains/arm-linux-gnueabihf", "tar.gz"),
]


def files_under(root):
    for top, dirs, names in os.walk(root):
        dirs.sort()
        for name in sorted(names):
            path = os.path.join(top, name)
            yield path, os.path.relpath(path, root)


def archive(root, fmt):
    buf = io.BytesIO()
    if fmt == "zip":
        with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
            for path, name in files_under(root):
                z.write(path, name)
    else:
        with tarfile.open(fileobj=buf, mode="w:gz") as t:
            for path, name in files_under(root):
                t.add(path, name)
    return buf.getvalue()


def tls_context():
    cert, key, trust = (os.path.join(TLS, name) for name in ("site.pem", "site.key", "trust.p12"))
    if not os.path.exists(trust):
        os.makedirs(TLS, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                        "-days", "3650", "-subj", "/CN=packages.example",
                        "-addext", "subjectAltName=DNS:packages.example"], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "packages.example", "-file", cert,
                        "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def build_site():
    routes = {("http", "www.samsung.com", "/"): (b"online\n", "text/plain")}
    listing = {"sdks": [], "toolchains": []}
    for kind, folder, fmt in PACKAGES:
        root = os.path.join(HERE, "packages", folder)
        manifest = "sdk.manifest" if kind == "sdks" else "toolchain.manifest"
        with open(os.path.join(root, ".metadata", manifest)) as f:
            meta = json.load(f)
        install_dir = os.path.basename(folder)
        path = "%s%s/%s-%s.%s" % (BASE, kind, install_dir, meta["version"], fmt)
        routes[("https", "packages.example", path)] = (archive(root, fmt), "application/octet-stream")
        listing[kind].append({"label": meta["label"], "version": meta["version"],
                              "archiveURI": SITE + path, "installDir": install_dir})
    routes[("https", "packages.example", BASE + "packages_linux64.json")] = (
        json.dumps(listing, indent=2).encode(), "application/json")
    return routes


class Handler(BaseHTTPRequestHandler):
    scheme = "http"

    def do_CONNECT(self):
        if self.path.lower() != "packages.example:443":
            self.send_error(404)
            return
        self.send_response(200)
        self.end_headers()
        self.connection = self.server.tls.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.scheme = "https"
        self.close_connection = False

    def do_GET(self):
        url = urlsplit(self.path)
        host = (url.hostname or self.headers.get("Host", "").split(":")[0]).lower()
        body, ctype = self.server.routes.get((self.scheme, host, url.path or "/"), (None, None))
        if body is None:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--bind", default="127.0.0.1")
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    server.routes = build_site()
    server.tls = tls_context()
    print("package site ready on %s:%d" % (args.bind, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
