"""Stand-in for TMDB: api.themoviedb.org/3 (search, trending, images) and image.tmdb.org/t/p/...
Data: data/tmdb.json; search matches every query word in the title or original title."""
import re

import media
from common import load, matches, reply

D = load("tmdb")
PER_PAGE = 20
REFUSE = {"status": 0}  # set by the panel's test switch action=tmdb&status=429: every API call is refused


def entry(kind, e):
    """The TMDB JSON of one data entry; artwork paths are derived from its id."""
    out = {"id": e["id"], "overview": e["overview"], "vote_average": e["vote"], "vote_count": int(e["vote"] * 100),
           "popularity": e["popularity"], "poster_path": "/poster_%d.png" % e["id"],
           "backdrop_path": "/backdrop_%d.png" % e["id"], "original_language": "pt", "adult": False, "genre_ids": []}
    if kind == "movie":
        out.update(title=e["title"], original_title=e["original_title"], release_date=e["date"], video=False)
    else:
        out.update(name=e["name"], original_name=e["original_name"], first_air_date=e["date"], origin_country=["BR"])
    return out


def logos(e):
    out = []
    for i, lang in enumerate(e["logos"]):
        lang, _, ext = lang.partition(".")
        out.append({"file_path": "/logo_%d_%d%s.%s" % (e["id"], i, lang, ext or "png"), "iso_639_1": lang or None,
                    "vote_average": round(5.0 + 0.3 * i, 1), "width": 500, "height": 150, "aspect_ratio": 3.333})
    return out


def titles(kind, e):
    return (e["title"], e["original_title"]) if kind == "movie" else (e["name"], e["original_name"])


def page_of(req, rows, with_type):
    rows = sorted(rows, key=lambda r: -r[1]["popularity"])
    page = max(1, int(req.query.get("page", "1") or 1))
    items = [dict(entry(k, e), media_type=k) if with_type else entry(k, e) for k, e in rows]
    total = max(1, -(-len(items) // PER_PAGE))
    return reply(200, {"page": page, "results": items[(page - 1) * PER_PAGE: page * PER_PAGE],
                       "total_pages": total, "total_results": len(items)})


def api(req):
    if not (req.query.get("api_key", "").strip() or req.bearer()):
        return reply(401, {"status_code": 7, "status_message": "Invalid API key: You must be granted a valid key.",
                           "success": False})
    if REFUSE["status"]:
        return reply(REFUSE["status"], {"status_code": 25, "status_message": "Too many requests.", "success": False})
    path = req.path
    m = re.match(r"/3/search/(movie|tv|multi)$", path)
    if m:
        kinds = ["movie", "tv"] if m.group(1) == "multi" else [m.group(1)]
        q = req.query.get("query", "")
        year = req.query.get("year") or req.query.get("primary_release_year") or req.query.get("first_air_date_year")
        rows = [(k, e) for k in kinds for e in D[k] if matches(q, *titles(k, e)) and (not year or e["date"][:4] == year)]
        return page_of(req, rows, m.group(1) == "multi")
    m = re.match(r"/3/trending/(all|movie|tv)/(day|week)$", path)
    if m:
        kinds = ["movie", "tv"] if m.group(1) == "all" else [m.group(1)]
        return page_of(req, [(k, e) for k in kinds for e in D[k]], True)
    m = re.match(r"/3/(movie|tv)/(\d+)(/images)?$", path)
    e = next((x for x in D[m.group(1)] if x["id"] == int(m.group(2))), None) if m else None
    if e and m.group(3):
        art = lambda kind, w, h: [{"file_path": "/%s_%d.png" % (kind, e["id"]), "iso_639_1": None,
                                   "vote_average": 5.5, "width": w, "height": h}]
        return reply(200, {"id": e["id"], "backdrops": art("backdrop", 1280, 720), "logos": logos(e),
                           "posters": art("poster", 500, 750)})
    if e:
        return reply(200, entry(m.group(1), e))
    return reply(404, {"status_code": 34, "status_message": "The resource you requested could not be found.",
                       "success": False})


FILES = {}
for _k in ("movie", "tv"):
    for _e in D[_k]:
        FILES["/poster_%d.png" % _e["id"]] = (2, 3)
        FILES["/backdrop_%d.png" % _e["id"]] = (16, 9)
        for _l in logos(_e):
            FILES[_l["file_path"]] = (10, 3)


def images(req):
    m = re.match(r"/t/p/(w\d+|h\d+|original)(/[\w.-]+)$", req.path)
    if not m or m.group(2) not in FILES:
        return reply(404, b"not found", "text/plain")
    if m.group(2).endswith(".svg"):
        return reply(200, b'<svg xmlns="http://www.w3.org/2000/svg" width="300" height="90"><rect width="300" height="90"/></svg>',
                     "image/svg+xml")
    size = m.group(1)
    width = min(780, int(size[1:])) if size.startswith("w") else 500
    rw, rh = FILES[m.group(2)]
    return reply(200, media.solid_png(width, max(8, width * rh // rw), m.group(2)), "image/png",
                 {"Cache-Control": "max-age=86400"})
