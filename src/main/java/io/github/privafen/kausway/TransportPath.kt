/*
 * Transport path from the status reply; names that match no constant become UNKNOWN.
 */
package io.github.privafen.kausway

enum class TransportPath {
    DIRECT,
    RELAY,
    UNKNOWN
}
