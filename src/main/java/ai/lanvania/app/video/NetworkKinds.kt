package ai.lanvania.app.video

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Renders the device's networks as compact, VALUE-FREE lines for the attempt trace: which transport
 * each live network is on + whether it is the default. Raw LAN IPs / ids / SSIDs are host-identifying
 * and stay out of the lines.
 */
object NetworkKinds {
    fun lines(cm: ConnectivityManager): List<String> {
        val active = cm.activeNetwork
        val nets = cm.getAllNetworks()
        if (nets.isEmpty()) return listOf("network none default=${active != null}")
        return nets.map { n ->
            val caps = cm.getNetworkCapabilities(n)
            val kinds = TRANSPORTS.filter { caps != null && caps.hasTransport(it.first) }.map { it.second }
            line(
                kinds = kinds,
                isDefault = n == active,
                internet = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                validated = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            )
        }
    }

    /** The pure line shape (unit-testable). No network value appears anywhere. */
    fun line(kinds: List<String>, isDefault: Boolean, internet: Boolean, validated: Boolean): String {
        val tag = kinds.joinToString("+").ifEmpty { "other" }
        return "network $tag default=$isDefault internet=$internet validated=$validated"
    }

    private val TRANSPORTS = listOf(
        NetworkCapabilities.TRANSPORT_WIFI to "wifi",
        NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
        NetworkCapabilities.TRANSPORT_VPN to "",
        NetworkCapabilities.TRANSPORT_CELLULAR to "cellular",
    )
}
