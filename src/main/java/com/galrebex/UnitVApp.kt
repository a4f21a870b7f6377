package com.galrebex

import android.app.Application

/**
 * The application object: it owns the long-lived services the screens reach through
 * `UnitVApp.instance` (or `UnitVApp.getInstance()`, the form some screens use).
 */
class UnitVApp : Application() {
    lateinit var repository: DataRepository
        private set
    lateinit var dnsManager: DnsManager
        private set
    val networkManager: NetworkManager by lazy { NetworkManager(this) }

    override fun onCreate() {
        super.onCreate()
        // Set before any activity is built: activities read the instance in property initialisers.
        instance = this
        dnsManager = DnsManager(this)
        repository = DataRepository(this)
        // The DNS VPN comes back on by itself when the user left it on with auto-reconnect.
        if (DnsVpnPreferences.isVpnEnabled(this) && DnsVpnPreferences.isAutoReconnect(this)) {
            DnsVpnController.startVpnBackground(this)
        }
    }

    companion object {
        @get:JvmName("instance")
        lateinit var instance: UnitVApp
            private set

        fun getInstance(): UnitVApp = instance
    }
}
