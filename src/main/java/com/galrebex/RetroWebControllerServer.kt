package com.galrebex

import android.content.Context
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Lets a phone on the same network be the game's controller: a small HTTP server on the TV that
 * serves a gamepad page and hands each press from it to the game through [Listener].
 * Android has no HTTP server class, so this reads plain HTTP/1.1 off a ServerSocket; every
 * answer closes its connection, which keeps the parsing to one request per socket.
 */
class RetroWebControllerServer(
    context: Context,
    gameTitle: String,
    core: String,
    listener: Listener
) {
    /**
     * Called on the server's threads, so implementations hand the values straight to the core.
     * Button ids are RetroPad ids (see [buttonsFor]); sticks are 0 = left, 1 = right, axes -1..1.
     */
    interface Listener {
        fun onButton(player: Int, button: Int, pressed: Boolean)
        fun onAnalog(player: Int, stick: Int, x: Float, y: Float)
    }

    // Swapped by updateSession while requests are being served, hence volatile.
    @Volatile private var title = gameTitle
    @Volatile private var core = core
    @Volatile private var listener: Listener? = listener
    @Volatile private var socket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var workers: ExecutorService? = null

    val port: Int get() = socket?.localPort ?: 0

    /**
     * Binds on every interface (the phone comes over the LAN) to the first free port of a short
     * fixed list, so the address a player typed once keeps working, or to any free port.
     */
    fun start(): Boolean {
        if (isReady()) return true
        val bound = (PREFERRED_PORTS + 0).firstNotNullOfOrNull { candidate ->
            try {
                ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(candidate), 16)
                }
            } catch (e: Exception) {
                null
            }
        } ?: return false
        socket = bound
        val pool = Executors.newFixedThreadPool(4).also { workers = it }
        acceptThread = Thread({
            while (!bound.isClosed) {
                val client = try { bound.accept() } catch (e: Exception) { break }
                try { pool.execute { serve(client) } } catch (e: Exception) { client.close() }
            }
        }, "retro-web-controller").apply { isDaemon = true; start() }
        return true
    }

    fun stop() {
        try { socket?.close() } catch (e: Exception) {}
        socket = null
        workers?.shutdownNow()
        workers = null
        acceptThread = null
    }

    fun isReady(): Boolean = socket?.let { it.isBound && !it.isClosed } == true

    fun updateSession(gameTitle: String, core: String, listener: Listener) {
        title = gameTitle
        this.core = core
        this.listener = listener
    }

    /** Only the listener that is still attached is removed; a newer game's listener stays. */
    fun detachListener(listener: Listener) {
        if (this.listener === listener) this.listener = null
    }

    /** The address to open on the phone: the first LAN IPv4 address, else loopback. */
    fun url(): String {
        val address = try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                ?.hostAddress
        } catch (e: Exception) {
            null
        } ?: "127.0.0.1"
        return "http://$address:$port/"
    }

    private fun serve(client: Socket) {
        client.use { connection ->
            try {
                connection.soTimeout = 5000
                val input = BufferedInputStream(connection.getInputStream())
                val requestLine = readLine(input) ?: return
                var contentLength = 0
                while (true) {
                    val header = readLine(input) ?: break
                    if (header.isEmpty()) break
                    if (header.startsWith("content-length:", ignoreCase = true)) {
                        contentLength = header.substringAfter(':').trim().toIntOrNull()?.coerceIn(0, 4096) ?: 0
                    }
                }
                val body = ByteArray(contentLength).also { readFully(input, it) }.toString(Charsets.UTF_8)
                val parts = requestLine.split(' ')
                val target = parts.getOrElse(1) { "/" }
                val path = target.substringBefore('?')
                val params = parseQuery(target.substringAfter('?', "")) + parseQuery(body)
                val (status, type, text) = route(parts.getOrElse(0) { "GET" }, path, params)
                val bytes = text.toByteArray(Charsets.UTF_8)
                val head = "HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\n" +
                    "Cache-Control: no-store\r\nConnection: close\r\n\r\n"
                connection.getOutputStream().apply {
                    write(head.toByteArray(Charsets.US_ASCII))
                    write(bytes)
                    flush()
                }
            } catch (e: Exception) {
                // A phone that drops the connection mid-request only loses that press.
            }
        }
    }

    private fun route(method: String, path: String, params: Map<String, String>): Triple<String, String, String> {
        return when {
            path == "/" && method == "GET" -> Triple("200 OK", "text/html; charset=utf-8", padPage())
            path == "/api/session" -> Triple(
                "200 OK", JSON,
                JSONObject().put("title", title).put("core", core).put("connected", listener != null).toString()
            )
            path == "/api/input" -> {
                val player = params["player"]?.toIntOrNull()?.coerceIn(0, MAX_PLAYERS - 1) ?: 0
                val target = listener
                val button = params["button"]?.toIntOrNull()
                val stick = params["stick"]?.toIntOrNull()
                when {
                    target == null -> Triple("409 Conflict", JSON, "{\"error\":\"nenhum jogo aberto\"}")
                    button != null && button in 0..15 -> {
                        target.onButton(player, button, params["pressed"] == "1" || params["pressed"] == "true")
                        Triple("200 OK", JSON, "{\"ok\":true}")
                    }
                    stick != null && stick in 0..1 -> {
                        val x = params["x"]?.toFloatOrNull()?.coerceIn(-1f, 1f) ?: 0f
                        val y = params["y"]?.toFloatOrNull()?.coerceIn(-1f, 1f) ?: 0f
                        target.onAnalog(player, stick, x, y)
                        Triple("200 OK", JSON, "{\"ok\":true}")
                    }
                    else -> Triple("400 Bad Request", JSON, "{\"error\":\"botão inválido\"}")
                }
            }
            else -> Triple("404 Not Found", JSON, "{\"error\":\"não encontrado\"}")
        }
    }

    /**
     * One page for every core: the d-pad plus that core's buttons, each sending its press and
     * release as it is touched, and a player picker for a second phone.
     */
    private fun padPage(): String {
        fun escape(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        fun row(buttons: List<Pair<String, Int>>) = buttons.joinToString("") { (name, id) ->
            "<button data-b=\"$id\">${escape(GLYPHS[name] ?: name)}</button>"
        }
        return """<!DOCTYPE html><html lang="pt-BR"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,user-scalable=no">
<title>Controle - ${escape(title)}</title>
<style>body{margin:0;background:#111;color:#eee;font-family:sans-serif;text-align:center;user-select:none}
h1{font-size:18px;margin:12px}.pad{display:flex;flex-wrap:wrap;justify-content:center;gap:10px;padding:10px}
button{width:76px;height:76px;border-radius:38px;border:2px solid #888;background:#333;color:#fff;font-size:18px}
button.on{background:#2e7d32;border-color:#a5d6a7}select{font-size:16px;margin:6px}</style></head><body>
<h1>${escape(title)}</h1><label>Jogador <select id="p"><option value="0">1</option><option value="1">2</option>
<option value="2">3</option><option value="3">4</option></select></label>
<div class="pad">${row(DPAD)}</div><div class="pad">${row(buttonsFor(core))}</div>
<script>function send(b,d){fetch('/api/input',{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded'},
body:'player='+document.getElementById('p').value+'&button='+b+'&pressed='+(d?1:0)});}
document.querySelectorAll('button').forEach(function(e){var b=e.getAttribute('data-b');
function down(ev){ev.preventDefault();e.classList.add('on');send(b,true);}
function up(ev){ev.preventDefault();if(e.classList.contains('on')){e.classList.remove('on');send(b,false);}}
e.addEventListener('touchstart',down);e.addEventListener('touchend',up);e.addEventListener('touchcancel',up);
e.addEventListener('mousedown',down);e.addEventListener('mouseup',up);e.addEventListener('mouseleave',up);});</script>
</body></html>"""
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            if (value < 0) return if (line.size() == 0) null else line.toString("US-ASCII")
            if (value == '\n'.code) return line.toString("US-ASCII").trimEnd('\r')
            if (line.size() < 8192) line.write(value)
        }
    }

    private fun readFully(input: InputStream, target: ByteArray) {
        var offset = 0
        while (offset < target.size) {
            val read = input.read(target, offset, target.size - offset)
            if (read < 0) break
            offset += read
        }
    }

    private fun parseQuery(query: String): Map<String, String> = query.split('&')
        .filter { it.contains('=') }
        .associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('='), "UTF-8")
        }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val MAX_PLAYERS = 4
        private val PREFERRED_PORTS = listOf(8080, 8081, 8082, 8088)

        /**
         * The face and shoulder buttons each core's pad shows, with the RetroPad id the core
         * reads (B=0 Y=1 SELECT=2 START=3 A=8 X=9 L=10 R=11); the on-screen touch overlay uses the
         * same table.
         */
        fun buttonsFor(core: String): List<Pair<String, Int>> = when (core) {
            "gba" -> listOf("B" to 0, "A" to 8, "L" to 10, "R" to 11, "Select" to 2, "Start" to 3)
            "megadrive" -> listOf("A" to 1, "B" to 0, "C" to 8, "X" to 10, "Y" to 9, "Z" to 11, "Start" to 3)
            "ps1" -> listOf(
                "Square" to 1, "Cross" to 0, "Circle" to 8, "Triangle" to 9,
                "L" to 10, "R" to 11, "Select" to 2, "Start" to 3
            )
            else -> listOf("Y" to 1, "B" to 0, "X" to 9, "A" to 8, "L" to 10, "R" to 11, "Select" to 2, "Start" to 3)
        }

        /** The d-pad every core shares. */
        val DPAD = listOf("Up" to 4, "Down" to 5, "Left" to 6, "Right" to 7)

        /** What a button reads as on the page: the PlayStation shapes as symbols. */
        private val GLYPHS = mapOf(
            "Square" to "□", "Cross" to "✕", "Circle" to "○", "Triangle" to "△",
            "Up" to "▲", "Down" to "▼", "Left" to "◀", "Right" to "▶"
        )
    }
}
