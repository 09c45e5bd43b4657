/*
 * Wraps a native client handle behind suspend functions. Each operation passes an operation name
 * and a string argument to NativeBridge.invoke, and decode either unwraps the JSON reply or turns
 * it into a KauswayException. Most operations go through call, which runs on the IO dispatcher
 * without cancellation and holds the mutex, so those native calls never overlap and fail with
 * CLOSED once the handle is zero. initialize must run first to obtain the handle, and shutdown
 * releases it and sets it to zero. getPairingProgress and cancelPairing read the handle without
 * the lock, so they do not wait for a call that is already running.
 */
package io.github.privafen.kausway

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class KauswayClient private constructor(
    initialHandle: Long,
) {
    /**
     * Volatile makes the zero written by shutdown visible to methods that read the handle outside
     * the mutex; zero means there is no native client.
     */
    @Volatile private var handle = initialHandle
    /**
     * Kotlin's Mutex is not reentrant, so code running inside withLock must not call call again.
     */
    private val mutex = Mutex()

    suspend fun pair(invitationLink: String) { call("pair", invitationLink) }

    /**
     * Reads the handle once and returns null after shutdown. A missing, null or empty stage also
     * gives null, and a stage name that matches no constant falls back to CONNECTING.
     */
    suspend fun getPairingProgress(): PairingStage? = withContext(Dispatchers.IO) {
        val active = handle
        if (active == 0L) return@withContext null
        decode(NativeBridge.invoke(active, "pairingProgress", "")).nullableString("stage")
            ?.let { enumValue(it, PairingStage.CONNECTING) }
    }

    /**
     * Runs without the lock and cannot be cancelled. A zero handle makes it a no-op, but a failure
     * reply still throws from decode.
     */
    suspend fun cancelPairing() = withContext(Dispatchers.IO + NonCancellable) {
        val active = handle
        if (active != 0L) decode(NativeBridge.invoke(active, "cancelPairing", ""))
    }

    /**
     * getString throws if the reply value has no proxy_url key.
     */
    suspend fun startProxy(): ProxyConnection = ProxyConnection(call("startProxy").getString("proxy_url"))

    suspend fun stopProxy() { call("stopProxy") }

    /**
     * cancelPairing runs first without the lock, so a pairing that holds the mutex is asked to
     * stop before this call waits on it.
     */
    suspend fun forgetPairing() {
        cancelPairing()
        call("forgetPairing")
    }

    suspend fun notifyNetworkChange() { call("networkChange") }

    /**
     * state, authorization and path must be present in the reply. A name that matches no constant,
     * ignoring case, becomes UNKNOWN: "relay" gives RELAY, and "mesh" gives UNKNOWN.
     */
    suspend fun getStatus(): ConnectionStatus {
        val v = call("status")
        return ConnectionStatus(
            state = enumValue(v.getString("state"), ConnectionState.UNKNOWN),
            authorization = enumValue(v.getString("authorization"), AuthorizationStatus.UNKNOWN),
            path = enumValue(v.getString("path"), TransportPath.UNKNOWN),
            rttMs = if (v.isNull("rtt_ms")) null else v.getDouble("rtt_ms"),
            transportPolicy = v.nullableString("transport_policy")?.let { enumValue(it, TransportPolicy.UNKNOWN) },
            policyEnforcement = v.nullableString("policy_enforcement"),
            proxyUrl = v.nullableString("proxy_url"),
            lastError = v.nullableString("last_error"),
        )
    }

    suspend fun shutdown() = withContext(Dispatchers.IO + NonCancellable) {
        // Interrupt any pairing in progress before waiting for the lock.
        val active = handle
        // This reply is not decoded, so a failed cancel does not stop the shutdown.
        if (active != 0L) NativeBridge.invoke(active, "cancelPairing", "")
        mutex.withLock {
            // Checking the handle again under the lock makes a second or concurrent shutdown skip
            // the native call. The handle is cleared only after decode succeeds, so a failure
            // reply leaves it set.
            if (handle != 0L) {
                decode(NativeBridge.invoke(handle, "shutdown", ""))
                handle = 0
            }
        }
    }

    // Native calls are serialized through the mutex and not cancelled midway.
    private suspend fun call(operation: String, argument: String = ""): JSONObject =
        withContext(Dispatchers.IO + NonCancellable) {
            mutex.withLock {
                // Checking inside the lock catches a shutdown that finished while this call was
                // waiting.
                if (handle == 0L) throw KauswayException(KauswayErrorCode.CLOSED, "Client is shut down")
                decode(NativeBridge.invoke(handle, operation, argument))
            }
        }

    companion object {
        suspend fun initialize(context: Context, config: KauswayConfig? = null): KauswayClient {
            // Stays null until the constructor runs, so the catch shuts down only a client that
            // exists; any earlier failure is simply rethrown.
            var client: KauswayClient? = null
            try {
            return withContext(Dispatchers.IO) {
                // With no config, storage defaults to kausway-client under noBackupFilesDir.
                val resolved = config ?: KauswayConfig(
                    storageDirectory = File(context.noBackupFilesDir, "kausway-client"),
                )
                // Canonical paths resolve .. and symlinks before the prefix test. Appending the
                // separator rejects the data directory itself and any sibling that only shares its
                // prefix: with root /data/user/0/app, /data/user/0/app/files/x passes but
                // /data/user/0/app2 fails.
                val directory = resolved.storageDirectory.canonicalFile
                val root = File(context.applicationInfo.dataDir).canonicalFile
                if (!directory.path.startsWith(root.path + File.separator)) {
                    throw KauswayException(
                        KauswayErrorCode.CONFIGURATION,
                        "Storage must be a dedicated app-private subdirectory",
                    )
                }
                // TLS setup gets the application context and runs before the native initialize
                // invoke.
                NativeBridge.initializeTls(context.applicationContext)
                val initialize = JSONObject()
                    .put("dataDir", directory.path)
                    .put("deviceName", resolved.deviceName)
                    .put("relayUrl", resolved.relayUrl)
                    .put("rendezvousDht", resolved.rendezvousDht)
                    .put("rendezvousGateways", JSONArray(resolved.rendezvousGateways))
                    .put("rendezvousTimeoutSeconds", resolved.rendezvousTimeoutSeconds)
                // Handle 0 is passed because no client exists yet, and the reply value must carry
                // a numeric handle.
                val handleValue = decode(NativeBridge.invoke(0, "initialize", initialize.toString()))
                // The client is recorded here so that, if withContext throws after the block has
                // finished (for example on cancellation), the catch still releases it.
                KauswayClient(handleValue.getLong("handle")).also { client = it }
            }
            } catch (failure: Throwable) {
                // Release a client that was created before the failure.
                withContext(NonCancellable) { client?.shutdown() }
                throw failure
            }
        }

        /**
         * Each reply is a JSON object with a boolean ok. On success this returns the nested value
         * object. On failure it throws KauswayException, with the code matched by name ignoring
         * case, INTERNAL when the code is missing or unmatched, and a default message.
         */
        private fun decode(reply: String): JSONObject {
            val value = JSONObject(reply)
            if (!value.getBoolean("ok")) {
                throw KauswayException(
                    code = enumValue(value.optString("code"), KauswayErrorCode.INTERNAL),
                    message = value.optString("message", "Native operation failed"),
                    serverCode = value.nullableString("serverCode"),
                )
            }
            return value.getJSONObject("value")
        }
    }
}

/**
 * Returns null for an absent or JSON-null key; unlike the private extension below, it keeps empty
 * strings.
 */
internal fun nullableString(json: JSONObject, key: String): String? =
    if (json.isNull(key)) null else json.getString(key)

/**
 * JvmName keeps the JVM signature of this extension apart from the top-level function, since both
 * compile to static methods in this file taking a JSONObject and a String.
 */
@JvmName("optionalString")
private fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key).ifEmpty { null }

/**
 * Matches constant names ignoring case, so "p2p_only" gives P2P_ONLY. An unmatched value returns
 * the fallback, where valueOf would throw.
 */
private inline fun <reified T : Enum<T>> enumValue(value: String, fallback: T): T =
    enumValues<T>().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: fallback
