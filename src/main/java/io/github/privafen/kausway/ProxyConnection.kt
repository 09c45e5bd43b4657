/*
 * Holds the proxy URL that startProxy reads from the native reply.
 */
package io.github.privafen.kausway

data class ProxyConnection(
    val proxyUrl: String
)
