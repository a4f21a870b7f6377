"""Generated media for the stand-ins: solid PNG placeholders, QR-like PNGs, and a fragmented MP4
holding a soft PCM tone (playable by ExoPlayer without any codec), whole or cut into HLS parts,
and the same tone as a 5-minute WAV for movies and episodes."""
import hashlib
import struct
import zlib
from functools import lru_cache

SIZES = {"logo": (240, 96), "bg": (320, 180), "poster": (120, 180), "icon": (96, 96),
         "escudo": (64, 64), "canal": (96, 48), "cover": (120, 160), "backdrop": (320, 180)}


def _png(width, height, rows):
    raw = b"".join(b"\x00" + r for r in rows)
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(raw, 6)) + chunk(b"IEND", b"")


def colour(name):
    d = hashlib.sha256(name.encode()).digest()
    return bytes(60 + b % 150 for b in d[:3])


@lru_cache(maxsize=256)
def solid_png(width, height, name):
    """A solid rectangle whose colour comes from the name, with a darker 2-pixel frame."""
    fill, edge = colour(name), bytes(c // 3 for c in colour(name))
    middle = edge * 2 + fill * (width - 4) + edge * 2
    rows = [edge * width] * 2 + [middle] * (height - 4) + [edge * width] * 2
    return _png(width, height, rows)


def named_png(kind, name):
    w, h = SIZES.get(kind, (96, 96))
    return solid_png(w, h, kind + "/" + name)


@lru_cache(maxsize=64)
def qr_png(data, size=200, margin=0):
    """A QR-looking 25x25 module grid drawn from the data's hash (not a decodable QR code)."""
    n, bits = 25, int.from_bytes(hashlib.sha512(data.encode()).digest(), "big")
    cells = [[(bits >> ((y * n + x) % 512)) & 1 for x in range(n)] for y in range(n)]
    for oy, ox in ((0, 0), (0, n - 7), (n - 7, 0)):  # the three finder squares
        for y in range(7):
            for x in range(7):
                ring = max(abs(y - 3), abs(x - 3))
                cells[oy + y][ox + x] = 1 if ring in (0, 1, 3) else 0
    quiet = max(1, margin // 8)
    scale = max(1, size // (n + 2 * quiet))
    black, white = b"\x00\x00\x00", b"\xff\xff\xff"
    rows = []
    for y in range(size):
        my = y // scale - quiet
        row = bytearray()
        for x in range(size):
            mx = x // scale - quiet
            row += black if 0 <= my < n and 0 <= mx < n and cells[my][mx] else white
        rows.append(bytes(row))
    return _png(size, size, rows)


# --- audio-only fragmented MP4 (16-bit mono PCM, "sowt" sample entry) ---
RATE, CHUNK = 8000, 800  # 8 kHz, one MP4 sample per 0.1 s


def _box(kind, *parts):
    payload = b"".join(parts)
    return struct.pack(">I", 8 + len(payload)) + kind + payload


def _full(kind, flags, *parts):
    return _box(kind, struct.pack(">I", flags), *parts)


MATRIX = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)


@lru_cache(maxsize=4)
def mp4_init(duration_ms=0):
    """Init part (ftyp + moov); a known duration goes in mehd, a live stream has none."""
    ftyp = _box(b"ftyp", b"isom", struct.pack(">I", 0), b"isomiso6mp41")
    mvhd = _full(b"mvhd", 0, struct.pack(">IIII", 0, 0, 1000, 0), struct.pack(">IH", 0x10000, 0x100),
                 b"\0" * 10, MATRIX, b"\0" * 24, struct.pack(">I", 2))
    tkhd = _full(b"tkhd", 3, struct.pack(">IIIII", 0, 0, 1, 0, 0), b"\0" * 8,
                 struct.pack(">HHHH", 0, 0, 0x100, 0), MATRIX, struct.pack(">II", 0, 0))
    mdhd = _full(b"mdhd", 0, struct.pack(">IIIIHH", 0, 0, RATE, 0, 0x55C4, 0))
    hdlr = _full(b"hdlr", 0, struct.pack(">I", 0), b"soun", b"\0" * 12, b"Som\0")
    dinf = _box(b"dinf", _full(b"dref", 0, struct.pack(">I", 1), _full(b"url ", 1)))
    sowt = _box(b"sowt", b"\0" * 6, struct.pack(">H", 1), struct.pack(">HHIHHHHI", 0, 0, 0, 1, 16, 0, 0, RATE << 16))
    stbl = _box(b"stbl", _full(b"stsd", 0, struct.pack(">I", 1), sowt), _full(b"stts", 0, b"\0" * 4),
                _full(b"stsc", 0, b"\0" * 4), _full(b"stsz", 0, struct.pack(">II", 2, 0)), _full(b"stco", 0, b"\0" * 4))
    minf = _box(b"minf", _full(b"smhd", 0, b"\0" * 4), dinf, stbl)
    trak = _box(b"trak", tkhd, _box(b"mdia", mdhd, hdlr, minf))
    mehd = _full(b"mehd", 0, struct.pack(">I", duration_ms)) if duration_ms else b""
    mvex = _box(b"mvex", mehd, _full(b"trex", 0, struct.pack(">IIIII", 1, 1, 0, 0, 0)))
    return ftyp + _box(b"moov", mvhd, trak, mvex)


@lru_cache(maxsize=1)
def _tone_chunk():
    # 400 Hz at 8 kHz is exactly 20 samples a period, so one chunk repeats seamlessly.
    period = [0, 618, 1176, 1618, 1902, 2000, 1902, 1618, 1176, 618,
              0, -618, -1176, -1618, -1902, -2000, -1902, -1618, -1176, -618]
    return struct.pack("<%dh" % CHUNK, *(period * (CHUNK // 20)))


def mp4_fragment(index, seconds):
    """Fragment number index (0-based) holding `seconds` of tone, timed after the earlier ones."""
    count = int(seconds * RATE) // CHUNK
    def moof(offset):
        trun = _full(b"trun", 0x301, struct.pack(">Ii", count, offset), struct.pack(">II", CHUNK, CHUNK * 2) * count)
        tfdt = _full(b"tfdt", 1 << 24, struct.pack(">Q", index * count * CHUNK))
        traf = _box(b"traf", _full(b"tfhd", 0x20000, struct.pack(">I", 1)), tfdt, trun)
        return _box(b"moof", _full(b"mfhd", 0, struct.pack(">I", index + 1)), traf)
    size = len(moof(0))
    return moof(size + 8) + _box(b"mdat", _tone_chunk() * count)


@lru_cache(maxsize=4)
def mp4_file(seconds=6):
    return mp4_init(seconds * 1000) + mp4_fragment(0, seconds)


@lru_cache(maxsize=1)
def wav_file(seconds=300):
    """Movies and episodes: the same tone as a plain WAV, whose header gives the duration and whose
    byte offsets map to time, so the player can resume mid-way and save progress against a length."""
    data = _tone_chunk() * (seconds * RATE // CHUNK)
    fmt = struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16)
    return b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + fmt + b"data" + struct.pack("<I", len(data)) + data


def rom_bytes(name, kilobytes):
    """Deterministic ROM-sized bytes for a game (a plain stand-in, no real program)."""
    seed = hashlib.sha256(name.encode()).digest()
    head = b"STANDIN-ROM\0" + name.encode()[:52].ljust(52, b"\0")
    body = (seed * (kilobytes * 1024 // 32 + 1))[: kilobytes * 1024 - len(head)]
    return head + body
