/*
 * Optional transport policy from the status reply; names that match no constant become UNKNOWN.
 */
package io.github.privafen.kausway

enum class TransportPolicy {
    AUTO,
    P2P_ONLY,
    RELAY_ONLY,
    UNKNOWN
}
