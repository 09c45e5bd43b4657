/*
 * Settings for initialize. storageDirectory must resolve inside the app's data directory, and the
 * other fields go into the native initialize JSON.
 */
package io.github.privafen.kausway

import java.io.File

data class KauswayConfig(
    val storageDirectory: File,
    val deviceName: String = "Android client",
    val relayUrl: String? = null,
    val rendezvousDht: Boolean = true,
    val rendezvousGateways: List<String> = emptyList(),
    val rendezvousTimeoutSeconds: Int = 10
)
