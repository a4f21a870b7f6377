#!/usr/bin/env python3
"""The one stand-in server for every outside server the app talks to (see README.md): HTTP on
127.0.0.1:8787 (panel, IPTV) and HTTPS on 127.0.0.1:443 picked by the Host header (TMDB, football,
games, QR images). Python 3 stdlib only."""
import os
import re
import signal
import ssl
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote

sys.dont_write_bytecode = True  # no __pycache__ in the work tree
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from common import HERE, reply  # noqa: E402
import football  # noqa: E402
import games  # noqa: E402
import iptv  # noqa: E402
import media  # noqa: E402
import panel  # noqa: E402
import tmdb  # noqa: E402

HTTP_PORT = int(os.environ.get("STUBS_HTTP_PORT", "8787"))
HTTPS_PORT = int(os.environ.get("STUBS_HTTPS_PORT", "443"))
QUIET = os.environ.get("STUBS_QUIET", "") == "1"


class Req:
    """One parsed request: method, host, collapsed path, query and form values (first of each)."""

    def __init__(self, handler, body):
        self.method = handler.command
        self.headers = handler.headers
        self.host = (handler.headers.get("Host") or "").split(":")[0].lower()
        # Repeated slashes ("//api/...") are collapsed before routing.
        path, _, query = handler.path.partition("?")
        self.path = unquote(re.sub(r"/{2,}", "/", path))
        self.query = {k: v[0] for k, v in parse_qs(query, keep_blank_values=True).items()}
        self.form = {}
        ctype = handler.headers.get("Content-Type") or ""
        if body and "x-www-form-urlencoded" in ctype:
            self.form = {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}

    def arg(self, name, default=""):
        return self.form.get(name, self.query.get(name, default))

    def bearer(self):
        auth = self.headers.get("Authorization") or ""
        return auth[7:].strip() if auth.lower().startswith("bearer ") else ""


def qrserver(req):
    """Stand-in for the QR image service: /v1/create-qr-code/?size=WxH&data=...&margin=N."""
    if req.path.rstrip("/") != "/v1/create-qr-code":
        return reply(404, b"not found", "text/plain")
    data = req.query.get("data", "")
    if not data:
        return reply(400, b"missing data", "text/plain")
    m = re.match(r"(\d+)x(\d+)", req.query.get("size", "200x200"))
    size = min(1000, max(10, int(m.group(1)))) if m else 200
    margin = int(req.query.get("margin", "0") or 0) if req.query.get("margin", "0").isdigit() else 0
    return reply(200, media.qr_png(data, size, margin), "image/png")


def media_png(req):
    m = re.match(r"/media/(\w+)/([\w.-]+)\.png$", req.path)
    return reply(200, media.named_png(m.group(1), m.group(2)), "image/png") if m else None


HTTPS_HOSTS = {
    "api.themoviedb.org": tmdb.api,
    "image.tmdb.org": tmdb.images,
    "sports-api.example": football.handle,
    "games-api.example": games.handle,
    "api.qrserver.com": qrserver,
}


def route_http(req):
    if req.path.startswith("/panel/"):
        return panel.handle(req)
    return media_png(req) or iptv.handle(req) or reply(404, {"error": "not found"})


def route_https(req):
    fn = HTTPS_HOSTS.get(req.host)
    return fn(req) if fn else reply(421, {"error": "unknown host %s" % req.host})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    router = staticmethod(route_http)
    server_version = "stubs/1.0"

    def _serve(self):
        started = time.time()
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        try:
            status, headers, ctype, data = self.router(Req(self, body))
        except Exception as exc:  # a bug in a stand-in must not kill the server
            status, headers, ctype, data = reply(500, {"error": repr(exc)})
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)
        if not QUIET:
            sys.stderr.write("stubs: %s %s%s -> %d (%d ms)\n" % (
                self.command, self.headers.get("Host", ""), self.path[:120], status,
                (time.time() - started) * 1000))

    do_GET = do_POST = do_HEAD = _serve

    def log_message(self, *args):
        pass


class HttpsHandler(Handler):
    router = staticmethod(route_https)

    def setup(self):
        # The TLS handshake runs here, in the connection's own thread, not in the accept loop.
        self.request.do_handshake()
        super().setup()


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        if not QUIET:
            sys.stderr.write("stubs: connection error: %r\n" % (sys.exc_info()[1],))


def main():
    try:
        servers = [Server(("127.0.0.1", HTTP_PORT), Handler)]
        if HTTPS_PORT:
            tls = Server(("127.0.0.1", HTTPS_PORT), HttpsHandler)
            ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
            ctx.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
            tls.socket = ctx.wrap_socket(tls.socket, server_side=True, do_handshake_on_connect=False)
            servers.append(tls)
    except OSError as exc:
        sys.exit("stubs: cannot listen (%s); is another copy running?" % exc)
    for s in servers:
        threading.Thread(target=s.serve_forever, kwargs={"poll_interval": 0.1}, daemon=True).start()
    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    print("stubs ready: http://127.0.0.1:%d https://127.0.0.1:%d" % (HTTP_PORT, HTTPS_PORT), flush=True)
    stop.wait()
    for s in servers:
        s.shutdown()
        s.server_close()


if __name__ == "__main__":
    main()
