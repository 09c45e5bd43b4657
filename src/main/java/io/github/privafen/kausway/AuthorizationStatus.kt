/*
 * Authorization state from the native status reply; names that match no constant become UNKNOWN.
 */
package io.github.privafen.kausway

enum class AuthorizationStatus {
    AUTHORIZED,
    DENIED,
    REVOKED,
    UNKNOWN
}
