/*
 * Snapshot that getStatus builds from one native status reply; each nullable string field is null
 * when its key is absent, null or empty.
 */
package io.github.privafen.kausway

data class ConnectionStatus(
    val state: ConnectionState,
    val authorization: AuthorizationStatus,
    val path: TransportPath,
    val rttMs: Double?,
    val transportPolicy: TransportPolicy?,
    val policyEnforcement: String?,
    val proxyUrl: String?,
    val lastError: String?
)
