package com.galrebex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * The DNS VPN: a tun interface whose only routes are the profile's DNS servers, so every DNS
 * query of the device reaches this service, which forwards it over a protected socket and writes
 * the answer back. Other traffic never enters the tunnel. Started and stopped by
 * [DnsVpnController] with the actions VPN_START (extras dns1, dns2) and VPN_STOP.
 */
class DnsVpnService : VpnService() {

    @Volatile private var tun: ParcelFileDescriptor? = null
    private var worker: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown()
            stopSelf()
            return START_NOT_STICKY
        }
        // The controller used startForegroundService, so the service must go foreground at once.
        goForeground()
        // A null intent is the system restarting this sticky service: with auto-reconnect on, the
        // saved profile comes back.
        val saved = if (intent == null && DnsVpnPreferences.isVpnEnabled(this) &&
            DnsVpnPreferences.isAutoReconnect(this)) DnsVpnPreferences.loadProfile(this) else null
        val servers = listOfNotNull(intent?.getStringExtra("dns1") ?: saved?.dns1, intent?.getStringExtra("dns2") ?: saved?.dns2)
            .map { it.trim() }.filter { it.isNotBlank() }.distinct()
        shutdown()
        if (servers.isEmpty() || !establish(servers)) {
            // System DNS (blank profile) or no tunnel granted: nothing to route.
            DnsVpnController.onServiceDisconnected()
            stopSelf()
            return START_NOT_STICKY
        }
        DnsVpnController.onServiceConnected()
        return START_STICKY
    }

    private fun establish(servers: List<String>): Boolean {
        val pfd = try {
            val builder = Builder().setSession("DNS VPN").addAddress(TUN_ADDRESS, 32)
            servers.forEach { builder.addDnsServer(it).addRoute(it, 32) }
            builder.establish()
        } catch (_: Exception) { null } ?: return false
        tun = pfd
        worker = Thread({ forward(pfd) }, "dns-vpn").apply { isDaemon = true; start() }
        return true
    }

    /** Reads IPv4/UDP queries from the tunnel and answers each one from its real server. */
    private fun forward(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        val buf = ByteArray(32767)
        try {
            while (tun === pfd) {
                val len = input.read(buf)
                if (len < 0) break
                if (len == 0) continue
                val packet = buf.copyOf(len)
                Thread { answer(packet, output) }.start()
            }
        } catch (_: Exception) { }
    }

    private fun answer(packet: ByteArray, output: FileOutputStream) {
        // Only IPv4 (version 4) carrying UDP (protocol 17) is handled.
        if (packet.size < 28 || (packet[0].toInt() shr 4) != 4 || packet[9].toInt() != 17) return
        val ihl = (packet[0].toInt() and 0x0F) * 4
        val query = packet.copyOfRange(ihl + 8, packet.size)
        val dst = InetAddress.getByAddress(packet.copyOfRange(16, 20))
        val dstPort = u16(packet, ihl + 2)
        try {
            DatagramSocket().use { socket ->
                // protect() keeps the forwarded query from looping back into the tunnel.
                protect(socket)
                socket.soTimeout = 5000
                socket.send(DatagramPacket(query, query.size, dst, dstPort))
                val reply = DatagramPacket(ByteArray(4096), 4096)
                socket.receive(reply)
                val data = reply.data.copyOf(reply.length)
                synchronized(output) { output.write(replyPacket(packet, ihl, data)) }
            }
        } catch (_: Exception) { }
    }

    /** An IPv4/UDP packet from the queried server back to the asker, with the answer as payload. */
    private fun replyPacket(query: ByteArray, ihl: Int, data: ByteArray): ByteArray {
        val out = ByteArray(28 + data.size)
        out[0] = 0x45; out[8] = 64; out[9] = 17
        put16(out, 2, out.size)
        System.arraycopy(query, 16, out, 12, 4) // source = the server that was asked
        System.arraycopy(query, 12, out, 16, 4) // destination = the asker
        put16(out, 20, u16(query, ihl + 2))
        put16(out, 22, u16(query, ihl))
        put16(out, 24, 8 + data.size)
        System.arraycopy(data, 0, out, 28, data.size)
        put16(out, 10, checksum(out, 0, 20))
        // A zero UDP checksum means "none", which IPv4 allows.
        return out
    }

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    private fun put16(b: ByteArray, i: Int, v: Int) {
        b[i] = (v shr 8).toByte(); b[i + 1] = v.toByte()
    }

    private fun checksum(b: ByteArray, from: Int, len: Int): Int {
        var sum = 0
        for (i in from until from + len step 2) sum += u16(b, i)
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.inv() and 0xFFFF
    }

    private fun goForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "DNS VPN", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }.setContentTitle("DNS VPN ativo")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .build()
        try { startForeground(NOTIFICATION_ID, notification) } catch (_: Exception) { }
    }

    private fun shutdown() {
        val old = tun
        tun = null
        try { old?.close() } catch (_: Exception) { }
        worker = null
    }

    override fun onRevoke() {
        // The user turned the VPN off in the system settings.
        DnsVpnPreferences.setVpnEnabled(this, false)
        shutdown()
        DnsVpnController.onServiceDisconnected()
        stopSelf()
    }

    override fun onDestroy() {
        shutdown()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val ACTION_STOP = "com.galrebex.VPN_STOP"
        private const val CHANNEL_ID = "dns_vpn"
        private const val NOTIFICATION_ID = 7412
        private const val TUN_ADDRESS = "10.111.222.1"
    }
}
