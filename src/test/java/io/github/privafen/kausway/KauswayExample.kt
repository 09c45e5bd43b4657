/*
 * Runs the SDK's flow end to end as a test that prints rather than asserts. It pairs in the
 * background while polling progress, starts the proxy, prints the status, then fetches one path
 * through the proxy. Any KauswayException is printed with its code.
 */
package io.github.privafen.kausway

import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The SDK's example, run by the README's command: pairs with -Dinvite, starts the proxy and fetches
 * -Dpath through it from the server that kausway.stub.host names.
 */
@RunWith(RobolectricTestRunner::class)
class KauswayExample {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun run() = runBlocking {
        val client = KauswayClient.initialize(RuntimeEnvironment.getApplication())
        try {
            // SupervisorJob gives pair a parent other than runBlocking's job, so a failure does
            // not cancel the loop and is rethrown by await into the catch below. Dispatchers.IO
            // keeps pair off the thread that polls.
            val pairing = async(SupervisorJob() + Dispatchers.IO) { client.pair(System.getProperty("invite", "")) }
            var shown: PairingStage? = null
            while (!pairing.isCompleted) {
                client.getPairingProgress()?.takeIf { it != shown }?.let { shown = it; println("pairing: $it") }
                delay(5)
            }
            pairing.await()
            println("paired")
            val proxy = client.startProxy()
            println("status: ${client.getStatus()}")
            // proxyUrl already ends with a slash, so removePrefix lets -Dpath be given with or
            // without a leading one.
            val url = URL(proxy.proxyUrl + System.getProperty("path", "").removePrefix("/"))
            println("GET $url:")
            println(url.openConnection(Proxy.NO_PROXY).getInputStream().bufferedReader().readText())
        } catch (e: KauswayException) {
            println("failed: ${e.code}: ${e.message}")
        } finally {
            // Runs on every path, including failures that are not KauswayException.
            client.shutdown()
        }
    }
}
