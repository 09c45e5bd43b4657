/*
 * Tests KauswayClient against the MockWebServer started by the StubHost rule. It covers invitation
 * checks, storage under noBackupFilesDir, pairing progress and cancellation, the local proxy,
 * status, network changes, forgetting and shutdown. Each pairing uses one enqueued response, which
 * its HEAD request takes, and hostJson is the file whose existence shows that a pairing is saved.
 */
package io.github.privafen.kausway

import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KauswayClientTest {
    private val context = RuntimeEnvironment.getApplication()
    @get:Rule
    val host = StubHost()
    private val server = host.server
    /**
     * A getter, so the File is built on each read. Tests check whether it exists to tell whether a
     * pairing is saved.
     */
    private val hostJson get() = File(context.noBackupFilesDir, "kausway-client/host.json")

    /**
     * Runs the block to completion and returns the KauswayException it must throw. Any other
     * outcome fails the test.
     */
    private fun failure(block: suspend () -> Unit): KauswayException =
        assertThrows(KauswayException::class.java) { runBlocking { block() } }

    /**
     * Enqueues the response for the pairing's request before pair is called, so the server has it
     * ready.
     */
    private suspend fun paired(): KauswayClient = KauswayClient.initialize(context).also {
        server.enqueue(MockResponse())
        it.pair("kausway://invite/abc")
    }

    @Test
    fun initializeUsesAppPrivateStorageOnly() = runBlocking {
        // The client is shut down at once, because only the directory it leaves behind is checked
        // here.
        KauswayClient.initialize(context).shutdown()
        assertTrue(File(context.noBackupFilesDir, "kausway-client").isDirectory)

        val dataDir = context.applicationInfo.dataDir
        // Three paths outside the no-backup directory: the data directory itself, a sibling whose
        // path begins with the same characters, and a path that climbs out through "..". Each must
        // fail with CONFIGURATION, and the path is the assertion message, so a failure names it.
        for (outside in listOf(dataDir, "$dataDir-other/kausway", "$dataDir/../elsewhere")) {
            val refused = failure { KauswayClient.initialize(context, KauswayConfig(File(outside))) }
            assertEquals(outside, KauswayErrorCode.CONFIGURATION, refused.code)
        }
    }

    @Test
    fun pairReportsItsStagesAndSavesThePairing() = runBlocking {
        val client = KauswayClient.initialize(context)
        // The response headers are delayed by 300 ms, so pairing stays in progress long enough for
        // the 10 ms polling loop to catch several stages.
        server.enqueue(MockResponse().setHeadersDelay(300, java.util.concurrent.TimeUnit.MILLISECONDS))
        val pairing = async { client.pair("K1-ABCD-EFGH") }
        val seen = mutableListOf<PairingStage>()
        while (!pairing.isCompleted) {
            // Records a stage only when it differs from the last one seen, and skips null
            // readings.
            client.getPairingProgress()?.let { if (seen.lastOrNull() != it) seen += it }
            delay(10)
        }
        pairing.await()
        // The stages must arrive in enum order and end at CONNECTING, and progress must read null
        // again once pair has returned.
        assertEquals(PairingStage.CONNECTING, seen.last())
        assertEquals(seen.sorted(), seen)
        assertNull(client.getPairingProgress())
        assertTrue(hostJson.readText().contains("Android client"))
        // The pairing check reached the server as a HEAD request.
        assertEquals("HEAD", server.takeRequest().method)
        client.shutdown()
    }

    @Test
    fun cancelPairingStopsARunningPair() = runBlocking {
        val client = KauswayClient.initialize(context)
        // NO_RESPONSE keeps the server silent, so pair stays in CONNECTING until it is cancelled.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        // runCatching turns the expected failure into a Result, so the failing async child does
        // not cancel runBlocking's scope.
        val pairing = async { runCatching { client.pair("kausway://invite/abc") } }
        while (client.getPairingProgress() != PairingStage.CONNECTING) delay(10)
        client.cancelPairing()
        assertEquals(KauswayErrorCode.CANCELLED, (pairing.await().exceptionOrNull() as KauswayException).code)
        // A cancelled pairing leaves no saved file behind.
        assertFalse(hostJson.exists())
        client.shutdown()
    }

    @Test
    fun malformedInvitationIsRefused() {
        // This test is not a coroutine, so initialize gets its own runBlocking, and failure opens
        // another one for pair.
        val client = runBlocking { KauswayClient.initialize(context) }
        val refused = failure { client.pair("https://not.an/invitation") }
        assertEquals(KauswayErrorCode.INVALID_INVITATION, refused.code)
        assertEquals("Not a Kausway invitation or K1 code", refused.message)
        runBlocking { client.shutdown() }
    }

    @Test
    fun proxyNeedsAPairingThenReachesTheHostUntilStopped() = runBlocking {
        val client = KauswayClient.initialize(context)
        // With no pairing, startProxy refuses with NOT_PAIRED.
        assertEquals(KauswayErrorCode.NOT_PAIRED, failure { client.startProxy() }.code)
        server.enqueue(MockResponse())
        client.pair("kausway://invite/abc")
        // Takes the pairing's request off the queue, so the next takeRequest returns the proxied
        // call.
        server.takeRequest()

        val proxy = client.startProxy()
        // Calling startProxy again while the proxy runs returns an equal proxy.
        assertEquals(proxy, client.startProxy())
        server.enqueue(MockResponse().setBody("through the tunnel"))
        // Proxy.NO_PROXY bypasses any system proxy. proxyUrl must end with a slash, since
        // appending "hello" has to arrive at the server as /hello.
        val connection = URL(proxy.proxyUrl + "hello").openConnection(Proxy.NO_PROXY) as HttpURLConnection
        assertEquals("through the tunnel", connection.inputStream.bufferedReader().readText())
        assertEquals("/hello", server.takeRequest().path)

        client.stopProxy()
        val address = URL(proxy.proxyUrl)
        // After stopProxy nothing listens on that port, so a plain socket connection is refused.
        assertThrows(ConnectException::class.java) { Socket(address.host, address.port).close() }
        client.shutdown()
    }

    @Test
    fun statusReportsThePairedConnection() = runBlocking {
        val client = KauswayClient.initialize(context)
        // Before any pairing, the status is IDLE and has no proxy URL.
        val idle = client.getStatus()
        assertEquals(ConnectionState.IDLE, idle.state)
        assertNull(idle.proxyUrl)

        server.enqueue(MockResponse())
        client.pair("kausway://invite/abc")
        val proxy = client.startProxy()
        val status = client.getStatus()
        assertEquals(ConnectionState.CONNECTED, status.state)
        assertEquals(AuthorizationStatus.AUTHORIZED, status.authorization)
        assertEquals(TransportPath.DIRECT, status.path)
        assertEquals(TransportPolicy.P2P_ONLY, status.transportPolicy)
        assertEquals(proxy.proxyUrl, status.proxyUrl)
        // rttMs only has to be present; no particular value is checked.
        assertNotNull(status.rttMs)
        assertNull(status.lastError)
        client.shutdown()
    }

    @Test
    fun networkChangeRechecksTheHost() = runBlocking {
        val client = paired()
        // With the server gone, the recheck that notifyNetworkChange triggers fails, and the
        // status read right after must already show DISCONNECTED with an error.
        server.shutdown()
        client.notifyNetworkChange()
        val status = client.getStatus()
        assertEquals(ConnectionState.DISCONNECTED, status.state)
        assertNotNull(status.lastError)
        client.shutdown()
    }

    @Test
    fun forgetPairingRemovesIt() = runBlocking {
        val client = paired()
        client.startProxy()
        // Forgetting while the proxy runs must delete the saved file, refuse a new proxy and leave
        // the status without a proxy URL.
        client.forgetPairing()
        assertFalse(hostJson.exists())
        assertEquals(KauswayErrorCode.NOT_PAIRED, failure { client.startProxy() }.code)
        assertNull(client.getStatus().proxyUrl)
        client.shutdown()
    }

    @Test
    fun shutdownIsFinal() = runBlocking {
        val client = paired()
        client.shutdown()
        // A second shutdown must not throw. Afterwards progress reads null, while getStatus throws
        // CLOSED.
        client.shutdown()
        assertNull(client.getPairingProgress())
        assertEquals(KauswayErrorCode.CLOSED, failure { client.getStatus() }.code)
    }
}
