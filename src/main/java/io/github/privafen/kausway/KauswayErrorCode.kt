/*
 * Error kinds carried by KauswayException; decode matches the reply's code by name ignoring case
 * and uses INTERNAL when nothing matches.
 */
package io.github.privafen.kausway

enum class KauswayErrorCode {
    CANCELLED,
    RENDEZVOUS_NOT_FOUND,
    RENDEZVOUS_TIMEOUT,
    RENDEZVOUS_EXPIRED,
    RENDEZVOUS_INVALID_RECORD,
    RENDEZVOUS_UNAVAILABLE,
    INVALID_INVITATION,
    AUTHORIZATION_DENIED,
    NOT_PAIRED,
    CLOSED,
    CONFIGURATION,
    STORAGE,
    TRANSPORT,
    INTERNAL
}
