"""Stand-in for the football API (sports-api.example): today's, live, tomorrow's and a league's
next games, and league tables. Data: data/football.json. The token the app reads from
assets/system/runtime/*.dat must come in Authorization: Bearer or X-API-Token."""
import datetime
import re

import media
from common import load, reply, slug

D = load("football")
BASE = "https://sports-api.example"


def start_of(g, now):
    if "min" in g:
        return (now + datetime.timedelta(minutes=g["min"])).replace(second=0, microsecond=0)
    day = now.date() + datetime.timedelta(days=g["dia"])
    return datetime.datetime.combine(day, datetime.time.fromisoformat(g["hora"]))


def game_json(g, now):
    start = start_of(g, now)
    status = "agendado" if now < start else "ao_vivo" if now < start + datetime.timedelta(hours=2) else "encerrado"
    scored = status != "agendado"
    return {"id_evento": g["id"], "liga": D["ligas"][g["liga"]], "liga_slug": g["liga"],
            "data": start.strftime("%Y-%m-%d"), "hora": start.strftime("%H:%M"), "rodada": g["rodada"],
            "time_casa": g["casa"], "time_fora": g["fora"],
            "logo_casa": "%s/escudos/%s.png" % (BASE, slug(g["casa"])),
            "logo_fora": "%s/escudos/%s.png" % (BASE, slug(g["fora"])),
            "canais": g["canais"], "logo_canal": "%s/canais/%s.png" % (BASE, slug(g["canais"][0])) if g["canais"] else None,
            "estadio": g["estadio"], "status": status,
            "placar_casa": g["placar"][0] if scored else None, "placar_fora": g["placar"][1] if scored else None,
            "_start": start}


def games(now, keep, limit):
    rows = sorted((game_json(g, now) for g in D["jogos"]), key=lambda j: j["_start"])
    rows = [j for j in rows if keep(j)][:limit]
    for j in rows:
        del j["_start"]
    return rows


def table(slug_):
    rows = []
    for r in D["tabelas"].get(slug_, []):
        pts = 3 * r["vitorias"] + r["empates"]
        rows.append(dict(r, pontos=pts, derrotas=r["jogos"] - r["vitorias"] - r["empates"],
                         escudo="%s/escudos/%s.png" % (BASE, slug(r["time"]))))
    rows.sort(key=lambda r: (-r["pontos"], -r["vitorias"], -r["saldo"]))
    for i, r in enumerate(rows):
        r["posicao"] = i + 1
    return rows


def handle(req):
    m = re.match(r"/(escudos|canais)/([\w-]+)\.png$", req.path)
    if m:
        return reply(200, media.named_png("escudo" if m.group(1) == "escudos" else "canal", m.group(2)), "image/png")
    token = D["token"]
    if token not in (req.bearer(), (req.headers.get("X-API-Token") or "").strip()):
        return reply(401, {"message": "Token inválido ou ausente."})
    now = datetime.datetime.now()
    limit = int(req.query.get("limit", "120") or 120)
    stamp = now.strftime("%Y-%m-%dT%H:%M:%S")
    day = lambda n: (now.date() + datetime.timedelta(days=n)).isoformat()
    path = req.path.rstrip("/")
    if path in ("/jogos-hoje", "/jogos-amanha"):
        date = day(0 if path == "/jogos-hoje" else 1)
        rows = games(now, lambda j: j["data"] == date, limit)
        return reply(200, {"jogos": rows, "total": len(rows), "data": date, "atualizado_em": stamp})
    if path == "/ao-vivo":
        rows = games(now, lambda j: j["status"] == "ao_vivo", limit)
        return reply(200, {"ao_vivo": rows, "total": len(rows), "atualizado_em": stamp})
    m = re.match(r"/(proximos-jogos|classification)/([\w-]+)$", path)
    if not m or m.group(2) not in D["ligas"]:
        return reply(404, {"message": "Não encontrado."})
    league, name = m.group(2), D["ligas"][m.group(2)]
    if m.group(1) == "proximos-jogos":
        rows = games(now, lambda j: j["liga_slug"] == league and j["status"] != "encerrado", int(req.query.get("limit", "30") or 30))
        return reply(200, {"jogos": rows, "total": len(rows), "liga": name, "slug": league, "atualizado_em": stamp})
    rows = table(league)
    return reply(200, {"classificacao": rows, "liga": name, "slug": league, "atualizado_em": stamp,
                       "disponivel": bool(rows), "observacao": None if rows else "Classificação ainda não disponível."})
