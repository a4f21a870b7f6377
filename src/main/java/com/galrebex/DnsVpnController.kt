package com.galrebex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Singleton controller for the DNS VPN:
 * - Holds a central [Status] enum (DISCONNECTED / CONNECTING / CONNECTED)
 * - Observer registry with main-thread dispatch
 * - [startVpn] requests VPN permission then starts the foreground service
 * - [onPermissionGranted] starts the service with the saved profile once consent is given
 * - Service lifecycle hooks ([onServiceConnected] / [onServiceDisconnected]) update the state
 */
object DnsVpnController {

    enum class Status { DISCONNECTED, CONNECTING, CONNECTED }

    const val VPN_PERMISSION_REQUEST_CODE = 7412

    @Volatile var status: Status = Status.DISCONNECTED
        private set

    private val uiHandler = Handler(Looper.getMainLooper())
    private val observers = mutableListOf<(Status) -> Unit>()

    fun addObserver(obs: (Status) -> Unit) {
        observers += obs
        // The new observer gets the current status later on the main thread, even when it is added
        // from it.
        uiHandler.post { obs(status) }
    }

    fun removeObserver(obs: (Status) -> Unit) { observers -= obs }

    /**
     * status changes at once on the calling thread. Observers are called on the main thread,
     * through a post if the caller is elsewhere.
     */
    private fun notify(newStatus: Status) {
        status = newStatus
        val notifyBlock = { observers.forEach { it(newStatus) } }
        if (Looper.myLooper() == Looper.getMainLooper()) notifyBlock()
        else uiHandler.post(notifyBlock)
    }

    val isConnected: Boolean get() = status == Status.CONNECTED

    // ── Service lifecycle hooks ──────────────────────────────────────────────

    /** Sets the status to CONNECTED. */
    internal fun onServiceConnected() = notify(Status.CONNECTED)

    /** Sets the status to DISCONNECTED. */
    internal fun onServiceDisconnected() = notify(Status.DISCONNECTED)

    // ── Public actions ───────────────────────────────────────────────────────

    /**
     * Start the VPN profile.
     *
     * If the user has not yet granted the [VpnService] system permission this sets
     * CONNECTING and fires the system permission dialog via [Activity.startActivityForResult];
     * [onPermissionGranted] should be called once the user accepts.
     * If permission is already held, the service is started immediately.
     */
    fun startVpn(activity: Activity, profile: DnsVpnProfile, requestCode: Int = VPN_PERMISSION_REQUEST_CODE) {
        val vpnIntent = VpnService.prepare(activity)
        // The profile is saved before the consent dialog so that onPermissionGranted can reload
        // it.
        DnsVpnPreferences.saveProfile(activity, profile)
        if (vpnIntent != null) {
            notify(Status.CONNECTING)
            activity.startActivityForResult(vpnIntent, requestCode)
        } else {
            doStart(activity.applicationContext, profile)
        }
    }

    /** Starts the service with the saved profile after the VPN permission was granted. */
    fun onPermissionGranted(context: Context) {
        // This reads back the profile that startVpn stored.
        doStart(context.applicationContext, DnsVpnPreferences.loadProfile(context))
    }

    /**
     * Start from a context that does NOT have an activity.
     * If permission has not been granted the VPN is marked disabled and the status set to DISCONNECTED.
     */
    fun startVpnBackground(context: Context, profile: DnsVpnProfile = DnsVpnPreferences.loadProfile(context)) {
        val intent = VpnService.prepare(context.applicationContext)
        if (intent != null) {
            // No permission; mark as disabled.
            DnsVpnPreferences.setVpnEnabled(context, false)
            notify(Status.DISCONNECTED)
            return
        }
        doStart(context.applicationContext, profile)
    }

    private fun doStart(context: Context, profile: DnsVpnProfile) {
        DnsVpnPreferences.saveProfile(context, profile)
        DnsVpnPreferences.setVpnEnabled(context, true)
        notify(Status.CONNECTING)
        // This runs before the service starts, so dnsManager already lists the profile servers.
        applyDnsToManager(context, profile)
        val intent = Intent(context, DnsVpnService::class.java).apply {
            action = "com.galrebex.VPN_START"
            putExtra("dns1", profile.dns1)
            putExtra("dns2", profile.dns2)
        }
        try {
            // From API 26 a background start needs startForegroundService, and the service must
            // then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        } catch (_: Exception) {
            // Fall back to a regular start if the foreground start fails.
            context.startService(intent)
        }
    }

    fun stopVpn(context: Context) {
        DnsVpnPreferences.setVpnEnabled(context, false)
        val intent = Intent(context, DnsVpnService::class.java).apply { action = "com.galrebex.VPN_STOP" }
        // The stop request goes through startService with the STOP action. Status turns
        // DISCONNECTED without waiting for the service.
        context.startService(intent)
        notify(Status.DISCONNECTED)
    }

    /**
     * Puts the VPN profile DNS servers into [UnitVApp.dnsManager], keeping the current one first.
     */
    private fun applyDnsToManager(context: Context, profile: DnsVpnProfile) {
        try {
            val app = context.applicationContext as? UnitVApp ?: return
            val existing = app.dnsManager.currentDns
            // With a blank dns1, the manager's list is left as it was.
            if (profile.dns1.isNotBlank()) {
                val list = buildList<String> {
                    // Putting the existing entry first keeps it current in setDnsList. For
                    // example, existing A, dns1 B and dns2 C give [A, B, C]; an existing B gives
                    // [B, C], so fallback still reaches C.
                    existing?.let { add(it) }
                    add(profile.dns1)
                    if (profile.dns2.isNotBlank() && profile.dns2 != profile.dns1) add(profile.dns2)
                }
                app.dnsManager.setDnsList(list.distinct())
            }
        } catch (_: Exception) { }
    }
}
