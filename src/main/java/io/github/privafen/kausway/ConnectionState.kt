/*
 * Connection state from the native status reply, matched by name ignoring case, with UNKNOWN for
 * any unmatched name.
 */
package io.github.privafen.kausway

enum class ConnectionState {
    IDLE,
    CONNECTED,
    DISCONNECTED,
    CLOSED,
    UNKNOWN
}
