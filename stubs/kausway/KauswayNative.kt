/*
 * Stand-in for the Kausway native library, which can't be had here: the JNI shim in
 * kausway_client.c forwards NativeBridge's calls to this object. It answers every operation that
 * KauswayClient sends from live state, without the real peer-to-peer stack: the host that an
 * invitation leads to is the address that the setting kausway.stub.host (system property) or
 * KAUSWAY_STUB_HOST (environment) gives as host:port, reached over plain TCP from this machine.
 */
package kausway.stub

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

object KauswayNative {
    private val sessions = ConcurrentHashMap<Long, Session>()
    private val nextHandle = AtomicLong(1)

    // The stand-in speaks plain TCP to the host, so there is no TLS stack to set up.
    @JvmStatic
    fun initializeTls(context: Any?) = Unit

    @JvmStatic
    fun invoke(handle: Long, operation: String, argument: String?): String = try {
        val value = if (operation == "initialize") {
            val session = Session(JSONObject(argument.orEmpty()))
            JSONObject().put("handle", nextHandle.getAndIncrement().also { sessions[it] = session })
        } else {
            val session = sessions[handle] ?: throw Failure("CLOSED", "Client is shut down")
            if (operation == "shutdown") sessions.remove(handle)
            session.run(operation, argument.orEmpty())
        }
        JSONObject().put("ok", true).put("value", value).toString()
    } catch (failure: Failure) {
        JSONObject().put("ok", false).put("code", failure.code).put("message", failure.message).toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("code", "INTERNAL").put("message", e.toString()).toString()
    }
}

private class Failure(val code: String, message: String) : Exception(message)

private class Session(config: JSONObject) {
    private val dataDir = File(config.getString("dataDir"))
    private val deviceName = config.getString("deviceName")
    private val timeoutMillis = config.getInt("rendezvousTimeoutSeconds") * 1000
    private val relayed = !config.isNull("relayUrl")
    private val pairing = File(dataDir, "host.json")

    @Volatile private var stage: String? = null
    @Volatile private var cancelled = false
    @Volatile private var connecting: Socket? = null
    @Volatile private var host: InetSocketAddress? = null
    @Volatile private var reachable: Boolean? = null
    @Volatile private var rttMillis: Double? = null
    @Volatile private var lastError: String? = null
    private var proxy: Proxy? = null

    init {
        if (!dataDir.isDirectory && !dataDir.mkdirs()) throw Failure("STORAGE", "Cannot create $dataDir")
        // A pairing saved by an earlier client is used without pairing again.
        if (pairing.isFile) host = address(JSONObject(pairing.readText()).getString("host"))
    }

    fun run(operation: String, argument: String): JSONObject = when (operation) {
        "pair" -> pair(argument.trim())
        "pairingProgress" -> JSONObject().put("stage", stage ?: JSONObject.NULL)
        "cancelPairing" -> JSONObject().also {
            cancelled = true
            connecting?.close()
        }
        "startProxy" -> synchronized(this) {
            val target = host ?: throw Failure("NOT_PAIRED", "Pair with a host first")
            val running = proxy ?: Proxy(target) { error -> failed(error) }.also { proxy = it }
            JSONObject().put("proxy_url", running.url)
        }
        "stopProxy" -> JSONObject().also { stopProxy() }
        "status" -> status()
        "networkChange" -> JSONObject().also { host?.let(::check) }
        "forgetPairing" -> JSONObject().also {
            stopProxy()
            pairing.delete()
            host = null
            reachable = null
            rttMillis = null
            lastError = null
        }
        "shutdown" -> JSONObject().also { stopProxy() }
        else -> throw Failure("INTERNAL", "Unknown operation $operation")
    }

    private fun pair(invitation: String): JSONObject {
        val compact = invitation.replace(" ", "").replace("-", "")
        val link = invitation.startsWith(INVITE, ignoreCase = true) && invitation.length > INVITE.length
        if (!link && !K1_CODE.matches(compact)) {
            throw Failure("INVALID_INVITATION", "Not a Kausway invitation or K1 code")
        }
        cancelled = false
        try {
            stage = "RESOLVING"
            val setting = System.getProperty("kausway.stub.host") ?: System.getenv("KAUSWAY_STUB_HOST")
                ?: throw Failure("RENDEZVOUS_NOT_FOUND", "No host found for this invitation")
            val target = address(setting)
            if (cancelled) throw Failure("CANCELLED", "Pairing was cancelled")
            stage = "CONNECTING"
            rttMillis = try {
                probe(target, cancellable = true)
            } catch (e: IOException) {
                if (cancelled) throw Failure("CANCELLED", "Pairing was cancelled")
                throw Failure("TRANSPORT", "Host $setting can't be reached: ${e.message}")
            }
            pairing.writeText(JSONObject().put("host", setting).put("deviceName", deviceName).toString())
            host = target
            reachable = true
            lastError = null
            return JSONObject()
        } catch (failure: Failure) {
            lastError = failure.message
            throw failure
        } finally {
            stage = null
        }
    }

    // An HTTP exchange, not just an open port, shows that the host answers; its time is the RTT.
    // Timed with Instant: Robolectric puts its fake clock behind System.nanoTime in this class.
    private fun probe(target: InetSocketAddress, cancellable: Boolean = false): Double {
        val started = Instant.now()
        Socket().use { socket ->
            if (cancellable) {
                connecting = socket
                if (cancelled) throw IOException("cancelled")
            }
            try {
                socket.connect(target, timeoutMillis)
                socket.soTimeout = timeoutMillis
                socket.getOutputStream().write(
                    "HEAD / HTTP/1.1\r\nHost: ${target.hostString}:${target.port}\r\nConnection: close\r\n\r\n".toByteArray()
                )
                val line = socket.getInputStream().bufferedReader().readLine()
                if (line?.startsWith("HTTP/") != true) throw IOException("no HTTP answer")
            } finally {
                if (cancellable) connecting = null
            }
        }
        return Duration.between(started, Instant.now()).toNanos() / 1_000_000.0
    }

    private fun check(target: InetSocketAddress) {
        try {
            rttMillis = probe(target)
            reachable = true
        } catch (e: IOException) {
            failed("Host can't be reached: ${e.message}")
        }
    }

    private fun failed(error: String) {
        reachable = false
        lastError = error
    }

    private fun status(): JSONObject {
        val paired = host != null
        return JSONObject()
            .put("state", when {
                !paired || reachable == null -> "idle"
                reachable == true -> "connected"
                else -> "disconnected"
            })
            .put("authorization", if (paired) "authorized" else "unknown")
            .put("path", if (paired && reachable == true) "direct" else "unknown")
            .put("rtt_ms", rttMillis ?: JSONObject.NULL)
            .put("transport_policy", if (relayed) "auto" else "p2p_only")
            .put("policy_enforcement", JSONObject.NULL)
            .put("proxy_url", synchronized(this) { proxy?.url } ?: JSONObject.NULL)
            .put("last_error", lastError ?: JSONObject.NULL)
    }

    private fun stopProxy() = synchronized(this) {
        proxy?.close()
        proxy = null
    }

    private companion object {
        const val INVITE = "kausway://invite/"
        val K1_CODE = Regex("K1[0-9A-Z]+", RegexOption.IGNORE_CASE)

        fun address(hostAndPort: String): InetSocketAddress {
            val port = hostAndPort.substringAfterLast(':').toIntOrNull()
                ?: throw Failure("CONFIGURATION", "Host setting must be host:port, not $hostAndPort")
            return InetSocketAddress(hostAndPort.substringBeforeLast(':'), port)
        }
    }
}

/**
 * A loopback HTTP proxy: each connection it accepts is forwarded byte for byte to the paired host.
 */
private class Proxy(private val target: InetSocketAddress, private val failed: (String) -> Unit) {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val open = ConcurrentHashMap.newKeySet<Socket>()
    val url = "http://127.0.0.1:${server.localPort}/"

    init {
        thread(isDaemon = true, name = "kausway-proxy") {
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { forward(client) }
            }
        }
    }

    private fun forward(client: Socket) {
        open += client
        val upstream = try {
            Socket().apply { connect(target, 10_000) }.also { open += it }
        } catch (e: IOException) {
            failed("Host can't be reached: ${e.message}")
            client.close()
            open -= client
            return
        }
        val outbound = thread(isDaemon = true) {
            runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) }
            runCatching { upstream.shutdownOutput() }
        }
        runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
        client.close()
        upstream.close()
        outbound.join()
        open -= client
        open -= upstream
    }

    fun close() {
        server.close()
        open.forEach { it.close() }
    }
}
