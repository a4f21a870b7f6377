package com.galrebex

/**
 * A DNS profile for the DNS VPN. A blank dns1 means "system DNS": the controller then leaves the
 * server list alone and the service sets no resolver of its own.
 */
data class DnsVpnProfile(
    val name: String,
    val dns1: String,
    val dns2: String = ""
) {
    companion object {
        val DEFAULT = DnsVpnProfile("Padrão", "", "")
        val CLOUDFLARE = DnsVpnProfile("Cloudflare", "1.1.1.1", "1.0.0.1")
        val OPENDNS = DnsVpnProfile("OpenDNS", "208.67.222.222", "208.67.220.220")
    }
}
