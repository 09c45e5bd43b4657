/*
 * JNI entry points. Loading the object loads the kausway_client library, and invoke takes a
 * handle, an operation name and an argument and returns a JSON reply string.
 */
package io.github.privafen.kausway

import android.content.Context

internal object NativeBridge {
    init {
        System.loadLibrary("kausway_client")
    }

    external fun initializeTls(context: Context)

    external fun invoke(handle: Long, operation: String, argument: String?): String
}
