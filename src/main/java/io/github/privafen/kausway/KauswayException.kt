/*
 * Failure from native setup or an operation, carrying an error code and the optional serverCode
 * from the reply.
 */
package io.github.privafen.kausway

class KauswayException(
    val code: KauswayErrorCode,
    message: String,
    val serverCode: String? = null
) : Exception(message)
