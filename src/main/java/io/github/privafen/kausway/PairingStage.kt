/*
 * Stage reported by getPairingProgress; stage names that match no constant map to CONNECTING.
 */
package io.github.privafen.kausway

enum class PairingStage {
    RESOLVING,
    CONNECTING
}
