"""Stand-in for the retro games API (games-api.example): platforms, paged and searchable games,
one game, the ROM download and covers/preview videos. Data: data/games.json. The API paths need a
non-blank token (X-API-Token or Authorization: Bearer), as the app always sends one."""
import re

import media
from common import load, matches, norm, ranged, reply, slug

D = load("games")
PLATFORMS = {p["slug"]: p for p in D["platforms"]}
GAMES = {slug(g["title"]): dict(g, slug=slug(g["title"])) for g in D["games"]}
NO_STORE = {"Cache-Control": "no-store"}


def size_text(kb):
    return "%d KB" % kb if kb < 1024 else "%.1f MB" % (kb / 1024)


def game_json(g, compact=False):
    p = PLATFORMS[g["platform"]]
    out = {"id": list(GAMES).index(g["slug"]) + 1, "title": g["title"], "slug": g["slug"],
           "short_description": "%s de %d para %s." % (g["genre"], g["year"], p["name"]),
           "cover_image": "media/covers/%s.png" % g["slug"], "platform": p["slug"], "platform_name": p["name"],
           "genre": g["genre"], "release_year": g["year"], "developer": g["developer"],
           "file_size": size_text(g["rom_kb"] or 512), "rating": g["rating"], "version": "1.0",
           "video_url": "media/videos/%s.mp4" % g["slug"] if g["video"] else "", "manual_url": "",
           "download_url": "api/games/%s/download" % g["slug"], "has_download": True, "has_video": g["video"]}
    if not compact:
        out["description"] = "%s: um jogo de %s lançado em %d por %s." % (g["title"], g["genre"].lower(), g["year"], g["developer"])
    return out


def api(req):
    token = (req.headers.get("X-API-Token") or "").strip() or req.bearer()
    if not token:
        return reply(401, {"message": "Token ausente."}, headers=NO_STORE)
    q, path = req.query, req.path.rstrip("/")
    if path == "/api/platforms":
        data = [dict(p, game_count=sum(1 for g in GAMES.values() if g["platform"] == p["slug"])) for p in D["platforms"]]
        return reply(200, {"data": data}, headers=NO_STORE)
    if path == "/api/games":
        try:
            page, limit = max(1, int(q.get("page", "1"))), min(80, max(1, int(q.get("limit", "28"))))
        except ValueError:
            return reply(422, {"message": "page e limit devem ser números."}, headers=NO_STORE)
        platform, search = q.get("platform", "all"), q.get("search", "").strip()
        rows = sorted((g for g in GAMES.values()
                       if platform in ("", "all", g["platform"]) and (not search or matches(search, g["title"]))),
                      key=lambda g: norm(g["title"]))
        pages = max(1, -(-len(rows) // limit))
        chunk = rows[(page - 1) * limit: page * limit]
        return reply(200, {"data": [game_json(g, q.get("compact") == "1") for g in chunk],
                           "pagination": {"page": page, "limit": limit, "total": len(rows), "total_pages": pages,
                                          "has_next": page < pages}}, headers=NO_STORE)
    m = re.match(r"/api/games/([\w-]+)(/download)?$", path)
    g = GAMES.get(m.group(1)) if m else None
    if not g:
        return reply(404, {"message": "Jogo não encontrado."}, headers=NO_STORE)
    if not m.group(2):
        return reply(200, {"data": game_json(g)}, headers=NO_STORE)
    if not g["rom_kb"]:
        return reply(404, {"message": "Arquivo da ROM não encontrado no servidor."}, headers=NO_STORE)
    name = "%s.%s" % (g["slug"], g["ext"])
    return ranged(req, media.rom_bytes(name, g["rom_kb"]), "application/octet-stream",
                  dict(NO_STORE, **{"Content-Disposition": 'attachment; filename="%s"' % name}))


def handle(req):
    m = re.match(r"/media/(covers|videos)/([\w-]+)\.(png|mp4)$", req.path)
    if m and m.group(2) in GAMES:
        if m.group(1) == "covers":
            return reply(200, media.named_png("cover", m.group(2)), "image/png")
        if GAMES[m.group(2)]["video"]:
            return ranged(req, media.mp4_file(), "video/mp4")
    if req.path.startswith("/api/"):
        return api(req)
    return reply(404, {"message": "Não encontrado."})
