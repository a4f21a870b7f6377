"""Stand-in for the IPTV (Xtream-style) server: /player_api.php and the media under /movie/,
/series/ and /live/. Data: data/iptv.json. Every call checks the user and password."""
import base64
import re
import time

import media
from common import HTTP_BASE, load, ranged, reply

D = load("iptv")
USERS = {u["username"]: u for u in D["users"]}
MOVIES = {m["id"]: m for m in D["movies"]}
SERIES = {s["id"]: s for s in D["series"]}
LIVE = {c["id"]: c for c in D["live"]}
ADDED = 1700000000
SEG = 2  # seconds per live HLS part


def img(kind, name):
    return "%s/media/%s/%s.png" % (HTTP_BASE, kind, name)


def episodes(s):
    """Season number -> list of (episode id, episode number); ids are series*1000 + season*100 + n."""
    return {n + 1: [(s["id"] * 1000 + (n + 1) * 100 + e, e) for e in range(1, count + 1)]
            for n, count in enumerate(s["seasons"])}


EPISODES = {eid: s for s in D["series"] for eps in episodes(s).values() for eid, _ in eps}


def categories(rows):
    return [{"category_id": cid, "category_name": name, "parent_id": 0} for cid, name in rows]


def in_category(item_cats, category):
    return not category or category in item_cats


def vod_row(m, num):
    return {"num": num, "name": m["name"], "stream_type": "movie", "stream_id": m["id"],
            "stream_icon": img("poster", "m%d" % m["id"]) if m.get("icon", True) else "", "rating": m["rating"],
            "rating_5based": round(float(m["rating"]) / 2, 1), "added": str(ADDED + m["id"]),
            "category_id": m["cats"][0], "category_ids": [int(c) for c in m["cats"]],
            "container_extension": m.get("ext", "mp4"), "backdrop_path": [img("backdrop", "m%d" % m["id"])]}


def series_row(s, num):
    return {"num": num, "name": s["name"], "series_id": s["id"],
            "cover": img("poster", "s%d" % s["id"]) if s.get("icon", True) else "",
            "plot": s["plot"], "cast": s["cast"], "director": s.get("director", ""), "genre": s["genre"],
            "releaseDate": s["date"], "rating": s["rating"], "last_modified": str(ADDED + s["id"]),
            "backdrop_path": [img("backdrop", "s%d" % s["id"])], "category_id": s["cats"][0],
            "category_ids": [int(c) for c in s["cats"]]}


def live_row(c, num):
    return {"num": num, "name": c["name"], "stream_type": "live", "stream_id": c["id"],
            "stream_icon": img("icon", "c%d" % c["id"]), "epg_channel_id": c["epg"], "added": str(ADDED),
            "category_id": c["cat"], "category_ids": [int(c["cat"])], "tv_archive": 0, "direct_source": ""}


def vod_info(q):
    m = MOVIES.get(int(q.get("vod_id", "0") or 0))
    if not m:
        return {"info": None, "movie_data": None}
    info = {"name": m["name"], "movie_image": img("poster", "m%d" % m["id"]),
            "backdrop_path": [img("backdrop", "m%d" % m["id"])], "plot": m["plot"], "cast": m["cast"],
            "director": m.get("director", ""), "genre": m["genre"], "releaseDate": m["date"], "rating": m["rating"],
            "rating_5based": str(round(float(m["rating"]) / 2, 1)), "duration": m["duration"],
            "quality": "1080p", "audio": "AAC 2.0"}
    return {"info": info, "movie_data": {"stream_id": m["id"], "name": m["name"], "added": str(ADDED + m["id"]),
                                         "category_id": m["cats"][0], "container_extension": m.get("ext", "mp4")}}


def series_info(q):
    s = SERIES.get(int(q.get("series_id", "0") or 0))
    if not s:
        return {"info": None, "episodes": None}
    info = dict(series_row(s, 1), rating_5based=str(round(float(s["rating"]) / 2, 1)), quality="1080p", audio="AAC 2.0")
    for k in ("num", "series_id", "category_ids", "last_modified"):
        info.pop(k)
    eps = {str(season): [{"id": str(eid), "episode_num": n, "season": season,
                          "title": "%s - S%02dE%02d - Episódio %d" % (s["name"], season, n, n),
                          "container_extension": "mp4", "added": str(ADDED + eid),
                          "info": {"movie_image": img("backdrop", "e%d" % eid), "plot": "Episódio %d da temporada %d." % (n, season),
                                   "duration": "00:45:00", "rating": s["rating"]}} for eid, n in rows]
           for season, rows in episodes(s).items()}
    seasons = [{"season_number": n, "name": "Temporada %d" % n, "episode_count": len(r)} for n, r in episodes(s).items()]
    return {"info": info, "seasons": seasons, "episodes": eps}


def short_epg(q):
    c = LIVE.get(int(q.get("stream_id", "0") or 0))
    if not c:
        return {"epg_listings": []}
    limit = int(q.get("limit", "4") or 4)
    slot = c["slot"] * 60
    first = int(time.time()) // slot
    out = []
    for i, n in enumerate(range(first, first + max(1, limit))):
        title = c["programas"][n % len(c["programas"])]
        start, stop = n * slot, (n + 1) * slot
        b64 = lambda t: base64.b64encode(t.encode()).decode()
        out.append({"id": str(n), "epg_id": c["epg"], "title": b64(title), "lang": "pt",
                    "start": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(start)),
                    "end": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(stop)),
                    "description": b64("%s no %s." % (title, c["name"])), "channel_id": c["epg"],
                    "start_timestamp": str(start), "stop_timestamp": str(stop), "now_playing": 1 if i == 0 else 0})
    return {"epg_listings": out}


def user_info(u):
    exp = int(time.time()) + u["exp_days"] * 86400
    return {"username": u["username"], "password": u["password"], "message": "", "auth": 1, "status": u["status"],
            "exp_date": str(exp), "is_trial": u["is_trial"], "active_cons": "0", "created_at": str(ADDED),
            "max_connections": u["max_connections"], "allowed_output_formats": ["m3u8", "ts"]}


def player_api(req):
    q = dict(req.query, **req.form)
    u = USERS.get(q.get("username", ""))
    action, cat = q.get("action", ""), q.get("category_id", "")
    if not u or u["password"] != q.get("password"):
        return reply(401 if action else 200, {"user_info": {"auth": 0}})
    if not action:
        port = HTTP_BASE.rsplit(":", 1)[1]
        return reply(200, {"user_info": user_info(u), "server_info": {
            "url": "127.0.0.1", "port": port, "server_protocol": "http", "timezone": time.strftime("%Z"),
            "timestamp_now": int(time.time()), "time_now": time.strftime("%Y-%m-%d %H:%M:%S"), "xui": True}})
    if u["status"] != "Active":
        return reply(403, {"user_info": {"auth": 1, "status": u["status"]}})
    lists = {
        "get_vod_categories": lambda: categories(D["vod_categories"]),
        "get_series_categories": lambda: categories(D["series_categories"]),
        "get_live_categories": lambda: categories(D["live_categories"]),
        "get_vod_streams": lambda: [vod_row(m, i + 1) for i, m in enumerate(D["movies"]) if in_category(m["cats"], cat)],
        "get_series": lambda: [series_row(s, i + 1) for i, s in enumerate(D["series"]) if in_category(s["cats"], cat)],
        "get_live_streams": lambda: [live_row(c, i + 1) for i, c in enumerate(D["live"]) if in_category([c["cat"]], cat)],
        "get_vod_info": lambda: vod_info(q),
        "get_series_info": lambda: series_info(q),
        "get_short_epg": lambda: short_epg(q),
    }
    fn = lists.get(action)
    return reply(200, fn()) if fn else reply(400, {"error": "unknown action %s" % action})


def live_playlist(cid):
    now = int(time.time()) // SEG
    lines = ["#EXTM3U", "#EXT-X-VERSION:7", "#EXT-X-TARGETDURATION:%d" % SEG,
             "#EXT-X-MEDIA-SEQUENCE:%d" % (now - 3), '#EXT-X-MAP:URI="%d/init.mp4"' % cid]
    for n in range(now - 3, now + 1):
        lines += ["#EXTINF:%d.000," % SEG, "%d/%d.m4s" % (cid, n)]
    return ("\n".join(lines) + "\n").encode()


def media_file(req):
    m = re.match(r"/(movie|series|live)/([^/]+)/([^/]+)/(\d+)(?:\.(\w+)|/(init\.mp4|\d+\.m4s))$", req.path)
    if not m:
        return None
    kind, user, pw, num, ext, part = m.groups()
    u = USERS.get(user)
    if not u or u["password"] != pw:
        return reply(401, b"unauthorized", "text/plain")
    if u["status"] != "Active":
        return reply(403, b"forbidden", "text/plain")
    num = int(num)
    known = {"movie": MOVIES, "series": EPISODES, "live": LIVE}[kind]
    if num not in known or (kind == "live" and not part and ext != "m3u8"):
        return reply(404, b"not found", "text/plain")
    if kind != "live":
        return ranged(req, media.wav_file(), "audio/wav")
    if part == "init.mp4":
        return reply(200, media.mp4_init(), "video/mp4")
    if part:
        return reply(200, media.mp4_fragment(int(part.split(".")[0]), SEG), "video/iso.segment")
    return reply(200, live_playlist(num), "application/vnd.apple.mpegurl", {"Cache-Control": "no-cache"})


def handle(req):
    if req.path == "/player_api.php":
        return player_api(req)
    return media_file(req)
