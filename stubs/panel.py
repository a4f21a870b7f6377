"""Stand-in for the panel (sign-in and billing service) at /panel/api.php, `action` picks the call.

Data: data/panel.json (accounts, released devices, trial, plans, maintenance, config). Every
payment stays unpaid. Test switches: /panel/admin.php?action=maintenance|notice&enabled=1|0[&message=],
action=tabs&filmes=0[&series=1...] (keys of config.tabs_visibility),
action=release&mac=..|code=..&username=.., action=revoke&mac=.., action=tmdb&status=429|0 (TMDB refuses
every API call with that status, or answers again), action=reset, action=state;
env STUBS_MAINTENANCE=1|0 and STUBS_RELEASE_MACS="MAC=user,MAC=user" apply at start and reset.
The app's X-GalreBex-Token header is accepted whatever it holds.
"""
import base64
import copy
import datetime
import hashlib
import os
import secrets
import threading
import time

import media
import tmdb
from common import load, reply

LOCK = threading.Lock()
S = {}


def today():
    return datetime.date.today()


def reset():
    data = load("panel")
    accounts = {}
    for a in data["accounts"]:
        a = dict(a, expiry_date=str(today() + datetime.timedelta(days=a.pop("expires_in_days", 365))))
        accounts[a["username"].lower()] = a
    released = {mac_key(d["mac"]): d["username"] for d in data["devices"]}
    for pair in filter(None, os.environ.get("STUBS_RELEASE_MACS", "").split(",")):
        mac, _, user = pair.partition("=")
        released[mac_key(mac)] = user.strip()
    maint = data["maintenance"]
    if os.environ.get("STUBS_MAINTENANCE", "") in ("0", "1"):
        maint["enabled"] = int(os.environ["STUBS_MAINTENANCE"])
    tmdb.REFUSE["status"] = 0
    S.clear()
    S.update(data=data, accounts=accounts, released=released, maintenance=maint, seen={},
             trial_macs=set(), payments={})


def mac_key(mac):
    return (mac or "").strip().upper()


def access_code(mac):
    return str(100000 + int(hashlib.sha1(mac_key(mac).encode()).hexdigest(), 16) % 900000)


def account_state(acc):
    """'ok', 'inactive' or 'expired' for an account, from its status and expiry date."""
    if acc.get("status") != "active":
        return "inactive"
    return "expired" if acc["expiry_date"] < str(today()) else "ok"


def br_date(iso):
    y, m, d = iso.split("-")
    return "%s/%s/%s" % (d, m, y)


def account_fields(acc):
    return {"username": acc["username"], "expiry_date": acc["expiry_date"],
            "profile_limit": acc["profile_limit"], "account_type": acc["account_type"]}


def get_config(req, mac):
    cfg = copy.deepcopy(S["data"]["config"])
    cfg.update(maintenance=dict(S["maintenance"]), login_trial=S["data"]["trial"], ts=int(time.time()))
    if mac:
        cfg["access_code"] = access_code(mac)
    return reply(200, cfg)


def client_login(req, mac):
    user, pw = req.arg("username").strip(), req.arg("password")
    if not user or not pw:
        return reply(200, {"success": False, "active": False, "reason": "missing", "message": "Informe usuário e senha."})
    acc = S["accounts"].get(user.lower())
    if not acc or acc["password"] != pw:
        return reply(200, {"success": False, "active": False, "reason": "invalid", "message": "Usuário ou senha inválidos."})
    state = account_state(acc)
    body = dict(account_fields(acc), success=True, active=state == "ok", reason="" if state == "ok" else state)
    body["message"] = {"ok": "Login realizado com sucesso.",
                       "inactive": "Conta bloqueada ou aguardando liberação. Fale com o suporte.",
                       "expired": "Sua conta venceu em %s. Renove para continuar." % br_date(acc["expiry_date"])}[state]
    if state == "ok" and mac:
        S["seen"][mac]["username"] = acc["username"]
    return reply(200, body)


def client_auto_login(req, mac):
    if not mac:
        return reply(200, {"success": False, "ready": False, "reason": "missing_mac", "message": "Aparelho não identificado."})
    acc = S["accounts"].get(S["released"].get(mac, "").lower())
    if not acc:
        return reply(200, {"success": True, "ready": False, "waiting": True, "reason": "waiting",
                           "message": "Aguardando liberação do aparelho (código %s)." % access_code(mac)})
    return reply(200, dict(account_fields(acc), success=True, ready=True, waiting=False, password=acc["password"],
                           reason="", message="Aparelho liberado! Entrando..."))


def trial_request(req, mac):
    trial = S["data"]["trial"]
    refuse = None
    if trial.get("enabled") != 1:
        refuse = ("disabled", "O teste grátis está desativado no momento.")
    elif not mac:
        refuse = ("missing_mac", "Não foi possível identificar este aparelho.")
    elif mac in S["trial_macs"]:
        refuse = ("trial_used", "Este aparelho já utilizou o teste grátis.")
    if refuse:
        return reply(200, {"success": False, "ready": False, "reason": refuse[0], "message": refuse[1]})
    days = max(1, min(30, trial.get("days", 1)))
    user = "teste%04d" % (len(S["accounts"]) + 1000)
    acc = {"username": user, "password": "%06d" % secrets.randbelow(10 ** 6), "status": "active",
           "expiry_date": str(today() + datetime.timedelta(days=days)),
           "profile_limit": trial.get("profiles", 1), "account_type": "teste"}
    S["accounts"][user] = acc
    S["trial_macs"].add(mac)
    return reply(200, dict(account_fields(acc), success=True, ready=True, password=acc["password"],
                           message="Teste de %d dia%s liberado!" % (days, "" if days == 1 else "s")))


def check_mac(req, mac):
    acc = S["accounts"].get(S["released"].get(mac, "").lower()) if mac else None
    if not acc or account_state(acc) != "ok":
        return reply(200, {"active": False, "message": "Aparelho não liberado no painel."})
    cat = S["data"]["config"]["catalog"]
    return reply(200, {"active": True, "message": "Aparelho liberado.", "username": acc["username"],
                       "password": acc["password"], "dns": cat["dns"], "profile_limit": acc["profile_limit"]})


def tabs(req, mac):
    return reply(200, {"success": True, "tabs_visibility": S["data"]["config"]["tabs_visibility"], "ts": int(time.time())})


def presence_ping(req, mac):
    if not mac:
        return reply(200, {"success": False, "message": "Aparelho não identificado."})
    S["seen"][mac].update(title=req.arg("content_title"), type=req.arg("content_type"), at=time.time())
    online = sum(1 for v in S["seen"].values() if time.time() - v.get("at", 0) < 300)
    return reply(200, {"success": True, "online": online, "ts": int(time.time())})


def payment_plans(req, mac):
    return reply(200, {"success": True, "plans": S["data"]["plans"]})


def payment_json(p):
    return {k: p[k] for k in ("payment_id", "gateway", "plan_id", "plan_name", "days", "amount", "pix_code",
                              "qr_code_base64", "status", "checkout_url")}


def tlv(tag, value):
    return "%s%02d%s" % (tag, len(value), value)


def pix_code(txid, amount):
    """A PIX copy-and-paste code in the EMV layout with its CRC16 (stand-in key, never payable)."""
    body = (tlv("00", "01") + tlv("26", tlv("00", "BR.GOV.BCB.PIX") + tlv("01", "stand-in@example.invalid"))
            + tlv("52", "0000") + tlv("53", "986") + tlv("54", amount) + tlv("58", "BR")
            + tlv("59", "CINE AURORA") + tlv("60", "SAO PAULO") + tlv("62", tlv("05", txid)) + "6304")
    crc = 0xFFFF
    for b in body.encode():
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021 if crc & 0x8000 else crc << 1) & 0xFFFF
    return body + "%04X" % crc


def payment_create(req, mac):
    if not mac:
        return reply(200, {"success": False, "message": "MAC do dispositivo não encontrado"})
    plan = next((p for p in S["data"]["plans"] if str(p["id"]) == req.arg("plan_id")), None)
    if not plan:
        return reply(200, {"success": False, "message": "Plano inválido"})
    pid = "pix_%d_%s" % (len(S["payments"]) + 1, secrets.token_hex(3))
    code = pix_code(pid, "%.2f" % plan["amount"])
    p = {"payment_id": pid, "gateway": "stand-in", "plan_id": plan["id"], "plan_name": plan["name"],
         "days": plan["days"], "amount": plan["amount"], "pix_code": code,
         "qr_code_base64": base64.b64encode(media.qr_png(code, 240, 8)).decode(),
         "status": "pending", "checkout_url": "", "mac": mac}
    S["payments"][pid] = p
    return reply(200, dict(payment_json(p), success=True, message="PIX gerado. Aguardando pagamento."))


def payment_status(req, mac):
    ids = [i.strip() for i in req.arg("payment_ids").split(",") if i.strip()]
    found = [payment_json(S["payments"][i]) for i in ids if i in S["payments"] and S["payments"][i]["mac"] == mac]
    return reply(200, {"success": True, "payments": found})


ACTIONS = {"get_config": get_config, "client_login": client_login, "client_auto_login": client_auto_login,
           "trial_request": trial_request, "check_mac": check_mac, "get_tabs_visibility": tabs,
           "presence_ping": presence_ping,
           "payment_plans": payment_plans, "payment_create": payment_create, "payment_status": payment_status}


def admin(req):
    action = req.arg("action")
    if action == "reset":
        reset()
    elif action in ("maintenance", "notice"):
        target = S["maintenance"] if action == "maintenance" else S["data"]["config"]["global_notice"]
        target["enabled"] = 1 if req.arg("enabled", "1") == "1" else 0
        if req.arg("message"):
            target["message"] = req.arg("message")
    elif action == "tabs":
        tabs_ = S["data"]["config"]["tabs_visibility"]
        for key in tabs_:
            if req.arg(key).lstrip("-").isdigit():
                tabs_[key] = int(req.arg(key))
    elif action == "tmdb":
        tmdb.REFUSE["status"] = int(req.arg("status", "0") or 0)
    elif action in ("release", "revoke"):
        mac = mac_key(req.arg("mac"))
        if not mac and req.arg("code"):
            mac = next((m for m in S["seen"] if access_code(m) == req.arg("code")), "")
        if not mac:
            return reply(404, {"success": False, "message": "Aparelho não encontrado"})
        if action == "revoke":
            S["released"].pop(mac, None)
        elif req.arg("username").lower() in S["accounts"]:
            S["released"][mac] = req.arg("username")
        else:
            return reply(404, {"success": False, "message": "Conta não encontrada"})
    elif action != "state":
        return reply(400, {"success": False, "message": "Ação inválida"})
    return reply(200, {"success": True, "maintenance": S["maintenance"], "released": S["released"],
                       "global_notice": S["data"]["config"]["global_notice"],
                       "tabs_visibility": S["data"]["config"]["tabs_visibility"],
                       "accounts": sorted(S["accounts"]), "trial_macs": sorted(S["trial_macs"]),
                       "payments": len(S["payments"]), "seen": sorted(S["seen"])})


def handle(req):
    with LOCK:
        if req.path == "/panel/admin.php":
            return admin(req)
        if req.path != "/panel/api.php":
            return reply(404, {"success": False, "message": "Não encontrado"})
        action, mac = req.arg("action"), mac_key(req.arg("mac"))
        if mac:
            S["seen"].setdefault(mac, {})
        fn = ACTIONS.get(action)
        if not fn:
            return reply(400, {"success": False, "message": "Ação inválida: %s" % action})
        return fn(req, mac)


reset()
