"""Helpers shared by the stand-ins in stubs/: replies, byte ranges, data files, text matching."""
import json
import os
import re
import unicodedata

HERE = os.path.dirname(os.path.abspath(__file__))
HTTP_BASE = "http://127.0.0.1:%s" % os.environ.get("STUBS_HTTP_PORT", "8787")


def load(name):
    """Reads stubs/data/<name>.json; "{http}" in any string becomes this server's HTTP address."""
    with open(os.path.join(HERE, "data", name + ".json"), encoding="utf-8") as f:
        return json.loads(f.read().replace("{http}", HTTP_BASE))


def reply(status=200, body=b"", ctype="application/json; charset=utf-8", headers=None):
    if not isinstance(body, (bytes, bytearray)):
        body = json.dumps(body, ensure_ascii=False).encode("utf-8")
    return status, dict(headers or {}), ctype, bytes(body)


def ranged(req, data, ctype, headers=None):
    """Serves bytes with single-range support, so players can seek."""
    h = dict(headers or {}, **{"Accept-Ranges": "bytes"})
    m = re.match(r"bytes=(\d*)-(\d*)$", req.headers.get("Range") or "")
    if not m or not (m.group(1) or m.group(2)):
        return reply(200, data, ctype, h)
    size = len(data)
    if m.group(1):
        start, end = int(m.group(1)), int(m.group(2) or size - 1)
    else:
        start, end = max(0, size - int(m.group(2))), size - 1
    if start >= size:
        return reply(416, b"", ctype, dict(h, **{"Content-Range": "bytes */%d" % size}))
    end = min(end, size - 1)
    h["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
    return reply(206, data[start:end + 1], ctype, h)


def norm(text):
    """Lower case, accents dropped, runs of other characters as one space: "Ação!" -> "acao"."""
    text = unicodedata.normalize("NFD", text or "")
    text = "".join(c for c in text if not unicodedata.combining(c)).lower()
    return re.sub(r"[^a-z0-9]+", " ", text).strip()


def slug(text):
    return norm(text).replace(" ", "-")


def matches(query, *texts):
    """True when every word of the query occurs in one of the texts (accent/case-insensitive)."""
    words = norm(query).split()
    return bool(words) and any(all(w in norm(t) for w in words) for t in texts if t)
